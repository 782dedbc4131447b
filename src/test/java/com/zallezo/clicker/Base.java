/*
 * The @Before method starts the RokuDevice and AccountServer once, keeps them in static fields for
 * later tests, and clears what they recorded before each test. It also points the SSDP search at
 * loopback and marks the EULA accepted. Background work reports through the main looper, which
 * Robolectric runs only when asked, so waitFor and click idle it.
 */
package com.zallezo.clicker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.AccountServer;
import standin.RokuDevice;

/** Shared setup: the stand-in Roku and account server on 127.0.0.1, and the app's settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {

	static RokuDevice roku;
	static AccountServer accounts;
	App app;

	@Before
	public void startStandIns() throws Exception {
		// The servers are static and started once, so they stay bound across tests and classes in
		// the same JVM; only their recorded maps and commands are reset.
		if (roku == null) {
			roku = new RokuDevice("Living Room Roku", "YN00AB123456");
			roku.start("127.0.0.1");
			accounts = new AccountServer();
			accounts.start("127.0.0.1", 8070);
		}
		roku.commands.clear();
		accounts.accounts.clear();
		accounts.signedIn.clear();
		app = (App) RuntimeEnvironment.getApplication();
		// With SSDP_HOST at loopback, DeviceRefresher sends its search straight to the local
		// RokuDevice instead of the multicast group.
		prefs().edit().putString("SSDP_HOST", "127.0.0.1").putBoolean("EULA_ACCEPTED", true).commit();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	void selectRoku() {
		// SEL_DEV_IP is the setting RemoteController reads to address its commands.
		prefs().edit().putString("SEL_DEV_IP", "127.0.0.1").putString("SEL_DEV_NAME", "Living Room Roku").commit();
	}

	void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Runs the main looper until the condition holds, for up to 15 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// The deadline is checked after the condition, so a condition met at the last moment
			// still passes; 15000 ms caps the wait.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	static void click(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the button handler posted to the main thread before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String str(int id, Object... args) {
		return app.getString(id, args);
	}

	static String text(android.app.Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}
}
