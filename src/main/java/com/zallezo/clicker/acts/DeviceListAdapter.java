/*
 * Fills a ListView with Device rows showing name, serial and address, plus a radio button tied to
 * the device selection stored in default shared preferences. Picking a radio button saves that
 * device's IP and friendly name under SEL_DEV_IP and SEL_DEV_NAME, then redraws the list so each
 * row checks its button against the stored IP. Tapping a row's text area calls the activity's
 * editDevice with that row's position. The same area is also registered for the activity's context
 * menu. The constructor casts the context to DeviceAct, so only that activity can host this
 * adapter.
 */
package com.zallezo.clicker.acts;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zallezo.clicker.R;
import com.zallezo.clicker.Device;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<Device> {

	private final DeviceAct activity;
	private final int layoutRes;
	private final List<Device> devices;
	private final LayoutInflater inflater;

	public DeviceListAdapter(Context context, int resource, List<Device> objects) {
		super(context, resource, objects);

		activity = (DeviceAct) context;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutRes = resource;
		devices = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A non-null convertView is a recycled row: only its contents are updated
		DeviceHolder holder;

		if (convertView == null) {

			// Child views are looked up only once, when the row is inflated, and kept in a holder
			// stored as the row's tag.
			convertView = inflater.inflate(layoutRes, null);

			holder = new DeviceHolder();
			holder.selectButton = (RadioButton) convertView.findViewById(R.id.dSel);
			holder.textsLayout = convertView.findViewById(R.id.lytTexts);
			holder.nameView = (TextView) convertView.findViewById(R.id.dName);
			holder.serialView = (TextView) convertView.findViewById(R.id.dSNum);
			holder.addressView = (TextView) convertView.findViewById(R.id.dAdrs);

			holder.selectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The device comes from the button's tag, which is reset on each bind, so a
					// recycled row saves the device it currently shows.
					Device checkedDev = (Device) view.getTag();
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putString("SEL_DEV_IP", checkedDev.getIp())
							.putString("SEL_DEV_NAME", checkedDev.getFriendlyName()).commit();
					// Redrawing every row unchecks the button that was selected before, because
					// checked state is rebuilt from the stored IP and not kept in the views.
					notifyDataSetChanged();
				}
			});

			// Registration happens once per inflated row, not on each bind, since the view itself
			// is reused.
			activity.registerForContextMenu(holder.textsLayout);
			convertView.setTag(holder);

		} else {
			holder = (DeviceHolder) convertView.getTag();
		}

		holder.selectButton.setTag(devices.get(position));

		// A device with no IP is never shown as checked.
		holder.selectButton.setChecked(devices.get(position).getIp() != null && devices.get(position).getIp().equals(
				PreferenceManager.getDefaultSharedPreferences(activity).getString("SEL_DEV_IP", "")));

		// A dash stands in for a missing friendly name.
		holder.nameView.setText(devices.get(position).getFriendlyName() == null ? "-" : devices
				.get(position).getFriendlyName());

		// A null uuid shows the manually_added label. Otherwise the uuid is shown after the
		// serial_no label.
		holder.serialView.setText(devices.get(position).getUuid() == null ? activity.getString(R.string.manually_added) : activity
				.getString(R.string.serial_no)
				+ devices
				.get(position).getUuid());

		holder.addressView.setText(devices.get(position).getIp() == null ? activity
				.getString(R.string.ip_not_found) : activity
				.getString(R.string.ip_adrs)
				+ devices.get(position).getIp());

		// Re-set on every bind because position is captured per call. A listener set only at
		// inflation would keep the old row's position.
		holder.textsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.editDevice(position);
			}
		});

		return convertView;

	}

	static class DeviceHolder {
		RadioButton selectButton;
		View textsLayout;
		TextView nameView;
		TextView serialView;
		TextView addressView;
	}
}
