/*
 * Shows the app's preference screen and runs a subscription purchase started from it. onCreate
 * loads the preferences, keeps the volume-step summary in line with its value, and wires up the
 * EULA, About and subscription entries. The subscription entry opens a period dialog, and the
 * chosen SKU goes through startPurchase to the billing service held by App. That service's buy
 * intent is launched for result, and onActivityResult sends request 15068 to handleBillingResult.
 * handleBillingResult checks the returned data and signature and reports each outcome through
 * handlePurchaseResult, which ends in App.checkPurchase. Menu, content and lifecycle calls are
 * passed on to an AppCompat delegate.
 */
package com.zallezo.clicker.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.clicker.App;
import com.zallezo.clicker.BillingHelper;
import com.zallezo.clicker.R;
import com.zallezo.clicker.acts.billing.PurchaseResult;
import com.zallezo.clicker.acts.billing.Purchase;
import com.zallezo.clicker.acts.billing.SignatureVerifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class SettingsAct extends PreferenceActivity {

	private ListPreference volumeStepPref;
	private AppCompatDelegate compatDelegate;
	private App app;
	/**
	 * The index of the chosen dialog item. It is reset to 0 each time the dialog opens, to match
	 * the item that starts out checked.
	 */
	private int selectedIndex = 0;
	private BillingHelper billing = new BillingHelper();
	/**
	 * Runs in parallel with the dialog's period labels, so selectedIndex picks the SKU for the
	 * chosen label.
	 */
	private String[] skus;
	/**
	 * Set just before the buy intent is launched, and read when the Purchase is built from the
	 * returned result.
	 */
	private String pendingSku;


	/**
	 * Returns 0 and logs the exception when the text is not an integer, null included, so a
	 * summary can still be built.
	 */
	private int parseIntValue(String value) {

		int result = 0;
		try {
			result = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			Log.e("QUICK_REMOTE", "SettingsAct.parseIntValue", e);
		}
		return result;
	}

	private void showPeriodDialog() {

		selectedIndex = 0;

		AlertDialog.Builder builder;
		CharSequence[] periods;

		// With no subscription, both periods are offered. With a monthly subscription only the
		// annual one is listed, and otherwise only the monthly one.
		if (app.subscription == null) {
			periods = new CharSequence[]{
					getString(R.string.monthly_fp),
					getString(R.string.annual_fp),
			};
			skus = new String[]{
					"click_away_monthly",
					"click_away_yearly",
			};
		} else if ("click_away_monthly".equals(app.subscription.getSku())) {
			periods = new CharSequence[]{
					getString(R.string.annual_fp)
			};
			skus = new String[]{
					"click_away_yearly"
			};
		} else {
			periods = new CharSequence[]{
					getString(R.string.monthly_fp),
			};
			skus = new String[]{
					"click_away_monthly"
			};
		}


		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_period)
				.setSingleChoiceItems(
						periods,
						0,
						new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								selectedIndex = i;
							}
						}
				)
				.setPositiveButton(
						R.string.contnue, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								SettingsAct activity = SettingsAct.this;
								// 15068 is the request code that onActivityResult matches to send
								// the result to handleBillingResult.
								activity.launchPurchase(activity, skus[selectedIndex], 15068, BillingHelper.getPayload());
							}
						}
				)
				.setNegativeButton(R.string.cancel, null);

		AlertDialog dialog = builder.create();

		dialog.show();
	}


	private void launchPurchase(Activity activity, String sku, int requestCode, String payload) {
		startPurchase(activity, sku, "subs", requestCode, payload);
	}

	private void startPurchase(Activity activity, String sku, String itemType, int reqCode, String payload) {

		// Short-circuit order matters here. If billing is unavailable, readiness is never checked,
		// so at most one toast appears. tryBeginRefresh runs only when both checks pass.
		if (isBillingAvailable() && isBillingReady() && app.tryBeginRefresh() == true) {

			try {

				Bundle buyArgs;

				if (app.subscription == null) {
					buyArgs = app.billingService
							.getBuyIntent(
									3,
									this.getApplicationContext().getPackageName(),
									sku,
									itemType,
									payload
							);
				} else {
					// An existing subscription is replaced by the newly selected one
					List<String> skuList = new ArrayList<String>(Arrays.asList(new String[]{app.subscription.getSku()}));
					buyArgs = app.billingService
							.getBuyIntentToReplaceSkus(
									5,
									this.getApplicationContext().getPackageName(),
									skuList,
									sku,
									itemType,
									payload
							);
				}

				// Any non-zero response stops the purchase: the refresh is ended and the failure
				// is reported with no purchase.
				int response = this.billing.getResponseCode(buyArgs);

				if (response != 0) {
					app.endRefresh();
					this.handlePurchaseResult(new PurchaseResult(response, null), null);
				} else {

					PendingIntent buyIntent = buyArgs.getParcelable("BUY_INTENT");

					pendingSku = itemType;

					// The result comes back through onActivityResult of the activity passed in,
					// which is this one when the call comes from showPeriodDialog.
					activity.startIntentSenderForResult(
							buyIntent.getIntentSender(),
							reqCode,
							new Intent(),
							0,
							0,
							0
					);
				}
			} catch (SendIntentException e) {
				// Each catch ends the refresh begun above and reports its own negative code, so
				// the purchase state is checked again.
				app.endRefresh();
				handlePurchaseResult(new PurchaseResult(-1004, null), null);
			} catch (RemoteException e) {
				app.endRefresh();
				this.handlePurchaseResult(new PurchaseResult(-1001, null), null);
			}
		}
	}

	private void handlePurchaseResult(PurchaseResult result, Purchase purchase) {

		// Only a successful monthly purchase shows the no-ads toast. checkPurchase runs whatever
		// the outcome.
		if (result.isSuccess() && purchase != null && purchase.getSku().equals("click_away_monthly")) {
			Toast.makeText(this, R.string.purch_no_ads, Toast.LENGTH_LONG).show();
		}

		this.app.checkPurchase();
	}

	private boolean handleBillingResult(int resultCode, Intent data) {

		// If billing is unavailable or not ready, the result is dropped apart from the toast, and
		// endRefresh is not called.
		if (isBillingAvailable() && isBillingReady() == true) {
			this.app.endRefresh();
			if (data == null) {
				this.handlePurchaseResult(new PurchaseResult(-1002, null), null);
			} else {

				int responseCode = this.billing.getResponseCode(data);
				String purchaseJsonString = data.getStringExtra("INAPP_PURCHASE_DATA");
				String signatureBase64 = data.getStringExtra("INAPP_DATA_SIGNATURE");

				// -1 is Activity.RESULT_OK. A purchase is accepted only when both the activity
				// result and the billing response code show success.
				if (resultCode == -1 && responseCode == 0) {

					Purchase purchase;

					// Missing purchase data or signature is reported as a failure before any
					// parsing is tried.
					if (purchaseJsonString == null || signatureBase64 == null) {
						handlePurchaseResult(new PurchaseResult(-1008, null), null);
						return true;
					}

					try {
						purchase = new Purchase(pendingSku, purchaseJsonString, signatureBase64);

						// A signature that fails verification is reported as a failure even though
						// the purchase parsed. The success report at the end is reached only when
						// parsing succeeds and the signature verifies.
						if (!SignatureVerifier.verifyPurchase(this.app.publicKey, purchaseJsonString, signatureBase64)) {
							this.handlePurchaseResult(new PurchaseResult(-1003, null), purchase);
							return true;
						}
					} catch (JSONException e) {
						this.handlePurchaseResult(new PurchaseResult(-1002, null), null);
						return true;
					}

					this.handlePurchaseResult(new PurchaseResult(0, null), purchase);
				} else {
					// RESULT_OK with a failing response passes on the service's own code.
					// RESULT_CANCELED (0) and any other result code each map to a separate
					// negative code.
					if (resultCode == -1) {
						this.handlePurchaseResult(new PurchaseResult(responseCode, null), null);
					} else {
						if (resultCode == 0) {
							this.handlePurchaseResult(new PurchaseResult(-1005, null), null);
						} else {
							this.handlePurchaseResult(new PurchaseResult(-1006, null), null);
						}
					}
				}
			}
		}

		// Returns true on every path, so the return value does not tell outcomes apart.
		return true;
	}

	private boolean isBillingAvailable() {
		// Shows the no_bill toast and returns false when App reports it has been destroyed.
		if (app.destroyed) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return !app.destroyed;
	}

	private boolean isBillingReady() {
		// Shows the same no_bill toast when App's billing is not ready yet.
		if (!app.billingReady) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return app.billingReady;
	}

	// Content and lifecycle calls are routed through the AppCompat delegate
	private AppCompatDelegate getDelegate() {

		// Created on first use, so whichever forwarding method runs first builds it.
		if (compatDelegate == null) {
			compatDelegate = AppCompatDelegate.create(this, null);
		}
		return compatDelegate;
	}


	@Override
	public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
		getDelegate().addContentView(view, layoutParams);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the purchase request code is handled. Other results are dropped without calling
		// super.
		switch (requestCode) {
			case 15068:
				handleBillingResult(resultCode, data);
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.settings);

		app = (App) getApplication();
		app.checkPurchase();

		addPreferencesFromResource(R.xml.settings);

		// VOL_STEP must be a ListPreference in the settings XML, or this cast throws.
		volumeStepPref = (ListPreference) findPreference("VOL_STEP");
		volumeStepPref.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						int value = parseIntValue((String) newValue);
						// The listener runs before the new value is stored, so the summary is
						// built from newValue. For example, "3" selects the plural form for 3.
						// Returning true lets the value be saved.
						preference.setSummary(getResources().getQuantityString(R.plurals.vol_step_pts_smry, value, value));
						return true;
					}
				}
		);

		// Sets the first summary from the stored value, because the listener only fires on later
		// changes.
		int value = parseIntValue(volumeStepPref.getValue());
		volumeStepPref.setSummary(getResources().getQuantityString(R.plurals.vol_step_pts_smry, value, value));

		findPreference("EULA").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						View dlgView = LayoutInflater.from(SettingsAct.this).inflate(R.layout.eula_dlg, null);
						TextView txtEula = (TextView) dlgView.findViewById(R.id.txtEula);
						txtEula.setText(Html.fromHtml(getString(R.string.eula_text)));
						txtEula.setMovementMethod(LinkMovementMethod.getInstance());

						new AlertDialog.Builder(SettingsAct.this)
								.setPositiveButton(R.string.accept, new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// The dialog is not cancelable, so it closes only through
										// accept or decline, and each records the choice through
										// BillingHelper.
										billing.setEulaAccepted(SettingsAct.this, true);
									}
								})
								.setNegativeButton(R.string.decline, new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										billing.setEulaAccepted(SettingsAct.this, false);
									}
								})
								.setView(dlgView)
								.setCancelable(false)
								.setTitle(getString(R.string.eula_title))
								.show();

						return true;
					}
				}
		);

		findPreference("ABOUT").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(SettingsAct.this, AboutAct.class));
						return true;
					}
				}
		);

		findPreference("INSTANT").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showPeriodDialog();
						return true;
					}
				}
		);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each lifecycle callback calls super first and then passes the event to the delegate.
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Keeps the delegate's title in step with setTitle calls, such as the one in onCreate.
		getDelegate().setTitle(title);
	}


	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
		getDelegate().setContentView(view, layoutParams);
	}
}
