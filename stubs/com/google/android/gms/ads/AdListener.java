// Stand-in for the Google Mobile Ads SDK, with no ad network: an ad "loads" at once and shows as a plain dialog.
package com.google.android.gms.ads;

public class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
