/*
 * Drives MainAct against the roku fixture through key presses, the REMOTE_COUNT press counter, the
 * rating prompt, interstitials, the EULA dialog, menu navigation and rotation. press is the shared
 * step. It clicks a view found by tag, waits for exactly one new command, then idles the main
 * looper so that dialogs and toasts queued after the send exist before the asserts run. Prompt
 * tests preset REMOTE_COUNT to one below the target press, so the press under test lands on that
 * number.
 */
package com.zallezo.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallezo.clicker.acts.ChannelAct;
import com.zallezo.clicker.acts.DeviceAct;
import com.zallezo.clicker.acts.HelpAct;
import com.zallezo.clicker.acts.MainAct;
import com.zallezo.clicker.acts.SettingsAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RemoteTest extends Base {

	/**
	 * setup() runs create, start and resume, so anything shown on resume, such as the EULA dialog,
	 * exists when this returns.
	 */
	MainAct main() {
		return Robolectric.buildActivity(MainAct.class).setup().get();
	}

	/**
	 * Keys are found by view tag, and the tests expect the tag in the command, so tag "Home" gives
	 * keypress/Home.
	 */
	View key(MainAct act, String tag) {
		return act.getWindow().getDecorView().findViewWithTag(tag);
	}

	/**
	 * The count is taken before the click so that the wait needs exactly one more command. The
	 * sleep and idle let main-thread work posted by the send run before the caller asserts.
	 */
	void press(MainAct act, String tag) throws Exception {
		int sent = roku.commands.size();
		key(act, tag).performClick();
		waitFor(() -> roku.commands.size() == sent + 1);
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void buttonSendsItsKeyAndCountsPressesNoWifiToast() throws Exception {
		selectRoku();
		wifi(true);
		MainAct act = main();
		// Reset so the zero-toast check covers only this press.
		ShadowToast.reset();
		press(act, "Home");
		assertEquals("keypress/Home", roku.commands.get(0));
		assertEquals(1, prefs().getInt("REMOTE_COUNT", 0));
		assertEquals(0, ShadowToast.shownToastCount());

		// With wifi off the key is still sent and counted, and the no_access toast also shows.
		wifi(false);
		press(act, "VolumeUp");
		assertEquals("keypress/VolumeUp", roku.commands.get(1));
		assertEquals(2, prefs().getInt("REMOTE_COUNT", 0));
		assertEquals(str(R.string.no_access), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Stores count - 1 so this press is the count-th: for 20, 19 is stored and the press brings it
	 * to 20. The rating dialog must then be the latest alert.
	 */
	AlertDialog ratingAfterPress(MainAct act, int count) throws Exception {
		prefs().edit().putInt("REMOTE_COUNT", count - 1).commit();
		ShadowAlertDialog.reset();
		press(act, "Select");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.rating_title), shadowOf(d).getTitle());
		return d;
	}

	@Test
	public void every20thPressAsksForRatingUntilYesOrDontAsk() throws Exception {
		selectRoku();
		app.subscriptionType = 1;
		MainAct act = main();
		// The negative button leaves RATE_NO_ASK false, so the prompt returns at 40; the neutral
		// button sets it.
		click(ratingAfterPress(act, 20), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(prefs().getBoolean("RATE_NO_ASK", false));

		click(ratingAfterPress(act, 40), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(prefs().getBoolean("RATE_NO_ASK", false));

		prefs().edit().putBoolean("RATE_NO_ASK", false).commit();
		// The positive button sets RATE_NO_ASK and also starts an ACTION_VIEW activity.
		click(ratingAfterPress(act, 60), DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("RATE_NO_ASK", false));
		assertEquals(Intent.ACTION_VIEW, shadowOf(act).getNextStartedActivity().getAction());

		// 79 + 1 = 80, a multiple of 20, yet with RATE_NO_ASK set no dialog may appear.
		prefs().edit().putInt("REMOTE_COUNT", 79).commit();
		ShadowAlertDialog.reset();
		press(act, "Select");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Same count - 1 preset as ratingAfterPress, but returns the latest dialog of any kind, or
	 * null when none was shown.
	 */
	Dialog adAfterPress(MainAct act, int count) throws Exception {
		prefs().edit().putInt("REMOTE_COUNT", count - 1).commit();
		ShadowDialog.reset();
		press(act, "Play");
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void freeUsersSeeAnInterstitialEvery11thPressSubscribersNone() throws Exception {
		selectRoku();
		MainAct act = main();
		// Press 11 shows the interstitial, which InterstitialAd.show puts up as a dialog with
		// message "Ad". Press 12 shows none, and with subscriptionType 2 even press 22, a multiple
		// of 11, shows none.
		Dialog ad = adAfterPress(act, 11);
		assertEquals("Ad", ((TextView) ad.findViewById(android.R.id.message)).getText().toString());
		assertNull(adAfterPress(act, 12));
		app.subscriptionType = 2;
		assertNull(adAfterPress(act, 22));
	}

	@Test
	public void eulaShowsOnResumeUntilAcceptedDeclineCloses() {
		prefs().edit().putBoolean("EULA_ACCEPTED", false).commit();
		MainAct act = main();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.eula_title), shadowOf(eula).getTitle());
		click(eula, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs().getBoolean("EULA_ACCEPTED", false));
		ShadowAlertDialog.reset();
		// A fresh activity after acceptance must show no EULA dialog.
		main();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		prefs().edit().putBoolean("EULA_ACCEPTED", false).commit();
		act = main();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Declining the EULA finishes the activity.
		assertTrue(act.isFinishing());
	}

	@Test
	public void menuOpensScreensAndExitCloses() {
		MainAct act = main();
		// Parallel arrays: the i-th menu item must start the i-th activity class.
		int[] items = { R.id.mnuDevices, R.id.mnuChannels, R.id.mnuSettings, R.id.mnuHelp };
		Class<?>[] screens = { DeviceAct.class, ChannelAct.class, SettingsAct.class, HelpAct.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(act).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		}
		// The label is reached through a key's root view; tapping the selected-device text also
		// opens DeviceAct.
		key(act, "Home").getRootView().findViewById(R.id.txtSelRoku).performClick();
		assertEquals(DeviceAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		shadowOf(act).clickMenuItem(R.id.mnuExit);
		assertTrue(act.isFinishing());
	}

	@Test
	public void screenOnSettingAndTurningThePhoneRebuildTheLayout() {
		prefs().edit().putBoolean("PHONE_SCREEN_ON", true).putString("SEL_DEV_NAME", "Den").commit();
		app.email = "a@b.c";
		ActivityController<MainAct> c = Robolectric.buildActivity(MainAct.class).setup();
		MainAct act = c.get();
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// The portrait view is kept so the test can prove that rotation inflated a new layout. The
		// texts are then read from the new views to show that the device name and email were bound
		// again.
		View port = act.findViewById(R.id.txtSelRoku);
		Configuration land = new Configuration(act.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		assertTrue(port != act.findViewById(R.id.txtSelRoku));
		assertEquals(str(R.string.selected_roku, "Den"), text(act, R.id.txtSelRoku));
		assertEquals(str(R.string.signed_in_gh, "a@b.c"), text(act, R.id.btnGH));
	}
}
