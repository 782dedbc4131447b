// Stand-in for Google Play services (a host program this machine lacks): only the members the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

	public static class Builder {

		public Builder requestIdToken(String serverClientId) {
			return this;
		}

		public Builder requestEmail() {
			return this;
		}

		public Builder requestId() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions();
		}
	}
}
