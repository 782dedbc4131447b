package com.zallezo.clicker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zallezo.clicker.acts.ChannelAct;
import com.zallezo.clicker.acts.DeviceAct;
import com.zallezo.clicker.acts.MainAct;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RemoteMsgService extends FirebaseMessagingService {

	private App app;

	/**
	 * "command" is a JSON array of phrases. Each is mapped through app.commands, and unknown
	 * phrases are skipped. Any exception, including from a sleep or a bad VOL_STEP, ends the
	 * remaining commands and is logged.
	 */
	private void handleRemoteMsg(Map<String, String> msg) {
		try {
			int volThrottle;
			// read out the array of commands
			String[] commands = new Gson().fromJson(msg.get("command"), String[].class);
			// found target
			String target = msg.get("target") == null ? "" : msg.get("target");
			// go through each command
			for(String c : commands) {
				// map
				c = this.app.commands.get(c);
				// map the command
				if(c != null) {
					// check we have a roku selected
					if(PreferenceManager.getDefaultSharedPreferences(this).getString("SEL_DEV_IP", null) == null) {
						// With no device selected, the user is notified and every remaining
						// command is dropped.
						String title = this.getString(R.string.no_roku_selected);
						String message = this.getString(R.string.select_roku_gh);
						showNotification(title, message, DeviceAct.class, true);
						// bail
						return;
					}
					// switch inputs?
					if("SWITCH".equals(c)) {
						boolean foundRoku = false;
						// no devices known yet: look them up
						if(this.app.devices.isEmpty()) {
							DeviceRefresher dr = new DeviceRefresher();
							dr.refresh(app);
						}
						// look through our devices
						for(Device d : this.app.devices) {
							// Friendly names are compared with the target in lowercase. A null
							// name becomes "", which matches an empty or missing target.
							String devName = d.getFriendlyName() == null ? "" : d.getFriendlyName().toLowerCase();
							if(devName.equals(target.toLowerCase())) {
								// switch to this one!
								PreferenceManager.getDefaultSharedPreferences(this)
									.edit()
									.putString("SEL_DEV_IP", d.getIp())
									.putString("SEL_DEV_NAME", d.getFriendlyName())
									.commit();
								// tell the world we found it	
								foundRoku = true;
								// get out of this loop, we found a match
								break;
							}
						}
						// did we find a roku?
						if(!foundRoku) {
							// do the old inputs switch, then
							String n = this.app.inputs.get(target.toLowerCase());
							// The target is neither a device nor a known input name, so the user
							// is asked to edit the device name.
							if(n == null) {
								String title = this.getString(R.string.no_match_roku);
								String message = this.getString(R.string.edit_roku_name, target);
								showNotification(title, message, DeviceAct.class, false);
							} else {
								// send to the device the input
								RemoteController rmtn = new RemoteController(this, false);
								rmtn.sendKey(n);
							}
						}
					// switch apps?
					} else if("LAUNCH".equals(c)) {
						// With no match the device is sent Home first, then the user is notified.
						String cd = this.findChannelName(target);
						// did we find the name?
						if(cd == null) {
							// no! go back to home and show an alert
							RemoteController rmtn = new RemoteController(this, false);
							rmtn.sendKey("Home");
							// tell the user
							String title = this.getString(R.string.no_match_channel);
							String message = this.getString(R.string.add_other_name, target);
							showNotification(title, message, ChannelAct.class, false);
						} else {
							// send to the device the input
							RemoteController rmtn = new RemoteController(this, false);
							rmtn.launch(cd);
						}
					} else {
						// check if this is a volume action and loop volThrottle times
						volThrottle = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("VOL_STEP", "5"));
						// Volume repeats the key VOL_STEP times, 100 ms apart. With "5" that is
						// five presses over about 500 ms before the 500 ms pause between commands.
						if("VolumeUp".equals(c) || "VolumeDown".equals(c)) {
							for(int i = 0; i < volThrottle; i++) {
								RemoteController rmtn = new RemoteController(this, false);
								rmtn.sendKey(c);
								TimeUnit.MILLISECONDS.sleep(100);
							}
						// send to the device the key
						} else {
							RemoteController rmtn = new RemoteController(this, false);
							rmtn.sendKey(c);
						}
					}
					// sleep just a tiny bit!
					TimeUnit.MILLISECONDS.sleep(500);
				}
			}
		} catch (Exception ex) {
			Log.e("QUICK_REMOTE", "RemoteMsgService.handleRemoteMsg", ex);
		}
	}

	/**
	 * Loads channels if none are held, waiting up to 4 × 500 ms = 2 s. An exact match in
	 * channelNames wins, then an exact device channel name. Otherwise the first device channel
	 * whose name contains the target is used. HashMap order decides which one that is, and an
	 * empty target matches any name.
	 */
	private String findChannelName(String appName) {
		String result = null;
		String target = appName == null ? "" : appName.toLowerCase();
		String devChannelId = null;
		try {
			// are we loaded and up to date?
			if(this.app.channels.isEmpty()) {
				// no! force the channels to load and wait a couple seconds for response
				this.app.loadChannelsFromDevice();
				// try 4 times (each time waiting 1/2 a second)
				for(int retry = 0; this.app.channels.isEmpty() && retry < 4; retry++) {
					TimeUnit.MILLISECONDS.sleep(500);
				}
			}
			// look it up in our loaded channels
			devChannelId = !this.app.channels.containsKey(target) ? null : this.app.channels.get(target).getId();
			// try the channel_names as well
			String picoChannelId = !this.app.channelNames.containsKey(target) ? null : this.app.channelNames.get(target);
			// did we find it in the native translate list?
			if(picoChannelId != null) {
				// yup!
				result = picoChannelId;
			} else {
				// else an exact device channel name
				result = devChannelId;
			}
		} catch (Exception ex) {
			Log.e("QUICK_REMOTE", "RemoteMsgService.findChannelName", ex);
			return devChannelId;
		}
		// did we find a final match?
		if(result != null) {
			return result;
		}
		try {
			// check all channels for contains
			for(String channelName : this.app.channels.keySet()) {
				if(channelName.contains(target)) {
					// found a match!
					return this.app.channels.get(channelName).getId();
				}
			}
		} catch (Exception ex) {
			Log.e("QUICK_REMOTE", "RemoteMsgService.findChannelName", ex);
		}
		return result;
	}

	@Override public void onMessageReceived(RemoteMessage remoteMessage) {
		this.app = (App)this.getApplication();
		// Data commands run only for this sender. A notification payload is shown whatever the
		// sender.
		if("YOUR_SENDER_ID".equals(remoteMessage.getFrom())) {
			// dictionary of message values
			Map<String, String> msg = remoteMessage.getData();
			// was there anything included in the payload?
			if(msg.size() > 0) {
				this.handleRemoteMsg(msg);
			}
		}
		// check if we should show a notification
		if(remoteMessage.getNotification() != null) {
			this.showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), MainAct.class, true);
		}
	}

	/**
	 * Does nothing unless GH_NOTE is true. alwaysShow is passed to the builder with the title,
	 * text, colour and sound.
	 */
	public void showNotification(String title, String message, Class cls, boolean alwaysShow) {
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GH_NOTE", false)) {
			// build response
			Intent intent = new Intent(this, cls);
			PendingIntent pend = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			Uri sUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.note_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setChannelId("QUICK_REMOTE")
				.setColor(this.getResources().getColor(R.color.orange2))
				.setAutoCancel(alwaysShow)
				.setSound(sUri)
				.setContentIntent(pend);
			// show it!
			NotificationManager mgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mgr.createNotificationChannel(new NotificationChannel("QUICK_REMOTE", this.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			// Each notification takes a new id, so a new one does not replace an earlier one.
			mgr.notify(this.app.notificationId++, builder.build());
		}
	}
}
