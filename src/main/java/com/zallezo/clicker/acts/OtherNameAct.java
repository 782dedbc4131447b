/*
 * Edits up to five alternative names for one channel, identified by the appId and appName intent
 * extras. onCreate fills the fields edtOther0 to edtOther4 from the matching entries in App's
 * otherChannels. Saving collects the non-blank fields, shows a progress dialog, and replaces that
 * channel's stored names in a background task, finishing with RESULT_OK when the write succeeds.
 */
package com.zallezo.clicker.acts;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zallezo.clicker.App;
import com.zallezo.clicker.BillingHelper;
import com.zallezo.clicker.Channel;
import com.zallezo.clicker.R;
import com.zallezo.clicker.db.ChannelStore;

import java.util.ArrayList;
import java.util.List;

public class OtherNameAct extends AppCompatActivity {

	private App app;

	private BillingHelper dialogHelper = new BillingHelper();
	private AlertDialog progressDialog;

	private String appId = "0";
	private String appName = "Channel";
	private List<String> otherNames = new ArrayList<String>();

	/**
	 * Keeps every channel whose id equals appId, in list order; onCreate shows only the first
	 * five.
	 */
	public List<String> getOtherNames(String appId) {
		List<String> res = new ArrayList<String>();
		for (Channel c : app.otherChannels) {
			if (appId.equals(c.getId())) {
				res.add(c.getName());
			}
		}
		return res;
	}

	/**
	 * Fields are found by building their resource names. Blank or whitespace-only entries are
	 * dropped, while the others are stored untrimmed, so " News " keeps its spaces. The list is
	 * cleared first so that no earlier names carry over.
	 */
	public void saveOtherNames() {
		otherNames.clear();
		for (int i = 0; i < 5; i++) {
			EditText name = (EditText) findViewById(getResources().getIdentifier("edtOther" + i, "id", getPackageName()));
			String str = name.getText().toString();
			if (!str.trim().isEmpty()) {
				otherNames.add(str);
			}
		}
		progressDialog = dialogHelper.showProgress(this, null, getString(R.string.saving_others));
		new SaveOtherNamesTask().execute();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (App) getApplication();
		setContentView(R.layout.oth_act);

		// The launching intent must carry extras holding both keys.
		appId = getIntent().getExtras().getString("appId");
		appName = getIntent().getExtras().getString("appName");
		setTitle(getString(R.string.other_names_title, appName));
		((TextView) findViewById(R.id.txtAddUpto)).setText(getString(R.string.add_upto, appName));

		otherNames = getOtherNames(appId);
		for (int i = 0; i < 5 && i < otherNames.size(); i++) {
			EditText name = (EditText) findViewById(getResources().getIdentifier("edtOther" + i, "id", getPackageName()));
			name.setText(otherNames.get(i));
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.other_names_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		switch (item.getItemId()) {
		case R.id.menu_save_names:
			saveOtherNames();
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}

	protected void onPause() {
		super.onPause();
		// Closing the dialog on pause keeps it from outliving the visible activity.
		dialogHelper.dismiss(progressDialog);
	}

	private class SaveOtherNamesTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// The channel's old names are cleared before the new ones are added, so saving an
			// empty list removes them all. Any exception turns the result to false, and the store
			// is closed in every case.
			boolean result = true;
			ChannelStore ds = new ChannelStore(OtherNameAct.this);
			try {
				ds.open();
				ds.clearChannels(appId);
				for (String name : otherNames) {
					ds.addChannel(appId, name);
				}
			} catch (Exception e) {
				result = false;
				Log.e("QUICK_REMOTE", "OtherNameAct.SaveOtherNamesTask", e);
			} finally {
				ds.close();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the activity closes with RESULT_OK; on failure it stays open with the
			// entered names, so the user can try again.
			dialogHelper.dismiss(progressDialog);
			if (result) {
				setResult(RESULT_OK, new Intent());
				finish();
			} else {
				Toast.makeText(OtherNameAct.this, R.string.error_other_names, Toast.LENGTH_SHORT).show();
			}
		}

	}

}
