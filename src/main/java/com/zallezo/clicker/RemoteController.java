package com.zallezo.clicker;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zallezo.clicker.acts.MainAct;
import com.zallezo.clicker.net.ChannelFetcher;

/**
 * Sends ECP commands to the selected device (SEL_DEV_IP). From the remote screen the request runs
 * in the background, followed by the screen's ad or rating prompt; otherwise it runs at once on
 * the caller's thread.
 */
public class RemoteController {

	private final Context context;
	private final boolean fromRemoteScreen;

	public RemoteController(Context context, boolean fromRemoteScreen) {
		this.context = context;
		this.fromRemoteScreen = fromRemoteScreen;
	}

	public void sendKey(String key) {
		this.post("keypress/" + key);
	}

	public void launch(String appId) {
		this.post("launch/" + appId);
	}

	private void send(String command) {
		String ip = PreferenceManager.getDefaultSharedPreferences(this.context).getString("SEL_DEV_IP", null);
		if (ip != null) {
			ChannelFetcher.request("POST", "http://" + ip + ":8060/" + command, "");
		}
	}

	private void post(final String command) {
		if (!this.fromRemoteScreen) {
			this.send(command);
			return;
		}
		final MainAct act = (MainAct) this.context;
		new Thread(new Runnable() {
			public void run() {
				send(command);
				act.waitForInterstitialAd();
				act.runOnUiThread(new Runnable() {
					public void run() {
						act.showRatingOrInterstitial();
					}
				});
			}
		}).start();
	}
}
