/* Stand-in for Google Play in-app billing, which can't be had here: not the store. It keeps one store
 * account for every helper, in memory, that starts empty. Nothing answers its buy screen, so nothing
 * is paid until a result with purchase data comes back through handleActivityResult. */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

public class IabHelper {
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_USER_CANCELLED = -1005;

	// what the store's account holds: bought and not yet consumed
	static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

	Context mContext;
	boolean mDebugLog = false;
	String mDebugTag;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String gameId, String gameType) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		IabResult result;
		try {
			// This stub only looks for the store package and calls back at once. Google's helper
			// binds the billing service and answers when the connection comes up.
			mContext.getPackageManager().getPackageInfo("com.android.vending", 0);
			result = new IabResult(0, "Setup successful.");
		} catch (PackageManager.NameNotFoundException e) {
			result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
		}
		listener.onIabSetupFinished(result);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		logDebug("Querying owned items.");
		// Answers synchronously here, whereas Google's helper queries on a background thread.
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(sOwned));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Constructing buy intent for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// A plain intent to the store package. Google's helper instead starts a PendingIntent
		// obtained from the billing service.
		Intent buyIntent = new Intent().setPackage("com.android.vending");
		buyIntent.putExtra("sku", sku);
		buyIntent.putExtra("developerPayload", extraData);
		act.startActivityForResult(buyIntent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		logDebug("Purchase result: " + resultCode + ", response " + response);

		// A canceled result with null data gives -1005 here. Google's helper answers null data
		// with -1002 first, and it checks the signature, which this stub never does.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode == Activity.RESULT_OK && response == 0 && purchaseData != null && signature != null) {
			try {
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
				sOwned.put(purchase.getSku(), purchase);
				listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else {
			listener.onIabPurchaseFinished(new IabResult(response == 0 ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item."), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		logDebug("Consuming sku: " + purchase.getSku());
		sOwned.remove(purchase.getSku());
		listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
	}

	public void dispose() {
		logDebug("Disposing.");
		mPurchaseListener = null;
		mContext = null;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
