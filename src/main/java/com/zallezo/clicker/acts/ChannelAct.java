/*
 * Lists the selected device's channels in a recycler view and lets the user refresh them or edit
 * alternate names. A refresh clears the application's channel map, shows a progress dialog and
 * asks a fetcher for the device's channel XML; the result comes back through parseChannels, which
 * starts LoadChannelsTask. That task reads alternate names off the main thread, rebuilds the
 * application's alternate-name list and lowercase name-to-id map, re-sorts the shown list and
 * closes the progress dialog. The same task runs when the name editor returns.
 */
package com.zallezo.clicker.acts;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zallezo.clicker.App;
import com.zallezo.clicker.BillingHelper;
import com.zallezo.clicker.Channel;
import com.zallezo.clicker.R;
import com.zallezo.clicker.db.ChannelStore;
import com.zallezo.clicker.net.ChannelFetcher;
import com.zallezo.clicker.net.ChannelFetcher.ChannelListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelAct extends AppCompatActivity implements ChannelListener 
{
	private App app;

	//recycler view to display channels
	private RecyclerView recyclerView;

	private BillingHelper dialogHelper = new BillingHelper();

	private AlertDialog dialog;

	private View statusView;

	/**
	 * The adapter is built over this same list object, so updateViews refills it in place;
	 * assigning a new list would leave the adapter showing stale rows.
	 */
	private List<Channel> channels = new ArrayList<Channel>();

	private ChannelListAdapter adapter;
	
	/**
	 * Copies the channel map's values into the shared list, sorts them by Channel's natural order,
	 * and shows exactly one of the list and the status view. Callers notify the adapter
	 * afterwards.
	 */
	private void updateViews()
	{
		channels.clear();
		channels.addAll(app.channels.values());
		Collections.sort(channels);		

		recyclerView.setVisibility(channels.isEmpty() ? View.GONE : View.VISIBLE);
		statusView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void editOtherName(Channel channel)
	{
		Intent intent = new Intent(this, OtherNameAct.class);
		intent.putExtra("appId", channel.getId());
		intent.putExtra("appName", channel.getName());
		// Request code 701 is matched in onActivityResult, which reloads alternate names for any
		// result code, so cancelling the editor also reloads.
		startActivityForResult(intent, 701);
	}
	
	public class LoadChannelsTask extends AsyncTask<Void, Void, List<Channel>>
	{
		@Override
		protected List<Channel> doInBackground(Void... params)
		{
			List<Channel> others = new ArrayList<Channel>();
			
			try
			{
				ChannelStore store = new ChannelStore(ChannelAct.this);  
				store.open();
				
				// If opening or reading the store throws, the empty list made above is returned,
				// so onPostExecute clears the alternate names instead of keeping old ones.
				others = store.getOtherNames();
				store.close();
			}
			catch (Exception e)
			{
				Log.e("QUICK_REMOTE", "ChannelAct.LoadChannelsTask", e);
			}
			
			return others;
		}
		
		@Override
		protected void onPostExecute(List<Channel> others)
		{
			app.otherChannels.clear();
			app.otherChannels.addAll(others);
			
			app.channelNames.clear();
			
			// Names are keyed in lowercase, so lookups must lowercase too; if two entries share a
			// name ignoring case, the later one in the list wins.
			for (Channel oa : app.otherChannels)
				app.channelNames.put(oa.getName().toLowerCase(), oa.getId());
			
			updateViews();
			
			adapter.notifyDataSetChanged();
			
			dialogHelper.dismiss(dialog);
		}
	}
	
	@Override
	public void parseChannels(String xml)
	{
		app.parseChannels(xml);
		
		//refresh channel list
		new LoadChannelsTask().execute();
	}
	
	/**
	 * Collects every alternate name whose channel id equals the given id, in list order; an id
	 * with no entries yields an empty list, and a null id throws.
	 */
	public List<String> channelNamesFor(String id)
	{
		List<String> names = new ArrayList<String>();
		
		for (Channel oa : app.otherChannels)
		{
			if (id.equals(oa.getId()))
				names.add(oa.getName());
		}
		
		return names;
	}
	
	public void refreshChannels()
	{
		// Without a device stored under this key no fetch starts and the channel map is left as it
		// was.
		String selDevIp = PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_IP", null);
		
		if (selDevIp == null)
		{
			Toast.makeText(ChannelAct.this, getString(R.string.select_roku), Toast.LENGTH_SHORT).show();
		}
		else
		{
			//clear out the previous channel list
			app.channels.clear();
	
			dialog = dialogHelper.showProgress(ChannelAct.this, null, getString(R.string.refresh_channels));
			
			//refresh the channels on the selected device
			ChannelFetcher fetcher = new ChannelFetcher();
			// Results come back through parseChannels, which parses the channels and then
			// reloads the alternate names.
			fetcher.fetchChannels(this, selDevIp);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 701)
		{
			//load the other names from database
			new LoadChannelsTask().execute();
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        app = (App) getApplication();

        setContentView(R.layout.ch_act);

		recyclerView = (RecyclerView)findViewById(R.id.rcyChs);
		statusView = findViewById(R.id.chStatus);
		
		updateViews();
        
        adapter = new ChannelListAdapter(this, channels);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.channels_menu, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId()) 
	    {
	        case R.id.menu_refresh_channels:
	            
	        	refreshChannels();
	        	
	            return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
    	
    	adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Closes a refresh progress dialog when the activity leaves the foreground; a fetch result
		// arriving later still runs LoadChannelsTask.
		dialogHelper.dismiss(dialog);
	}
}
