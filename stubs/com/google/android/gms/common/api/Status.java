// Stand-in for Google Play services (a host program this machine lacks): only the members the app calls.
package com.google.android.gms.common.api;

public class Status implements Result {

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return this.statusCode == 0;
	}
}
