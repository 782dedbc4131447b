/*
 * Drives the account button of MainAct under Robolectric against the AccountServer that Base
 * starts. signIn taps the button, checks the request code of the started activity and feeds back
 * the given Intent as a RESULT_OK result. Each test then checks the saved prefs, the button text,
 * a toast and what the server recorded in its signedIn and accounts maps.
 */
package com.zallezo.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zallezo.clicker.acts.MainAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends Base {

	MainAct signIn(Intent account) {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		act.findViewById(R.id.btnGH).performClick();
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(7100, started.requestCode);
		shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, account);
		return act;
	}

	@Test
	public void signInSavesTheAccountAndTellsTheServer() throws Exception {
		MainAct act = signIn(new Intent().putExtra("id", "u1").putExtra("email", "a@b.c").putExtra("idToken", "tok1"));
		assertEquals("a@b.c", prefs().getString("GH_EMAIL", null));
		assertEquals("u1", prefs().getString("GH_USERID", null));
		assertEquals(str(R.string.signed_in_gh, "a@b.c"), text(act, R.id.btnGH));
		waitForToast(str(R.string.signin_success));
		// The server maps the id token to the type it received, here "0".
		assertEquals("0", accounts.signedIn.get("tok1"));
	}

	@Test
	public void aFailedOrRefusedSignInLeavesNoAccount() throws Exception {
		// This Intent has no id and no idToken, so the failure toast must appear and no email may
		// be kept.
		signIn(new Intent().putExtra("email", "a@b.c"));
		waitForToast(str(R.string.signin_failed));
		assertNull(app.email);

		MainAct act = signIn(new Intent().putExtra("id", "u1").putExtra("email", "a@b.c").putExtra("idToken", ""));
		// An empty idToken must leave no account; waitFor is needed because the outcome arrives on
		// the main looper.
		waitFor(() -> app.email == null);
		assertNull(prefs().getString("GH_USERID", null));
		assertEquals(str(R.string.sign_in_gh), text(act, R.id.btnGH));
		assertFalse(accounts.signedIn.containsKey(""));
	}

	@Test
	public void signOutAfterConfirmClearsTheAccount() throws Exception {
		app.saveCredentials("a@b.c", "u1");
		// The server keeps each account as fields joined by "|": type, email and push token.
		accounts.accounts.put("u1", "0|a@b.c|t");
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		act.findViewById(R.id.btnGH).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.sign_out_title), shadowOf(confirm).getTitle());
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		waitForToast(str(R.string.signout_success));
		assertNull(app.email);
		assertNull(prefs().getString("GH_EMAIL", null));
		assertFalse(accounts.accounts.containsKey("u1"));
		assertEquals(str(R.string.sign_in_gh), text(act, R.id.btnGH));
	}

	@Test
	public void aPushTokenRefreshRegistersTheSignedInAccount() throws Exception {
		// The first start runs with no saved account; the later size check of 1 shows that it
		// registered nothing.
		Robolectric.buildService(RemoteIdService.class).create().startCommand(0, 1);
		app.saveCredentials("a@b.c", "u1");
		Robolectric.buildService(RemoteIdService.class).create().startCommand(0, 1);
		waitFor(() -> accounts.accounts.containsKey("u1"));
		// The stored record must be type 0, the email and the current push token.
		assertEquals("0|a@b.c|" + FirebaseInstanceId.getInstance().getToken(), accounts.accounts.get("u1"));
		assertEquals(1, accounts.accounts.size());
	}
}
