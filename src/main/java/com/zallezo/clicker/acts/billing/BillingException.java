/*
 * Checked exception carrying a non-null PurchaseResult whose text becomes the exception message.
 */
package com.zallezo.clicker.acts.billing;

public class BillingException extends Exception {

	private final PurchaseResult result;

	public BillingException(PurchaseResult result) {
		super(result.toString());
		this.result = result;
	}

	public PurchaseResult getResult() {
		return this.result;
	}
}
