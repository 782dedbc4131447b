// Stand-in for Firebase Instance ID (a Google service this machine lacks): only the members the app calls.
// The push token is made here once a process, as no token server can be reached.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return this.token;
	}
}
