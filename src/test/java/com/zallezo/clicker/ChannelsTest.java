/*
 * Covers channel loading and other names. It seeds other_names through ChannelStore, selects the
 * local Roku, runs ChannelAct or App.onCreate, and reads the RecyclerView rows after forcing a
 * layout. OtherNameAct is started by hand from the intent that ChannelAct launched, and its result
 * is fed back with receiveResult.
 */
package com.zallezo.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zallezo.clicker.acts.ChannelAct;
import com.zallezo.clicker.acts.OtherNameAct;
import com.zallezo.clicker.db.ChannelStore;
import com.zallezo.clicker.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ChannelsTest extends Base {

	void otherName(String appId, String name) {
		ChannelStore store = new ChannelStore(app);
		store.open();
		store.addChannel(appId, name);
		store.close();
	}

	RecyclerView laidOut(ChannelAct act) {
		RecyclerView list = (RecyclerView) act.findViewById(R.id.rcyChs);
		// A RecyclerView creates child views only after measure and layout, so without these the
		// row helpers would see no children.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 3000);
		return list;
	}

	List<String> rows(ChannelAct act, int id) {
		RecyclerView list = laidOut(act);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	ChannelAct refreshed() throws Exception {
		selectRoku();
		ChannelAct act = Robolectric.buildActivity(ChannelAct.class).setup().get();
		shadowOf(act).clickMenuItem(R.id.menu_refresh_channels);
		// The refresh ends asynchronously; the list turning visible marks that the channels
		// arrived.
		waitFor(() -> act.findViewById(R.id.rcyChs).getVisibility() == View.VISIBLE);
		return act;
	}

	@Test
	public void appStartLoadsDeviceChannelsAndStoredOtherNames() throws Exception {
		otherName("12", "Flicks");
		selectRoku();
		app.onCreate();
		// The RokuDevice lists 4 channels; both maps are keyed by the lowercased name, e.g. "prime
		// video", and channelNames maps an other name to its app id.
		waitFor(() -> app.channels.size() == 4 && app.channelNames.size() == 1);
		assertEquals("12", app.channels.get("netflix").getId());
		assertEquals("Prime Video", app.channels.get("prime video").getName());
		assertEquals("12", app.channelNames.get("flicks"));
	}

	@Test
	public void refreshListsChannelsSortedWithOtherNamesNeedsADevice() throws Exception {
		ChannelAct act = Robolectric.buildActivity(ChannelAct.class).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.chStatus).getVisibility());
		shadowOf(act).clickMenuItem(R.id.menu_refresh_channels);
		// With no device selected, the refresh only shows the select_roku toast.
		assertEquals(str(R.string.select_roku), ShadowToast.getTextOfLatestToast());

		otherName("12", "Flicks");
		otherName("12", "Red");
		act = refreshed();
		assertEquals(View.GONE, act.findViewById(R.id.chStatus).getVisibility());
		// Rows are sorted by name; Hulu has no other names and shows the placeholder, while
		// Netflix, app id 12, shows both names joined with a comma in the order they were added.
		assertEquals("[Hulu, Netflix, Prime Video, YouTube]", rows(act, R.id.txtAppName).toString());
		assertEquals(str(R.string.no_other_names), rows(act, R.id.txtOtherNames).get(0));
		assertEquals("Flicks, Red", rows(act, R.id.txtOtherNames).get(1));
	}

	OtherNameAct openOtherNames(ChannelAct act, int row) {
		laidOut(act).getChildAt(row).performClick();
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		// 701 is the request code ChannelAct must use to start OtherNameAct.
		assertEquals(701, started.requestCode);
		return Robolectric.buildActivity(OtherNameAct.class, started.intent).setup().get();
	}

	void setName(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	@Test
	public void savedOtherNamesReplaceTheOldOnesAndShowInTheList() throws Exception {
		otherName("12", "Flicks");
		ChannelAct act = refreshed();
		OtherNameAct other = openOtherNames(act, 1);
		assertEquals(str(R.string.other_names_title, "Netflix"), other.getTitle());
		assertEquals("Flicks", text(other, R.id.edtOther0));
		// A blank field is dropped and the others are saved in field order, replacing the old
		// names, so the row later reads "Red, Films".
		setName(other, R.id.edtOther0, " ");
		setName(other, R.id.edtOther1, "Red");
		setName(other, R.id.edtOther4, "Films");
		shadowOf(other).clickMenuItem(R.id.menu_save_names);
		waitFor(() -> other.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());

		// The result is fed back by hand; the row and channelNames then show the new names and no
		// longer contain "flicks".
		shadowOf(act).receiveResult(new Intent(act, OtherNameAct.class), Activity.RESULT_OK, new Intent());
		waitFor(() -> app.channelNames.containsKey("films"));
		assertEquals("Red, Films", rows(act, R.id.txtOtherNames).get(1));
		assertFalse(app.channelNames.containsKey("flicks"));
	}

	@Test
	public void aFailedSaveKeepsTheScreen() throws Exception {
		ChannelAct act = refreshed();
		OtherNameAct other = openOtherNames(act, 0);
		// Dropping the table makes the insert during save fail, which must show the error toast
		// and leave OtherNameAct open.
		new DbHelper(app).getWritableDatabase().execSQL("DROP TABLE other_names");
		setName(other, R.id.edtOther0, "Tv");
		shadowOf(other).clickMenuItem(R.id.menu_save_names);
		waitForToast(str(R.string.error_other_names));
		assertFalse(other.isFinishing());
	}
}
