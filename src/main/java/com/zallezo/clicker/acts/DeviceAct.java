/*
 * Manages the device list: shows the application's shared device list, lets the user add a device
 * by address, rename or delete saved ones, delete all, and rediscover. Edits go through a dialog
 * whose save button runs TestAndSaveDeviceTask, which queries the device's app-list endpoint and
 * stores the device only on HTTP 200. Each successful store change ends in RefreshDevicesTask,
 * which has a refresher rebuild app.devices and then notifies the adapter published in
 * app.deviceAdapter. That field is set in onCreate and cleared in onDestroy, so background
 * refreshes can tell whether a list is showing.
 */
package com.zallezo.clicker.acts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zallezo.clicker.App;
import com.zallezo.clicker.BillingHelper;
import com.zallezo.clicker.Device;
import com.zallezo.clicker.DeviceRefresher;
import com.zallezo.clicker.R;
import com.zallezo.clicker.db.DeviceStore;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class DeviceAct extends AppCompatActivity
{
	private App app;

	//listview to display devices
	private ListView deviceList;

	/**
	 * Used here only to show and dismiss progress dialogs and the edit dialog.
	 */
	private BillingHelper dialogHelper = new BillingHelper();

	/**
	 * The open add/edit dialog; TestAndSaveDeviceTask closes it after a successful save and
	 * onPause closes it when leaving the foreground.
	 */
	private AlertDialog dialog;

	/**
	 * A device with a UUID was discovered, so its address label and field are hidden and only the
	 * name can change; a device without one shows the address field. A null friendly name marks a
	 * new device and selects the add title.
	 */
	private void showDeviceDialog(final Device device)
	{
		LayoutInflater li = LayoutInflater.from(this);
		final View view = li.inflate(R.layout.dev_edit_lyt, null);
		
		final EditText edtName = (EditText)view.findViewById(R.id.edtDevName);
		final EditText edtAdrs = (EditText)view.findViewById(R.id.edtDevAdrs);
		
		view.findViewById(R.id.txtDevAdrs).setVisibility(device.getUuid() != null ? View.GONE : View.VISIBLE);
		edtAdrs.setVisibility(device.getUuid() == null ? View.VISIBLE : View.GONE);
		
		dialog = new AlertDialog.Builder(this)
			.setView(view)
			.setPositiveButton(R.string.save, null)
			.setNegativeButton(android.R.string.cancel, null)
			.setTitle(device.getFriendlyName() == null ? R.string.add_device : R.string.edit_device)
			.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
			@Override
			public void onShow(DialogInterface d) 
			{
				//populate device information
				edtName.setText(device.getFriendlyName());
				edtAdrs.setText(device.getIp());
				
				//when show dialog buttons are created, add click handler to save button here
				//rather than through setPositiveButton in order to prevent automatic dismissal of 
				//the dialog. The click handler (sometimes) need to be able to keep the dialog 
				//from closing when there is a failure.
			    Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			    
			    button.setOnClickListener(new View.OnClickListener()
			    {
					@Override
					public void onClick(View v)
					{
						//get name and address from user
				    	String friendlyName = edtName.getText().toString().trim();
				    	// For a discovered device the address field is hidden but still read; it
				    	// holds the IP set in onShow, so the blank check passes unless that IP is
				    	// empty.
				    	String location = edtAdrs.getText().toString().trim();
						
				    	//both name and address are required so check for blanks
				    	if (friendlyName.length() == 0) 
				    	{ 
				    		Toast.makeText(DeviceAct.this, R.string.enter_valid_name, Toast.LENGTH_LONG).show();
				    	}
				    	else if (location.length() == 0) 
				    	{
				    		Toast.makeText(DeviceAct.this, R.string.enter_valid_ipadrs, Toast.LENGTH_LONG).show();
				    	}
				    	else
				    	{
					    	// The Device is changed in place before the test; for an entry already
					    	// in app.devices the new name stays in memory even when the test fails
					    	// and nothing is stored.
					    	device.setFriendlyName(friendlyName);
					    	
					    	//if no UUID, that means it is a device manually entered by user so
					    	//use the IP as location. If there is a UUID, end point is in the 
					    	//data base already so no need to change.
					    	if (device.getUuid() == null)
					    		device.setLocation(location);
					    	
					    	//test and save it
					    	(new TestAndSaveDeviceTask()).execute(device);
				    	}
					}
			    });
			}
		});
    	
		dialog.show();
	}
	
	/**
	 * Runs the connection test and the store write off the main thread, with a progress dialog
	 * around them; on failure the edit dialog stays open so the entry can be corrected.
	 */
	private class TestAndSaveDeviceTask extends AsyncTask<Device, Void, Boolean>
	{
		private ProgressDialog progress;
		
		@Override
		protected Boolean doInBackground(Device... params)
		{
			boolean reachable = false;

			try
			{
				Device device = params[0];

				// The device counts as reachable only if this query answers with status 200; any
				// other status or an exception leaves it unsaved.
				String url = device.getUrl() + "query/apps";

				//setup an HTTP request with a connection timeout
				HttpGet httpget = new HttpGet(url);
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Connecting is limited to 3000 ms, after which execute throws and the catch below
				// reports the device unreachable.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);

				//send the request
				HttpResponse response = httpClient.execute(httpget);

				//check response code for success
				reachable = (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
				// closes the connection, with the response body left unread
				httpClient.getConnectionManager().shutdown();
				
				if (reachable)
				{
					DeviceStore dds = new DeviceStore(DeviceAct.this);  
					dds.open();
					
					//save device if it can be reached
					dds.save(device);
					
					dds.close();
				}
			}
			catch (Exception e)
			{
				Log.e("QUICK_REMOTE", "DeviceAct.TestAndSaveDeviceTask", e);
				// This also covers an exception from the store after a 200, so a device that
				// answered but failed to save is reported as unreachable.
				reachable = false;
			}

			return reachable;
		}

		@Override
		protected void onPreExecute()
		{
			progress = dialogHelper.showProgress(DeviceAct.this, null, getString(R.string.test_con));
		}

		@Override
		protected void onPostExecute(Boolean reachable)
		{
			// Only the progress dialog closes first; on failure the edit dialog stays up under the
			// toast so the user can retry.
			dialogHelper.dismiss(progress);
			
			//if reachable, continue
			if (reachable)
			{
				//dismiss the device dialog
				dialogHelper.dismiss(dialog);
				
				//refresh device list
				(new RefreshDevicesTask()).execute();
			}
			else
				Toast.makeText(DeviceAct.this, R.string.error_connect, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Rediscovery runs on a background thread and rewrites app.devices through the refresher;
	 * showing progress, notifying the adapter and the count toast happen on the main thread before
	 * and after.
	 */
	private class RefreshDevicesTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progress;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			//refresh device list
			DeviceRefresher refresher = new DeviceRefresher();
			
			refresher.refresh(app);
			
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			progress = dialogHelper.showProgress(DeviceAct.this, null, getString(R.string.refresh_rokus));
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			//update the view, unless the activity was destroyed meanwhile and dropped its adapter
			if (app.deviceAdapter != null)
				app.deviceAdapter.notifyDataSetChanged();
			
			dialogHelper.dismiss(progress);
			
			// The count is the size of app.devices after the refresh; with 3 entries the
			// resource's message is formatted with 3.
			Toast.makeText(DeviceAct.this, getResources().getString(R.string.roku_devices_toast, app.devices.size()), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Wipes every stored device and then rediscovers; a store failure is only logged, and the
	 * refresh still runs.
	 */
	private class DeleteAllDevicesTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				DeviceStore dds = new DeviceStore(DeviceAct.this);  
				dds.open();
				dds.deleteAll();
				dds.close();
			}
			catch (Exception e)
			{
				Log.e("QUICK_REMOTE", "DeviceAct.DeleteAllDevicesTask", e);
			}
			
			return null;
		}		
		
		@Override
		protected void onPostExecute(Void result)
		{
	        //refresh the list
			new RefreshDevicesTask().execute();
		}
	}
	
	/**
	 * Unlike delete-all, a store failure here skips the refresh and shows an error toast instead.
	 */
	private class DeleteDeviceTask extends AsyncTask<Device, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Device... params)
		{
			boolean success = true;
			
			try
			{
				DeviceStore dds = new DeviceStore(DeviceAct.this);  
				dds.open();
				dds.delete(params[0]);
				dds.close();
			}
			catch (Exception e)
			{
				success = false;
				Log.e("QUICK_REMOTE", "DeviceAct.DeleteDeviceTask", e);
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			//refresh the list
			if (success)
				new RefreshDevicesTask().execute();
			else
				Toast.makeText(DeviceAct.this, R.string.error_del_device, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Counts the network as available when Wi-Fi is connected, or whenever the MOBILE_HOTSPOT
	 * preference is true, which bypasses the Wi-Fi check. The null check covers getNetworkInfo
	 * returning no info for Wi-Fi.
	 */
	private boolean isNetworkAvailable() 
	{
	    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	    return ((networkInfo != null) && networkInfo.isConnected()) || PreferenceManager.getDefaultSharedPreferences(DeviceAct.this).getBoolean("MOBILE_HOTSPOT", false);
	}
	
	private void confirmDeleteAll()
	{
		new AlertDialog.Builder(DeviceAct.this)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			{
				@Override
			    public void onClick(DialogInterface dialog, int which)
			    {
					new DeleteAllDevicesTask().execute();
			    }
			})
			.setNegativeButton(R.string.no, null)
			.setTitle(R.string.delete_all_devices)
			.setMessage(R.string.you_sure)
			.show();
	}
	
	/**
	 * position indexes app.devices directly, so it must be valid for the current list; an
	 * out-of-range value throws.
	 */
	public void editDevice(int position)
	{
		showDeviceDialog(app.devices.get(position));
	}
	
	public void close(View v)
	{
		finish();
	}
	
	public void refreshDevices()
	{
		if (isNetworkAvailable())
			new RefreshDevicesTask().execute();
		else
			Toast.makeText(DeviceAct.this, R.string.no_access, Toast.LENGTH_SHORT).show();
	}
	
	public void addDevice()
	{
		showDeviceDialog(new Device());
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// The device list is the only view registered for a context menu here, so the position
		// refers to app.devices.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) 
	    {
			case R.id.mnuEditDev:
				
				showDeviceDialog(app.devices.get(info.position));
				
		        return true;
		        
			case R.id.mnuDeleteDev:
				
				new DeleteDeviceTask().execute(app.devices.get(info.position));
				
		        return true;
		        
			case R.id.mnuDeleteAllDev:
				
				confirmDeleteAll();
				
				return true;
				
	        default:
	            // Unknown items still return true, marking the selection as consumed.
	            return true;
	    }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        
        setContentView(R.layout.dev_act);
        
        //initialize the list of devices
        app.deviceAdapter = new DeviceListAdapter(this, R.layout.dev_list_itm, app.devices);

		deviceList = (ListView) findViewById(R.id.devList);
		// The status view shows while the adapter has no rows.
		deviceList.setEmptyView(findViewById(R.id.devStatus));
        deviceList.setAdapter(app.deviceAdapter);
        
        registerForContextMenu(deviceList);
	}
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {
        int id = v.getId();
        
        if (id == R.id.devList) 
        {
        	menu.setHeaderTitle(R.string.device);
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.ctx_dev_menu, menu);

	        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	        
	        Device d = app.devices.get(info.position);
	        
	        // For discovered devices the items at positions 1 and 2 of the inflated menu are
	        // hidden, so this depends on the item order in that menu resource; reordering it would
	        // hide other items.
	        if (d.getUuid() != null)
	        {
	        	menu.getItem(1).setVisible(false);
	        	menu.getItem(2).setVisible(false);
	        }
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.devices_menu, menu);
	    
	    return true;
	}
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	
    	// Clears the shared reference so later refreshes skip notifying an adapter bound to a
    	// destroyed activity.
    	app.deviceAdapter = null;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	        case R.id.menu_refresh_devices:
	            
	        	refreshDevices();
	        	
	            return true;
	            
	        case R.id.menu_add_manual:
	            
	        	addDevice();
	        	
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Closes the edit dialog when leaving the foreground; progress dialogs from running tasks
		// are closed by those tasks' onPostExecute.
		dialogHelper.dismiss(dialog);
	}
}
