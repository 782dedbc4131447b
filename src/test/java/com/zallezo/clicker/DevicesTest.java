/*
 * Covers DeviceAct and the device count on MainAct against the local RokuDevice, which answers the
 * search as one device. Manual devices are written straight into DeviceStore, and MOBILE_HOTSPOT
 * or a shadowed wifi state lets a refresh run. Each refresh is awaited through its count toast,
 * and rows are read after forcing a layout.
 */
package com.zallezo.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zallezo.clicker.acts.DeviceAct;
import com.zallezo.clicker.acts.MainAct;
import com.zallezo.clicker.db.DeviceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DevicesTest extends Base {

	DeviceAct act;
	ListView list;

	void open() {
		act = Robolectric.buildActivity(DeviceAct.class).setup().get();
		list = (ListView) act.findViewById(R.id.devList);
	}

	void refresh(int count) throws Exception {
		// Clearing toasts first means the wait sees the toast from this refresh, not an earlier
		// one with the same count.
		ShadowToast.reset();
		shadowOf(act).clickMenuItem(R.id.menu_refresh_devices);
		waitForToast(str(R.string.roku_devices_toast, count));
	}

	View row(int i) {
		// A ListView builds row views only after measure and layout, so getChildAt would return
		// null without them.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list.getChildAt(i);
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void manual(String name, String ip) {
		DeviceStore store = new DeviceStore(app);
		store.open();
		// A device with no uuid is a manual one, so DeviceStore.save inserts it as a new row.
		store.save(new Device(null, ip, name));
		store.close();
	}

	MenuItem contextItem(int id, final int position) {
		// RoboMenuItem carries no menu info, so this item supplies the adapter position that the
		// handler reads.
		return new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void refreshNeedsWifiOrHotspot() {
		open();
		// Neither wifi nor MOBILE_HOTSPOT is set, so the refresh stops at the no_access toast and
		// the list stays empty.
		shadowOf(act).clickMenuItem(R.id.menu_refresh_devices);
		assertEquals(str(R.string.no_access), ShadowToast.getTextOfLatestToast());
		assertTrue(app.devices.isEmpty());
	}

	@Test
	public void refreshListsFoundAndManualDevicesSortedAndSelectShowsOnMain() throws Exception {
		manual("Attic", "http://127.0.0.1:8060/");
		prefs().edit().putBoolean("MOBILE_HOTSPOT", true).commit();
		open();
		// Count 2 is the found device plus the manual one; the manual row sorts first here and
		// shows the manually_added label in place of a serial.
		refresh(2);
		assertEquals("Attic", rowText(row(0), R.id.dName));
		assertEquals(str(R.string.manually_added), rowText(row(0), R.id.dSNum));
		View found = row(1);
		assertEquals("Living Room Roku", rowText(found, R.id.dName));
		assertEquals("Serial: YN00AB123456", rowText(found, R.id.dSNum));
		assertEquals("IP: 127.0.0.1", rowText(found, R.id.dAdrs));

		found.findViewById(R.id.dSel).performClick();
		assertEquals("127.0.0.1", prefs().getString("SEL_DEV_IP", null));
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		assertEquals(str(R.string.selected_roku, "Living Room Roku"), text(main, R.id.txtSelRoku));
	}

	@Test
	public void leavingWhileARefreshRunsStillEndsIt() throws Exception {
		prefs().edit().putBoolean("MOBILE_HOTSPOT", true).commit();
		ActivityController<DeviceAct> screen = Robolectric.buildActivity(DeviceAct.class).setup();
		shadowOf(screen.get()).clickMenuItem(R.id.menu_refresh_devices);
		// The screen is destroyed before the refresh ends; the toast still appearing shows that
		// the work completes anyway.
		screen.pause().stop().destroy();
		waitForToast(str(R.string.roku_devices_toast, 1));
	}

	@Test
	public void mainConnectivityChangeRefreshesDeviceCount() throws Exception {
		wifi(true);
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// With wifi connected, the connectivity broadcast starts a refresh and the first menu item
		// shows the count; after disconnecting, a second broadcast empties the list and the title
		// shows 0.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForToast(str(R.string.roku_devices_toast, 1));
		assertEquals(str(R.string.roku_devices_menu, 1), menu.getItem(0).getTitle());

		wifi(false);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> app.devices.isEmpty());
		assertEquals(str(R.string.roku_devices_menu, 0), menu.getItem(0).getTitle());
	}

	static AlertDialog addDialog(AlertDialog dialog, String name, String address) {
		// Idling first runs any posted dialog work before the fields are filled.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) dialog.findViewById(R.id.edtDevName)).setText(name);
		// A null address leaves the field untouched, for edits where that field is hidden.
		if (address != null) ((EditText) dialog.findViewById(R.id.edtDevAdrs)).setText(address);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void addManuallyChecksFieldsAndConnection() throws Exception {
		prefs().edit().putBoolean("MOBILE_HOTSPOT", true).commit();
		open();
		shadowOf(act).clickMenuItem(R.id.menu_add_manual);
		// A blank name and then an empty address are each rejected with their own toast.
		AlertDialog dialog = addDialog(ShadowAlertDialog.getLatestAlertDialog(), " ", "127.0.0.1");
		assertEquals(str(R.string.enter_valid_name), ShadowToast.getTextOfLatestToast());
		addDialog(dialog, "Den", "");
		assertEquals(str(R.string.enter_valid_ipadrs), ShadowToast.getTextOfLatestToast());
		// No Roku answers at this address, so the connection error shows and the dialog stays open
		// for another try.
		addDialog(dialog, "Den", "127.0.0.2");
		waitForToast(str(R.string.error_connect));
		assertTrue(dialog.isShowing());

		addDialog(dialog, "Den", "127.0.0.1");
		waitForToast(str(R.string.roku_devices_toast, 2));
		assertFalse(dialog.isShowing());
		assertEquals("Den", rowText(row(0), R.id.dName));
		assertEquals(str(R.string.manually_added), rowText(row(0), R.id.dSNum));
	}

	@Test
	public void editedNameOfFoundDeviceOutlastsRefresh() throws Exception {
		prefs().edit().putBoolean("MOBILE_HOTSPOT", true).commit();
		open();
		refresh(1);
		row(0).findViewById(R.id.lytTexts).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.edtDevAdrs).getVisibility());
		addDialog(dialog, "Den", null);
		waitFor(() -> !dialog.isShowing());
		// The edited name survives because DeviceRefresher keeps the stored name for a found uuid
		// that is already in the store.
		refresh(1);
		assertEquals("Den", rowText(row(0), R.id.dName));
		assertEquals("Serial: YN00AB123456", rowText(row(0), R.id.dSNum));
	}

	@Test
	public void deleteOneThenAllAfterConfirmFoundDevicesOnlyEdit() throws Exception {
		manual("Attic", "http://127.0.0.1:8060/");
		manual("Basement", "http://127.0.0.3:8060/");
		prefs().edit().putBoolean("MOBILE_HOTSPOT", true).commit();
		open();
		refresh(3);

		ContextMenu menu = new ContextMenuBuilder(act);
		// Position 2 is the found device after the two manual ones; for it only the first context
		// item is visible.
		act.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 2, 2));
		assertTrue(menu.getItem(0).isVisible());
		assertFalse(menu.getItem(1).isVisible());
		assertFalse(menu.getItem(2).isVisible());

		ShadowToast.reset();
		act.onContextItemSelected(contextItem(R.id.mnuDeleteDev, 0));
		waitForToast(str(R.string.roku_devices_toast, 2));
		assertEquals("Basement", app.devices.get(0).getFriendlyName());

		act.onContextItemSelected(contextItem(R.id.mnuDeleteAllDev, 0));
		ShadowToast.reset();
		// Delete all needs the confirm dialog; the next refresh finds only the Roku again, count
		// 1.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast(str(R.string.roku_devices_toast, 1));
		assertEquals("Living Room Roku", app.devices.get(0).getFriendlyName());
	}
}
