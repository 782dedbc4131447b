/*
 * Runs the app's billing flow against an in-process service. With nothing to bind, the app shows
 * no_bill and stays unpaid. bindBilling makes the Play Store bind intent resolve to the Billing
 * binder, saves credentials and reruns app.onCreate so the app connects. Billing logs its calls in
 * order, and tests compare that log to prove paging and when purchases are re-queried. The
 * purchase it returns never verifies, so every path ends with subscriptionType 0. The last two
 * tests cover the settings list and the about screen.
 */
package com.zallezo.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.zallezo.clicker.acts.AboutAct;
import com.zallezo.clicker.acts.MainAct;
import com.zallezo.clicker.acts.SettingsAct;
import com.zallezo.clicker.acts.billing.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SubscriptionTest extends Base {

	/**
	 * Purchase data for the monthly product carrying the payload the app sends; getPurchases
	 * returns it, and the tests feed it back as a purchase result.
	 */
	static final String MONTHLY = "{\"productId\":\"click_away_monthly\",\"packageName\":\"com.zallezo.clicker\",\"purchaseState\":0,\"developerPayload\":\"" + BillingHelper.getPayload() + "\"}";

	/** A billing service bound in this process: two pages of purchases, signed with no key the app holds. */
	static class Billing extends IInAppBillingService.Stub {
		/**
		 * One entry per purchases, buy or replace call, e.g. "purchases null" then "purchases
		 * page2" for a full paged query.
		 */
		final List<String> calls = new ArrayList<String>();

		public int isBillingSupported(int api, String pkg, String type) {
			return 0;
		}

		/**
		 * A null token is page one and gets continuation token "page2". The page2 call gets none,
		 * so a caller following tokens makes exactly two calls per query, and both pages hold the
		 * same purchase.
		 */
		public Bundle getPurchases(int api, String pkg, String type, String token) {
			calls.add("purchases " + token);
			Bundle b = new Bundle();
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("click_away_monthly")));
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(MONTHLY)));
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("c2lnbmF0dXJl")));
			if (token == null) b.putString("INAPP_CONTINUATION_TOKEN", "page2");
			return b;
		}

		public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
			return new Bundle();
		}

		public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
			calls.add("buy " + sku + " " + payload);
			Bundle b = new Bundle();
			// The empty PendingIntent only has to be launchable as an intent sender; newer API
			// levels require a mutability flag such as FLAG_IMMUTABLE when creating one.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		public Bundle getBuyIntentToReplaceSkus(int api, String pkg, List<String> old, String sku, String type, String payload) {
			// Logs its own entry and then delegates, so a replacement records "replace ..."
			// followed by "buy ...".
			calls.add("replace " + old + " " + sku);
			return getBuyIntent(api, pkg, sku, type, payload);
		}
	}

	Billing bindBilling() throws Exception {
		Billing billing = new Billing();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "Billing";
		// The resolve entry names component com.android.vending/Billing, and the next line maps
		// that component to the binder that bindService hands back.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), billing);
		// Credentials are saved before onCreate reruns, so the restart sees user u1. The wait ends
		// once an entry for u1 is written to the accounts fixture.
		app.saveCredentials("a@b.c", "u1");
		app.onCreate();
		waitFor(() -> accounts.accounts.containsKey("u1"));
		return billing;
	}

	@Test
	public void withNoBillingServiceTheAppIsUnpaid() {
		// Nothing is bound here, so these checks read the state left by the app's normal start.
		assertTrue(ShadowToast.showedToast(str(R.string.no_bill)));
		assertFalse(app.billingReady);
		assertEquals(0, app.subscriptionType);
	}

	@Test
	public void aBoundServiceIsPagedAndAnUnverifiedPurchaseLeavesTypeZero() throws Exception {
		Billing billing = bindBilling();
		assertTrue(app.billingReady);
		// Exactly two calls, null then page2, show the app followed the token and stopped when
		// none came back.
		assertEquals(Arrays.asList("purchases null", "purchases page2"), billing.calls);
		assertEquals(0, app.subscriptionType);
		// The u1 record begins with subscription type 0 and the email, separated by "|".
		assertTrue(accounts.accounts.get("u1").startsWith("0|a@b.c|"));
	}

	List<CharSequence> periods(AlertDialog dialog) {
		ListView list = dialog.getListView();
		List<CharSequence> items = new ArrayList<CharSequence>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((CharSequence) list.getAdapter().getItem(i));
		return items;
	}

	@Test
	public void upgradeOffersThePeriodNotOwnedAndNeedsBilling() throws Exception {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		shadowOf(act).clickMenuItem(R.id.mnuUpgrade);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Without a subscription both periods are offered; confirming without billing only toasts
		// no_bill.
		assertEquals(Arrays.asList(str(R.string.monthly_fp), str(R.string.annual_fp)), periods(dialog));
		ShadowToast.reset();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.no_bill), ShadowToast.getTextOfLatestToast());

		// With a monthly purchase set directly, only the annual period remains.
		app.subscription = new Purchase("subs", MONTHLY, "");
		shadowOf(act).clickMenuItem(R.id.mnuUpgrade);
		assertEquals(Arrays.asList(str(R.string.annual_fp)), periods(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void aPurchaseIsLaunchedWithThePayloadAndItsResultVerifiedThenRechecked() throws Exception {
		Billing billing = bindBilling();
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		// Four calls are bindBilling's paged query plus another run after the activity starts.
		// Waiting for refreshing to clear keeps that query's calls from mixing into the log after
		// clear().
		waitFor(() -> billing.calls.size() == 4 && !app.refreshing);
		billing.calls.clear();
		shadowOf(act).clickMenuItem(R.id.mnuUpgrade);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("buy click_away_monthly " + BillingHelper.getPayload(), billing.calls.get(0));
		// The purchase is launched as an intent-sender request with code 15075, the code the
		// result below is delivered under.
		assertEquals(15075, shadowOf(act).getLastIntentSenderRequest().requestCode);

		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", MONTHLY).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		ShadowToast.reset();
		shadowOf(act).callOnActivityResult(15075, Activity.RESULT_OK, result);
		// An OK result triggers one more paged query, bringing the log to 3 entries. Since the
		// purchase does not verify, no purch_no_ads toast shows.
		waitFor(() -> billing.calls.size() == 3);
		assertEquals("purchases null", billing.calls.get(1));
		assertFalse(ShadowToast.showedToast(str(R.string.purch_no_ads)));

		SettingsAct settings = Robolectric.buildActivity(SettingsAct.class).setup().get();
		// SettingsAct's setup adds another paged query (entries 4 and 5). The cancelled result
		// under 15068 adds one more, reaching 7, and the type stays 0.
		waitFor(() -> billing.calls.size() == 5 && !app.refreshing);
		shadowOf(settings).callOnActivityResult(15068, Activity.RESULT_CANCELED, result);
		waitFor(() -> billing.calls.size() == 7);
		assertEquals(0, app.subscriptionType);
	}

	@Test
	public void settingsStoreTheirValuesAndOpenEulaAboutAndUpgrade() throws Exception {
		SettingsAct act = Robolectric.buildActivity(SettingsAct.class).setup().get();
		ListPreference step = (ListPreference) act.findPreference("VOL_STEP");
		// The summary reflects the stored step, "5 steps" by default, and the listener is called
		// directly to check the singular "1 step" wording.
		assertEquals("5 steps a press", step.getSummary());
		step.getOnPreferenceChangeListener().onPreferenceChange(step, "1");
		assertEquals("1 step a press", step.getSummary());

		ListView list = act.getListView();
		list.measure(0, 0);
		// A tall layout makes rows 1 to 6 exist as children, since getChildAt only returns rows
		// that are laid out.
		list.layout(0, 0, 1000, 3000);
		// Rows 1 to 3 are toggles: GH_NOTE goes from on to off, and the other two from off to on.
		for (int i = 1; i <= 3; i++) list.performItemClick(list.getChildAt(i), i, i);
		assertFalse(prefs().getBoolean("GH_NOTE", true));
		assertTrue(prefs().getBoolean("PHONE_SCREEN_ON", false));
		assertTrue(prefs().getBoolean("MOBILE_HOTSPOT", false));

		// Rows 4, 5 and 6 open the period chooser, the EULA dialog and AboutAct.
		list.performItemClick(list.getChildAt(4), 4, 4);
		assertEquals(str(R.string.select_period), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		list.performItemClick(list.getChildAt(5), 5, 5);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.eula_title), shadowOf(eula).getTitle());
		click(eula, DialogInterface.BUTTON_NEGATIVE);
		// Declining the EULA from settings stores EULA_ACCEPTED as false.
		assertFalse(prefs().getBoolean("EULA_ACCEPTED", true));
		list.performItemClick(list.getChildAt(6), 6, 6);
		assertEquals(AboutAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsVersionSubscriptionAndSharesTheApp() {
		app.subscriptionType = 1;
		assertEquals(str(R.string.fp_monthly_about_title), text(Robolectric.buildActivity(AboutAct.class).setup().get(), R.id.txtApp));
		app.subscriptionType = 2;
		ActivityController<AboutAct> c = Robolectric.buildActivity(AboutAct.class).setup();
		assertEquals(str(R.string.fp_yearly_about_title), text(c.get(), R.id.txtApp));
		assertEquals(str(R.string.version, "1.0"), text(c.get(), R.id.txtVersion));
		assertTrue(text(c.get(), R.id.txtLinks).length() > 0);

		// Delivering a view intent with the shareApp URI makes AboutAct start a chooser that wraps
		// an ACTION_SEND intent.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.zallezo.clicker://shareApp")));
		Intent chooser = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}
}
