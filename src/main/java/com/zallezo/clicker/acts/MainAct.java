/*
 * Runs the app's main remote screen. Each button press sends the pressed view's tag as a key
 * through RemoteController and adds one to a press count kept in preferences; on some counts it
 * loads an interstitial ad or decides to ask for a rating. It also handles Google sign-in and
 * sign-out through a GoogleApiClient, storing the account on App. Subscription purchases go
 * through App's billing service, and their results come back to onActivityResult under request
 * code 15075. A connectivity receiver, registered in onCreate and removed in onDestroy, refreshes
 * the device list in the background, or clears it when no network is seen.
 */
package com.zallezo.clicker.acts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.clicker.App;
import com.zallezo.clicker.BillingHelper;
import com.zallezo.clicker.DeviceRefresher;
import com.zallezo.clicker.R;
import com.zallezo.clicker.RemoteController;
import com.zallezo.clicker.acts.billing.Purchase;
import com.zallezo.clicker.acts.billing.PurchaseResult;
import com.zallezo.clicker.acts.billing.SignatureVerifier;
import com.zallezo.clicker.net.ChannelFetcher;
import com.zallezo.clicker.net.Codec;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;

public class MainAct extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Set first thing in onCreate; almost every method reads subscription, account and device
	 * state from it.
	 */
	public App app;

	private TextView rokuText;
	private Button ghButton;
	private BillingHelper billingHelper = new BillingHelper();
	private Menu menu = null;

	/**
	 * Non-null only while an ad has been requested for a non-subscriber; controlRoku drops it once
	 * a subscription exists.
	 */
	InterstitialAd interstitialAd;
	/**
	 * Volatile because the ad listener writes these flags, and waitForInterstitialAd polls them on
	 * whatever thread calls it.
	 */
	volatile boolean adLoaded;
	volatile boolean adFailed;
	/**
	 * Recorded by setupViews so that onConfigurationChanged can tell whether the layout must be
	 * rebuilt.
	 */
	private int orientation;
	/**
	 * In-memory copy of the persisted press count; stays 0 until the first press in this activity.
	 */
	private int remoteCount = 0;

	private GoogleApiClient apiClient;
	/**
	 * Assigned just before the purchase screen starts, then handed to the Purchase built from its
	 * result in handlePurchaseActivityResult.
	 */
	private String pendingSku;
	/**
	 * Parallel to the labels shown by showUpgradeDialog; selectedPeriod indexes into it and is
	 * reset to 0 so that it matches the item checked when the dialog opens.
	 */
	private String[] skuNames;
	private int selectedPeriod = 0;

	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				refreshDevices();
			}
		}

	};

	/**
	 * Connection failures of the auto-managed client are ignored here.
	 */
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	/**
	 * A failed sign-in wipes the stored credentials so the button goes back to its sign-in prompt.
	 */
	public void onSignInResult(boolean success) {
		Toast.makeText(this, success ? getString(R.string.signin_success) : getString(R.string.signin_failed), Toast.LENGTH_SHORT).show();
		if (success == false) {
			app.saveCredentials(null, null);
			updateSignInLabel();
		}
	}

	/**
	 * Credentials are cleared only when sign-out succeeded; on failure the user stays shown as
	 * signed in.
	 */
	public void onSignOutResult(boolean success) {
		Toast.makeText(this, success ? getString(R.string.signout_success) : getString(R.string.signout_failed), Toast.LENGTH_SHORT).show();
		if (success == true) {
			app.saveCredentials(null, null);
			updateSignInLabel();
		}
	}

	/**
	 * The count is bumped before the ad check so the check sees the new value; for example, a
	 * stored 10 becomes 11, and 11 % 11 == 0 loads an ad. Subscribers never get an ad object. The
	 * no-network toast is only a warning, and the key is sent either way.
	 */
	public void controlRoku(View v) {

		incrementRemoteCount();
		if (app.subscriptionType != 0) {
			interstitialAd = null;
		} else if (shouldShowInterstitial()) {
			loadInterstitialAd();
		}
		showNoAccessToast();
		new RemoteController(this, true).sendKey(v.getTag().toString());

	}

	public void applyScreenOnSetting() {
		// Posted to the UI thread so that callers on any thread can apply the preference, since
		// window flags must be changed there.
		runOnUiThread(new Runnable() {

			public void run() {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainAct.this);
				if (pref.getBoolean("PHONE_SCREEN_ON", false)) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}

		});
	}

	public void showNoAccessToast() {
		if (isNetworkAvailable() == false) {
			Toast.makeText(this, R.string.no_access, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Blocks the calling thread while polling the flags set by the ad listener. It returns at once
	 * for subscribers, or when a rating prompt will be shown instead, matching the choice made in
	 * showRatingOrInterstitial.
	 */
	public void waitForInterstitialAd() {
		try {
			if (app.subscriptionType == 0 && shouldAskRating() == false) {
				// Gives the interstitial up to ten seconds to load or fail
				int i = 0;
				while (interstitialAd != null && !adLoaded && !adFailed && i < 20) {
					Thread.sleep(500);
					i++;
				}
			}
		} catch (Exception e) {
			Log.e("QUICK_REMOTE", "MainAct.waitForInterstitialAd", e);
		}
	}

	/**
	 * The rating prompt takes precedence over the ad; subscribers can still see the rating prompt
	 * but never an ad.
	 */
	public void showRatingOrInterstitial() {
		if (shouldAskRating()) {
			showRatingDialog();
		} else if (app.subscriptionType == 0) {
			showInterstitialAd();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Request codes are routed here: 15075 comes from the upgrade dialog's purchase, 1001 from
		// the Play Services error dialog, and 7100 from the sign-in intent. Anything else goes to
		// the superclass.
		if (requestCode == 15075) {
			handlePurchaseActivityResult(resultCode, i);
		} else if (requestCode == 1001) {
			if (resultCode != RESULT_OK) {
				showPlayServicesError();
			}
		} else if (requestCode == 7100) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(i);
			if (result.isSuccess()) {
				GoogleSignInAccount acct = result.getSignInAccount();
				// The email and id are saved before the label refresh so that the button shows the
				// signed-in text; the ID token is then passed on, together with the subscription
				// type.
				app.saveCredentials(acct.getEmail(), acct.getId());
				updateSignInLabel();
				new ChannelFetcher().signIn(this, acct.getIdToken(), app.subscriptionType);
			} else {
				Toast.makeText(this, R.string.signin_failed, Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, i);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// setupViews replaces the whole content view, so both labels must be filled again on the
		// new views.
		if (orientation != newConfig.orientation) {
			setupViews();
			updateDeviceLabel();
			updateSignInLabel();
		}
		super.onConfigurationChanged(newConfig);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getApplication();
		// Email and id are requested because the sign-in result reads both into App's credentials,
		// and the ID token is requested for ChannelFetcher.signIn.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
				.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").requestEmail().requestId().build();
		// With enableAutoManage, the client connects and disconnects along with this activity's
		// lifecycle.
		apiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
		setupViews();
		app.checkPurchase();
		registerConnectivityReceiver();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		// Kept so that updateMenuDeviceCount can retitle the first item; it stays null until the
		// menu exists, and the update checks for that.
		this.menu = menu;
		return true;
	}

	protected void onDestroy() {
		try {
			// unregisterReceiver throws if the receiver is not registered, so the failure is
			// logged and the rest of teardown still runs.
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			Log.e("QUICK_REMOTE", "MainAct.onDestroy", e);
		}
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case R.id.mnuDevices:
			startActivity(new Intent(this, DeviceAct.class));
			break;
		case R.id.mnuChannels:
			startActivity(new Intent(this, ChannelAct.class));
			break;
		case R.id.mnuUpgrade:
			showUpgradeDialog();
			break;
		case R.id.mnuSettings:
			startActivity(new Intent(this, SettingsAct.class));
			break;
		case R.id.mnuHelp:
			startActivity(new Intent(this, HelpAct.class));
			break;
		case R.id.mnuExit:
			finish();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	protected void onPause() {
		super.onPause();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenuDeviceCount();
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onResume() {
		super.onResume();
		// The EULA is checked on every resume, so it keeps appearing until the user accepts it.
		showEula();
		checkPlayServices();
		showNoAccessToast();
		applyScreenOnSetting();
		updateDeviceLabel();
		updateSignInLabel();
	}

	public void openDevices(View v) {
		startActivity(new Intent(this, DeviceAct.class));
	}

	/**
	 * With no stored email, this starts sign-in under request code 7100. Otherwise it asks to
	 * confirm sign-out.
	 */
	public void signInGH(View view) {
		if (app.email == null) {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
			startActivityForResult(signInIntent, 7100);
		} else {
			new AlertDialog.Builder(this)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {

								public void onResult(Status status) {
									// Runs whatever status the sign-out returned. The encoded text
									// joins the id, type and email with bars; for example, user 42
									// with type 1 and email e gives "42|1|e".
									new ChannelFetcher().signOut(MainAct.this, Codec.encode(app.userId + "|" + app.subscriptionType + "|" + app.email));
								}

							});
						}

					}).setNegativeButton(R.string.no, null)
					.setTitle(R.string.sign_out_title)
					.setMessage(getString(R.string.sign_out_msg, app.email))
					.show();
		}
	}

	/**
	 * Yes and the neutral button both set RATE_NO_ASK, which stops shouldAskRating for good. No
	 * sets nothing, so the prompt comes back at the next multiple of 20.
	 */
	private void showRatingDialog() {
		new AlertDialog.Builder(this)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit();
						try {
							Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.clicker"));
							goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
							startActivity(goMarket);
						} catch (Exception e) {
							Toast.makeText(MainAct.this, R.string.no_app, Toast.LENGTH_SHORT).show();
						}
					}

				}).setNeutralButton(R.string.no_ask, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						PreferenceManager.getDefaultSharedPreferences(MainAct.this).edit().putBoolean("RATE_NO_ASK", true).commit();
					}

				}).setNegativeButton(R.string.no, null)
				.setTitle(R.string.rating_title)
				.setMessage(R.string.rating_msg).show();
	}

	/**
	 * Non-subscribers are offered both periods. A monthly subscriber is offered only yearly, and
	 * any other SKU gets only monthly, so the choice is always a change of plan.
	 */
	private void showUpgradeDialog() {
		selectedPeriod = 0;
		CharSequence[] changes;
		if (app.subscription == null) {
			changes = new CharSequence[] { getString(R.string.monthly_fp), getString(R.string.annual_fp) };
			skuNames = new String[] { "click_away_monthly", "click_away_yearly" };
		} else if ("click_away_monthly".equals(app.subscription.getSku())) {
			changes = new CharSequence[] { getString(R.string.annual_fp) };
			skuNames = new String[] { "click_away_yearly" };
		} else {
			changes = new CharSequence[] { getString(R.string.monthly_fp) };
			skuNames = new String[] { "click_away_monthly" };
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_period)
				.setSingleChoiceItems(changes, 0, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						selectedPeriod = which;
					}

				}).setPositiveButton(R.string.contnue, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Request code 15075 routes the purchase screen's result to
						// handlePurchaseActivityResult.
						launchPurchase(MainAct.this, skuNames[selectedPeriod], 15075, BillingHelper.getPayload());
					}

				}).setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows a toast and returns false when App reports billing as destroyed.
	 */
	private boolean isBillingEnabled() {
		if (app.destroyed) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return !app.destroyed;
	}

	private boolean isSubscriptionSupported() {
		if (!app.billingReady) {
			Toast.makeText(this, R.string.no_bill, Toast.LENGTH_LONG).show();
		}
		return app.billingReady;
	}

	/**
	 * Purchases from this screen are always of the subscription item type.
	 */
	private void launchPurchase(Activity act, String sku, int reqCode, String payload) {
		launchPurchaseFlow(act, sku, "subs", reqCode, payload);
	}

	/**
	 * tryBeginRefresh acts as a gate that lets only one flow in at a time. Every failure path
	 * calls endRefresh before reporting; on success, the release happens in
	 * handlePurchaseActivityResult. Failures map to codes: a non-zero billing response is passed
	 * on, a failed intent send becomes -1004, and a RemoteException becomes -1001.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, String extraData) {
		if (isBillingEnabled() == false) {
			return;
		}
		if (isSubscriptionSupported() == false) {
			return;
		}
		if (app.tryBeginRefresh() == false) {
			return;
		}
		Bundle buyIntentBundle;
		try {
			// New subscribers use getBuyIntent with API version 3. An existing subscriber goes
			// through getBuyIntentToReplaceSkus with API version 5, passing the current SKU so the new
			// one replaces it.
			if (app.subscription == null) {
				buyIntentBundle = app.billingService.getBuyIntent(3, getApplicationContext().getPackageName(), sku, itemType, extraData);
			} else {
				buyIntentBundle = app.billingService.getBuyIntentToReplaceSkus(5, getApplicationContext().getPackageName(), new ArrayList<String>(Arrays.asList(app.subscription.getSku())), sku, itemType, extraData);
			}
			int response = billingHelper.getResponseCode(buyIntentBundle);
			// Only response 0 carries a usable BUY_INTENT.
			if (response != 0) {
				app.endRefresh();
				onPurchaseResult(new PurchaseResult(response, null), null);
				return;
			}
			PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
			pendingSku = itemType;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			app.endRefresh();
			onPurchaseResult(new PurchaseResult(-1004, null), null);
		} catch (RemoteException e) {
			app.endRefresh();
			onPurchaseResult(new PurchaseResult(-1001, null), null);
		}
	}

	private void onPurchaseResult(PurchaseResult r, Purchase purchase) {
		// Only a successful monthly purchase gets the toast. The purchase state is re-read from
		// App after every result, failures included.
		if (r.isSuccess() && purchase != null && purchase.getSku().equals("click_away_monthly")) {
			Toast.makeText(this, R.string.purch_no_ads, Toast.LENGTH_LONG).show();
		}
		app.checkPurchase();
	}

	/**
	 * Always returns true. Results map to codes: a null intent gives -1002, OK with missing data
	 * or signature gives -1008, a bad signature gives -1003, unparsable data gives -1002, OK with
	 * a billing error passes that error on, cancel gives -1005, and any other result code gives
	 * -1006.
	 */
	private boolean handlePurchaseActivityResult(int resultCode, Intent i) {
		if (isBillingEnabled() == false) {
			return true;
		}
		if (isSubscriptionSupported() == false) {
			return true;
		}
		app.endRefresh();
		if (i == null) {
			onPurchaseResult(new PurchaseResult(-1002, null), null);
			return true;
		}

		int responseCode = billingHelper.getResponseCode(i);
		String purchaseData = i.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = i.getStringExtra("INAPP_DATA_SIGNATURE");

		if (resultCode == RESULT_OK && responseCode == 0) {
			if (purchaseData == null || signature == null) {
				onPurchaseResult(new PurchaseResult(-1008, null), null);
				return true;
			}
			Purchase purchase = null;
			try {
				// The Purchase is built before verification, so even the -1003 report carries the
				// parsed purchase; a JSONException from parsing ends up as -1002.
				purchase = new Purchase(pendingSku, purchaseData, signature);
				if (!SignatureVerifier.verifyPurchase(app.publicKey, purchaseData, signature)) {
					onPurchaseResult(new PurchaseResult(-1003, null), purchase);
					return true;
				}
			} catch (JSONException e) {
				onPurchaseResult(new PurchaseResult(-1002, null), null);
				return true;
			}
			onPurchaseResult(new PurchaseResult(0, null), purchase);
		} else if (resultCode == RESULT_OK) {
			onPurchaseResult(new PurchaseResult(responseCode, null), null);
		} else if (resultCode == RESULT_CANCELED) {
			onPurchaseResult(new PurchaseResult(-1005, null), null);
		} else {
			onPurchaseResult(new PurchaseResult(-1006, null), null);
		}
		return true;
	}

	private void updateDeviceLabel() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String v = pref.getString("SEL_DEV_NAME", null);
		// With no stored device name, the label shows the select-device prompt.
		rokuText.setText(v == null ? getString(R.string.select_roku) : getString(R.string.selected_roku, v));
	}

	private void updateSignInLabel() {
		ghButton.setText(app.email == null ? getString(R.string.sign_in_gh) : getString(R.string.signed_in_gh, app.email));
	}

	private void setupViews() {
		// Saved before inflating so that a later onConfigurationChanged compares against the
		// layout actually shown.
		orientation = getResources().getConfiguration().orientation;
		// Any orientation but portrait, including undefined, gets the landscape layout.
		setContentView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? R.layout.main_act_port : R.layout.main_act_land);
		// Must be looked up again after each setContentView, because the old views are discarded.
		rokuText = (TextView) findViewById(R.id.txtSelRoku);
		ghButton = (Button) findViewById(R.id.btnGH);
	}

	private void showEula() {
		if (billingHelper.isEulaAccepted(this)) {
			return;
		}
		View view = LayoutInflater.from(this).inflate(R.layout.eula_dlg, null);
		TextView tv = (TextView) view.findViewById(R.id.txtEula);
		tv.setText(Html.fromHtml(getString(R.string.eula_text)));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		// Not cancelable, so the user must accept or decline; declining records the choice and
		// closes the activity.
		new AlertDialog.Builder(this)
				.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						billingHelper.setEulaAccepted(MainAct.this, true);
					}

				}).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						billingHelper.setEulaAccepted(MainAct.this, false);
						finish();
					}

				}).setView(view)
				.setCancelable(false)
				.setTitle(getString(R.string.eula_title)).show();
	}

	private void registerConnectivityReceiver() {
		IntentFilter connFilter = new IntentFilter();
		connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, connFilter);
	}

	private void refreshDevices() {
		// Without a network, the list is emptied instead of refreshed, and the menu count drops to
		// 0.
		if (isNetworkAvailable()) {
			new RefreshDevicesTask().execute();
		} else {
			clearDeviceList();
		}
	}

	/**
	 * The refresh runs off the UI thread; onPostExecute then reports the new device count and
	 * updates the menu on the UI thread.
	 */
	private class RefreshDevicesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			new DeviceRefresher().refresh(app);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Toast.makeText(MainAct.this, getResources().getString(R.string.roku_devices_toast, app.devices.size()), Toast.LENGTH_SHORT).show();
			updateMenuDeviceCount();
		}

	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only a connected Wi-Fi network counts, unless the MOBILE_HOTSPOT preference is on, in
		// which case this returns true whatever the real connection state.
		return (networkInfo != null && networkInfo.isConnected()) || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MOBILE_HOTSPOT", false);
	}

	private void clearDeviceList() {
		showNoAccessToast();
		app.devices.clear();
		updateMenuDeviceCount();
	}

	/**
	 * Retitles the first menu item with the current device count, and refreshes App's device
	 * adapter when one exists.
	 */
	private void updateMenuDeviceCount() {
		if (menu != null && menu.getItem(0) != null) {
			menu.getItem(0).setTitle(getString(R.string.roku_devices_menu, app.devices.size()));
		}
		if (app.deviceAdapter != null) {
			app.deviceAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The count is stored in preferences, so it keeps growing across launches. remoteCount starts
	 * at 0 until the first press in this activity.
	 */
	private void incrementRemoteCount() {
		// The count is read back from preferences rather than from the field, so it continues
		// across launches; for example, a stored 19 becomes 20, which triggers shouldAskRating.
		remoteCount = PreferenceManager.getDefaultSharedPreferences(this).getInt("REMOTE_COUNT", 0) + 1;
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("REMOTE_COUNT", remoteCount).commit();
	}

	/**
	 * Either the yes or the don't-ask button in showRatingDialog sets RATE_NO_ASK, after which
	 * this always returns false.
	 */
	private boolean shouldAskRating() {
		// Asks on presses 20, 40, 60 and so on. While remoteCount is still 0 this is also true,
		// because 0 % 20 == 0.
		return !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("RATE_NO_ASK", false) && (remoteCount % 20 == 0);
	}

	private boolean shouldShowInterstitial() {
		// controlRoku increments the count first, so the value here is at least 1; ads load on
		// presses 11, 22, 33 and so on.
		return remoteCount % 11 == 0;
	}

	private void loadInterstitialAd() {
		// The flags are reset before the new request so that a result left over from an earlier ad
		// cannot end the wait in waitForInterstitialAd early.
		adFailed = false;
		adLoaded = false;
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialAd.setAdListener(new AdListener() {

			public void onAdLoaded() {
				super.onAdLoaded();
				adLoaded = true;
			}

			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				adFailed = true;
			}

		});
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		interstitialAd.loadAd(adRequest);
	}

	private void showInterstitialAd() {
		// If the ad has not finished loading, nothing is shown and the press goes on without an
		// ad.
		if (interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. A resolvable problem opens the system
	 * dialog under request code 1001, and a failed resolution comes back through onActivityResult.
	 * Cancelling that dialog, an unresolvable code, or any exception shows the blocking error
	 * instead.
	 */
	private boolean checkPlayServices() {
		try {
			GoogleApiAvailability gai = GoogleApiAvailability.getInstance();
			int resultCode = gai.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (gai.isUserResolvableError(resultCode)) {
					gai.getErrorDialog(this, resultCode, 1001, new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							showPlayServicesError();
						}

					}).show();
				} else {
					showPlayServicesError();
				}
				return false;
			}
			return true;
		} catch (Exception e) {
			showPlayServicesError();
			return false;
		}
	}

	/**
	 * Not cancelable; its only button closes this activity.
	 */
	private void showPlayServicesError() {
		new AlertDialog.Builder(this)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				})
				.setMessage(R.string.dev_no_support)
				.setCancelable(false)
				.setTitle(R.string.google_play)
				.show();
	}

}
