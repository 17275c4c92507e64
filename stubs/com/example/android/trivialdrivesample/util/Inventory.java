/* Stand-in for Google Play in-app billing: the purchases an account owns, by sku. */
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> mPurchaseMap;

	Inventory(Map<String, Purchase> purchases) {
		mPurchaseMap = new LinkedHashMap<String, Purchase>(purchases);
	}

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> result = new ArrayList<String>();
		for (Purchase p : mPurchaseMap.values()) {
			if (p.mItemType.equals(itemType)) result.add(p.getSku());
		}
		return result;
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
