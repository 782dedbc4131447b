// Stand-in for Google Play services (a host program this machine lacks): only the members the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

	private final GoogleSignInAccount account;

	public GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return this.account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return this.account;
	}
}
