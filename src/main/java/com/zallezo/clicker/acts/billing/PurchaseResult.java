package com.zallezo.clicker.acts.billing;

/** The outcome of a billing call: 0 is success, other codes are the service's or the app's own. */
public class PurchaseResult {

	private final int response;
	private final String message;

	public PurchaseResult(int response, String message) {
		this.response = response;
		this.message = message == null ? "response " + response : message;
	}

	public boolean isSuccess() {
		return this.response == 0;
	}

	public String toString() {
		return this.message;
	}
}
