/*
 * Bridges a Unity game to Google Play in-app billing through IabHelper, and also opens store
 * pages. InAppInit_U builds the shared mHelper and starts setup. On success it queries the
 * inventory and consumes every owned in-app item. InAppBuyItem_U starts a purchase, whose result
 * comes back through onActivityResult to the helper, then to the purchase listener, which consumes
 * the item. The consume listener reports each outcome to the Unity object GoogleIABManager as
 * JSON. InAppInit_U must run before any purchase or RC_REQUEST result, because those paths use
 * mHelper without a null check.
 */
package com.drarivo.fishinghook;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MobirixCall extends UnityPlayerActivity {
	public static final String GAMEID = "1213";
	
	public final String FREE_GAME = "0";
	public final String CHARGE_GAME = "1";
	
	private String LOG_TAG = "IAB";
	/**
	 * Created in InAppInit_U, shared by the purchase, consume and activity-result paths, then
	 * disposed and cleared in onDestroy.
	 */
	private IabHelper mHelper;

	/**
	 * Passed to launchPurchaseFlow; onActivityResult drops any result whose request code differs,
	 * so both uses must keep the same value.
	 */
	static final int RC_REQUEST = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Any failure to start the market search, such as no activity handling the market scheme, is
	 * printed and swallowed, so Unity gets no error.
	 */
	public void shopSearchGoogle() {
		try {
			 Uri uri = Uri.parse("market://search?q=pub:examplestudio");
			 Intent it = new Intent(Intent.ACTION_VIEW, uri);
			 startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every branch opens the same developer page URL. If the store package is found, its launch
	 * intent (or a new Intent when there is none) is turned into a browsable VIEW intent. If it is
	 * missing, NameNotFoundException falls back to a plain VIEW intent.
	 */
	public void shopDeveloperSiteGoogle(UnityPlayerActivity activity) {
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(
					"com.android.vending", 0);
			if (info.packageName.equals("com.android.vending")) {
				Intent it = activity.getPackageManager().getLaunchIntentForPackage(
						"com.android.vending");
				if (it == null) it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				it.addCategory(Intent.CATEGORY_BROWSABLE);
				Uri uri = Uri.parse("http://play.google.com/store/apps/dev?id="
						+ "YOUR_DEVELOPER_ID");
				it.setData(uri);
				startActivity(it);
			} else {
				Uri uri = Uri.parse("http://play.google.com/store/apps/dev?id="
						+ "YOUR_DEVELOPER_ID");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Uri uri = Uri.parse("http://play.google.com/store/apps/dev?id="
					+ "YOUR_DEVELOPER_ID");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}
	
	/**
	 * bDebug only switches on helper logging. The init result reaches Unity as the string "true"
	 * or "false".
	 */
	public void InAppInit_U(String strPublicKey, boolean bDebug) {
		
		Log.d(LOG_TAG, "Creating IAB helper." + bDebug);
		
		mHelper = new IabHelper(this, GAMEID, FREE_GAME);
		
		// enable debug logging (for a production application, you should set this to false).
        if ( bDebug ) {
        	mHelper.enableDebugLogging(true, LOG_TAG);
        }
        
        // Setup finishes asynchronously. Unity is told the outcome in every case, and the
        // inventory query starts only after a successful setup.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                boolean bInit = result.isSuccess();
                Log.d(LOG_TAG, "IAB Init " + bInit + result.getMessage());
                if (bInit) 
                {
                	// IAB is fully set up. Now, let's get an inventory of stuff we own.
                	Log.d(LOG_TAG, "Querying inventory.");
                	mHelper.queryInventoryAsync(mGotInventoryListener);
                }
                UnityPlayer.UnitySendMessage( "GoogleIABManager", "InAppInitResult_J", String.valueOf(bInit));
            }
        });
	}
	
	/**
	 * Posted to the UI thread because launchPurchaseFlow starts an activity, and this method may
	 * be called from another thread.
	 */
	public void InAppBuyItem_U(final String strItemId) {
		
		runOnUiThread (new Runnable() {
			public void run() {
				String payload = "";
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, strItemId, RC_REQUEST,
						mPurchaseFinishedListener, payload);
				Log.d(LOG_TAG, "InAppBuyItem_U " + strItemId);
			}
		});
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On failure Unity gets a consume result holding only the response code. On success each
        // owned item triggers its own consume callback, so owning zero items sends nothing to
        // Unity.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	if (result.isFailure()) {
                // handle error here
            	Log.d(LOG_TAG, "Failed to query inventory: " + result);
            	SendConsumeResult(null, result);
            } else {
            	// consume every owned in-app item
            	List <String> inappList = inventory.getAllOwnedSkus("inapp");
            	for (String inappSku : inappList)
            	{
            		Purchase purchase = inventory.getPurchase(inappSku);
            		Log.d(LOG_TAG, "Consumeing ... " + inappSku);
            		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            	}
                Log.d(LOG_TAG, "Query inventory was successful.");
            }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A non-null purchase is consumed even when verification fails, which is only logged. A
        // successful buy therefore reaches Unity through InAppConsumeResult_J. Only a null
        // purchase, as on failure or cancel, sends the response code to InAppBuyItemResult_J.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(LOG_TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
            if (purchase != null) {
            	if (!verifyDeveloperPayload(purchase)) {
            		Log.d(LOG_TAG, "Error purchasing. Authenticity verification failed.");
            	}

            	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else {
            	UnityPlayer.UnitySendMessage( "GoogleIABManager", "InAppBuyItemResult_J", String.valueOf(result.getResponse()));
            }
            
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Forwards every consume outcome, success or failure, in the same JSON form.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(LOG_TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            SendConsumeResult(purchase, result);
        }
    };

	boolean verifyDeveloperPayload(Purchase p) {
	    p.getDeveloperPayload();
	    return true;
	}

	/**
	 * Result is always set. The order fields, signature and raw JSON are added only when purchase
	 * is non-null. If a put throws, the partly built object is still sent.
	 */
	protected void SendConsumeResult(Purchase purchase, IabResult result)
	{
		JSONObject jsonObj = new JSONObject();
        try {
        	jsonObj.put("Result", result.getResponse());
        	if (purchase != null)
        	{
	        	jsonObj.put("OrderId", purchase.getOrderId());
	        	jsonObj.put("Sku", purchase.getSku());
	        	jsonObj.put("purchaseData", purchase.getOriginalJson());
	        	jsonObj.put("signature", purchase.getSignature());
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}

        UnityPlayer.UnitySendMessage( "GoogleIABManager", "InAppConsumeResult_J", jsonObj.toString());
	}

	@Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(LOG_TAG, "Destroying helper.");
        // The null check covers an activity destroyed before InAppInit_U ever ran.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (requestCode != RC_REQUEST) return;
        // When the helper does not handle the result, it goes to the base activity instead.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(LOG_TAG, "onActivityResult handled by IABUtil.");
        }
    }
}
