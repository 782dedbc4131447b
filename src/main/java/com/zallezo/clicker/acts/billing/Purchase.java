/*
 * Parses the purchase JSON once in the constructor into final fields read by getters; the
 * signature argument is not kept.
 */
package com.zallezo.clicker.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, read from the billing service's purchase JSON. */
public class Purchase {

	private final String itemType;
	private final String sku;
	private final String packageName;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String itemType, String json, String signature) throws JSONException {
		// Malformed JSON throws JSONException, but missing keys do not: the string fields become
		// empty strings and purchaseState becomes 0.
		JSONObject o = new JSONObject(json);
		this.itemType = itemType;
		this.sku = o.optString("productId");
		this.packageName = o.optString("packageName");
		this.purchaseState = o.optInt("purchaseState");
		this.developerPayload = o.optString("developerPayload");
	}

	public String getItemType() {
		return this.itemType;
	}

	public String getSku() {
		return this.sku;
	}

	public String getDeveloperPayload() {
		return this.developerPayload;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public int getPurchaseState() {
		return this.purchaseState;
	}
}
