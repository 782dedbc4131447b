// Stand-in for Firebase Cloud Messaging (a Google service this machine lacks): only the members the app calls.
// A delivered Intent becomes a RemoteMessage, handled off the main thread as FCM does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class FirebaseMessagingService extends Service {

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
		this.worker.execute(new Runnable() {
			public void run() {
				onMessageReceived(new RemoteMessage(extras));
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
