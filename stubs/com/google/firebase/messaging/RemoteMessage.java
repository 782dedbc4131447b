// Stand-in for Firebase Cloud Messaging (a Google service this machine lacks): only the members the app calls.
// Read from the delivered extras: "from", the notification's gcm.notification.title and
// gcm.notification.body, and every other string as data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Bundle extras;

	public RemoteMessage(Bundle extras) {
		this.extras = extras;
	}

	public String getFrom() {
		return this.extras.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : this.extras.keySet()) {
			if (!key.equals("from") && !key.startsWith("gcm.") && this.extras.get(key) instanceof String) {
				data.put(key, this.extras.getString(key));
			}
		}
		return data;
	}

	public Notification getNotification() {
		String title = this.extras.getString("gcm.notification.title");
		String body = this.extras.getString("gcm.notification.body");
		return title == null && body == null ? null : new Notification(title, body);
	}

	public static class Notification {

		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return this.title;
		}

		public String getBody() {
			return this.body;
		}
	}
}
