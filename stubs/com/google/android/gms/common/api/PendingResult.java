// Stand-in for Google Play services (a host program this machine lacks): only the members the app calls.
// The result is already there, so the callback runs at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(this.result);
	}
}
