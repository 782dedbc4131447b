/*
 * Keeps at most one purchase and one details entry per SKU; adding another with the same SKU
 * replaces the earlier entry.
 */
package com.zallezo.clicker.acts.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Owned purchases and SKU details, keyed by SKU. */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	public void addPurchase(Purchase p) {
		this.purchases.put(p.getSku(), p);
	}

	public Purchase getPurchase(String sku) {
		return this.purchases.get(sku);
	}

	/**
	 * Compares item types exactly, so a null itemType argument throws; the SKUs come in HashMap
	 * iteration order, which is unspecified.
	 */
	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : this.purchases.values()) {
			if (itemType.equals(p.getItemType())) result.add(p.getSku());
		}
		return result;
	}

	public void addSkuDetails(SkuDetails d) {
		this.details.put(d.getSku(), d);
	}
}
