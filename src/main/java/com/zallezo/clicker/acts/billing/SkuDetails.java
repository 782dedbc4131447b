package com.zallezo.clicker.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A SKU's details as the billing service lists them. */
public class SkuDetails {

	private final String sku;

	public SkuDetails(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.sku = o.optString("productId");
	}

	public String getSku() {
		return this.sku;
	}
}
