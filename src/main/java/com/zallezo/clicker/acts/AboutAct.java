/*
 * Shows the about screen: it picks a title by the application's subscription type, fills in the
 * installed version name, and makes the links text clickable. When a new intent arrives whose data
 * string is exactly the share URI, it opens a system chooser for sending a plain-text share
 * message; any other data is ignored.
 */
package com.zallezo.clicker.acts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zallezo.clicker.App;
import com.zallezo.clicker.R;

public class AboutAct extends Activity
{
	public void close(View v)
	{
		finish();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.about_dlg);
        
        App app = (App) getApplication();
        
        // Only the values 1 and 2 replace the title; any other value keeps the text the layout
        // supplies.
        if (app.subscriptionType == 1)
        	((TextView)findViewById(R.id.txtApp)).setText(R.string.fp_monthly_about_title);
        else if (app.subscriptionType == 2)
        	((TextView)findViewById(R.id.txtApp)).setText(R.string.fp_yearly_about_title);

		String sVersion;
		try 
		{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			sVersion = pi.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// Fallback for when the package manager cannot find this package, so the version line
			// still shows a value.
			sVersion = "1.0";
			Log.e("QUICK_REMOTE", "AboutAct.onCreate", e);
		}
        ((TextView)findViewById(R.id.txtVersion)).setText(getString(R.string.version, sVersion));
        
        //enable links in the about page
        TextView link = (TextView)findViewById(R.id.txtLinks);
        
        // Html.fromHtml turns the markup in the string resource into styled spans; without the
        // movement method set next, its links would show but not respond to taps.
        link.setText(Html.fromHtml(getString(R.string.links)));
        link.setMovementMethod(LinkMovementMethod.getInstance());
    }
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		
		final String URL_SHARE_APP = "com.zallezo.clicker://shareApp";
		
	    try 
	    {
	        final String intentUri = intent.getDataString();
	        
	        // Calling equals on the constant needs no null check, since getDataString returns null
	        // for an intent without data.
	        if (URL_SHARE_APP.equals(intentUri))
	        {
	        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        	shareIntent.setType("text/plain");
	        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_sub));
	        	shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));
	        	startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
	        }
	    }
	    catch (Exception e)
	    {
	    	Log.e("QUICK_REMOTE", "AboutAct.onNewIntent", e);
	    }
	}
}
