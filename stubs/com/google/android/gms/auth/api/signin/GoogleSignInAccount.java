// Stand-in for Google Play services (a host program this machine lacks): only the members the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

	private final String id;
	private final String idToken;
	private final String email;

	public GoogleSignInAccount(String id, String idToken, String email) {
		this.id = id;
		this.idToken = idToken;
		this.email = email;
	}

	public String getId() {
		return this.id;
	}

	public String getIdToken() {
		return this.idToken;
	}

	public String getEmail() {
		return this.email;
	}
}
