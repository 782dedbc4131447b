package com.zallezo.clicker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Billing response codes, the purchase payload and key, and the dialog and EULA helpers that the
 * activities share.
 */
@SuppressWarnings("deprecation")
public class BillingHelper {

	// A missing RESPONSE_CODE means OK; the service sends it as an Integer or a Long.
	private int toResponseCode(Object o) {
		if (o == null) return 0;
		if (o instanceof Integer) return ((Integer) o).intValue();
		if (o instanceof Long) return (int) ((Long) o).longValue();
		throw new RuntimeException("Unexpected type for response code: " + o.getClass().getName());
	}

	public int getResponseCode(Bundle b) {
		return toResponseCode(b.get("RESPONSE_CODE"));
	}

	public int getResponseCode(Intent i) {
		return toResponseCode(i.getExtras() == null ? null : i.getExtras().get("RESPONSE_CODE"));
	}

	// What a purchase is launched with, and what the inventory check expects back.
	public static String getPayload() {
		return "click_away_subscription";
	}

	public String getPublicKey() {
		return App.reversedLiteral();
	}

	public ProgressDialog showProgress(Context context, String title, String message) {
		ProgressDialog progress = new ProgressDialog(context);
		progress.setTitle(title);
		progress.setMessage(message);
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		return progress;
	}

	public void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// the window may already be gone
			}
		}
	}

	public boolean isEulaAccepted(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EULA_ACCEPTED", false);
	}

	public void setEulaAccepted(Context context, boolean accepted) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("EULA_ACCEPTED", accepted).commit();
	}
}
