// Stand-in for the Google Mobile Ads SDK, with no ad network: an ad "loads" at once and shows as a plain dialog.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd {

	private final Context context;
	private AdListener listener = new AdListener();
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		this.loaded = true;
		this.listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void show() {
		this.loaded = false;
		new AlertDialog.Builder(this.context).setMessage("Ad").setPositiveButton(android.R.string.ok, null).show();
	}
}
