// Stand-in for Google Play services (a host program this machine lacks): only the members the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

	public static class Builder {

		// the server client id that the id token is for
		public Builder a(String serverClientId) {
			return this;
		}

		// ask for the email
		public Builder a() {
			return this;
		}

		// ask for the user id
		public Builder b() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
