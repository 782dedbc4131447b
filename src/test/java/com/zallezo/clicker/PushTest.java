/*
 * Feeds RemoteMsgService hand-built message intents and checks what reaches the roku fixture and
 * the notification shade. push packs the phrases as a JSON array under "command", adds an optional
 * "target" and starts the service once. The service's effects arrive asynchronously, so the checks
 * poll. awaitCommands clears the matched commands, so each later push in a test is checked only
 * against its own.
 */
package com.zallezo.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zallezo.clicker.db.ChannelStore;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends Base {

	/**
	 * A null target leaves the "target" extra out rather than sending it empty; push(null, "a",
	 * "b") sends command ["a","b"].
	 */
	void push(String target, String... phrases) {
		Intent msg = new Intent().putExtra("from", "YOUR_SENDER_ID").putExtra("command", new com.google.gson.Gson().toJson(phrases));
		if (target != null) msg.putExtra("target", target);
		Robolectric.buildService(RemoteMsgService.class, msg).create().startCommand(0, 1);
	}

	/**
	 * Waits for at least the expected count, then sleeps 700 ms so that any surplus command lands
	 * before the exact-equality assert and fails it.
	 */
	void awaitCommands(String... expected) throws Exception {
		List<String> want = Arrays.asList(expected);
		waitFor(() -> roku.commands.size() >= want.size());
		Thread.sleep(700);
		assertEquals(want, roku.commands);
		roku.commands.clear();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * count must be at least 1, since get(count - 1) is the newest notification whose title is
	 * returned.
	 */
	String awaitNotification(int count) throws Exception {
		waitFor(() -> notifications().size() == count);
		return notifications().get(count - 1).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void keysGoToTheSelectedDeviceVolumeKeysVolStepTimes() throws Exception {
		selectRoku();
		prefs().edit().putString("VOL_STEP", "3").commit();
		// The unrecognised middle phrase adds nothing, and with VOL_STEP "3" the single volume
		// phrase becomes three VolumeUp presses.
		push(null, "going home", "not a command", "raising the volume");
		awaitCommands("keypress/Home", "keypress/VolumeUp", "keypress/VolumeUp", "keypress/VolumeUp");
	}

	@Test
	public void switchingSelectsADeviceElseAnInputElseNotifies() throws Exception {
		// A stale selection lets the asserts prove that the switch replaced both the name and the
		// IP.
		prefs().edit().putString("SEL_DEV_IP", "127.0.0.9").putString("SEL_DEV_NAME", "Old").commit();
		push("living room roku", "switching to");
		waitFor(() -> "Living Room Roku".equals(prefs().getString("SEL_DEV_NAME", null)));
		assertEquals("127.0.0.1", prefs().getString("SEL_DEV_IP", null));

		// "HDMI 2" names no device, so the switch falls back to an input keypress.
		push("HDMI 2", "changing to");
		awaitCommands("keypress/InputHDMI2");

		// Matches neither a device nor an input, so only the no_match_roku notification is
		// expected.
		push("Bedroom", "switching to");
		assertEquals(app.getString(R.string.no_match_roku), awaitNotification(1));
	}

	@Test
	public void launchingFindsAChannelByNameOrOtherNameElseGoesHome() throws Exception {
		selectRoku();
		// A second app whose name also contains "netflix"; expecting launch/12 shows that id 99 is
		// not picked. The finally removes it even if the wait fails.
		roku.apps.put("99", "Netflix Kids");
		try {
			push("netflix", "launching");
			awaitCommands("launch/12");
		} finally {
			roku.apps.remove("99");
		}

		ChannelStore store = new ChannelStore(app);
		store.open();
		store.addChannel("13", "Movies");
		store.close();
		// Waiting for the lowercase key means the task has finished before the push, so the lookup
		// by other name cannot race it.
		app.new FindOtherNamesTask().execute();
		waitFor(() -> app.channelNames.containsKey("movies"));
		push("movies", "starting");
		awaitCommands("launch/13");

		push("you", "launching");
		awaitCommands("launch/837");

		push("the news", "launching");
		// An unmatched channel sends Home and also posts no_match_channel.
		awaitCommands("keypress/Home");
		assertEquals(app.getString(R.string.no_match_channel), awaitNotification(1));
	}

	@Test
	public void withNoDeviceSelectedOnlyANotification() throws Exception {
		push(null, "going home", "going back");
		assertEquals(app.getString(R.string.no_roku_selected), awaitNotification(1));
		// Gives a late command time to show up before asserting that none was sent.
		Thread.sleep(300);
		assertTrue(roku.commands.isEmpty());
	}

	@Test
	public void aNotificationMessageShowsUnlessGhNoteIsOff() throws Exception {
		// A sender other than the command sender's, carrying notification title and body extras,
		// is shown as a plain notification.
		Intent msg = new Intent().putExtra("from", "elsewhere").putExtra("gcm.notification.title", "Hello").putExtra("gcm.notification.body", "World");
		Robolectric.buildService(RemoteMsgService.class, msg).create().startCommand(0, 1);
		assertEquals("Hello", awaitNotification(1));

		// With GH_NOTE off, the same message must add nothing, so the count stays 1.
		prefs().edit().putBoolean("GH_NOTE", false).commit();
		Robolectric.buildService(RemoteMsgService.class, msg).create().startCommand(0, 1);
		Thread.sleep(500);
		assertEquals(1, notifications().size());
	}
}
