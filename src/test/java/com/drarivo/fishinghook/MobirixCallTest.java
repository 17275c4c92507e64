/*
 * Runs MobirixCall under Robolectric and checks two things: which activities it starts, and what
 * it sends to the game. The game's messages are read back from the log lines that the UnityPlayer
 * stub writes under the "Unity" tag. launch starts the activity through the app's launcher intent.
 * installPlayStore makes the store package known, and both the store-page test and the billing
 * stub's setup check depend on it. The billing tests call InAppInit_U first and then clear the
 * log, so only later messages are counted. They then drive a purchase through the activity's
 * result path, using intents built by paid.
 */
package com.drarivo.fishinghook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MobirixCallTest {
	/**
	 * The page shopDeveloperSiteGoogle must open in every case; only the intent's component
	 * changes with what is installed.
	 */
	static final String DEVELOPER_PAGE = "http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";
	/**
	 * The stub logs gameObject + "." + methodName + ": " + message, so this is game object
	 * GoogleIABManager, method InAppInitResult_J, message "true".
	 */
	static final String INIT_TRUE = "GoogleIABManager.InAppInitResult_J: true";
	/**
	 * Whatever follows this prefix is a JSON object, which consumed parses.
	 */
	static final String CONSUMED = "GoogleIABManager.InAppConsumeResult_J: ";

	// as the Android host launches the app
	static ActivityController<MobirixCall> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralsanex.dydr");
		// setup runs create, start and resume, so the UnityPlayerActivity stub has already set
		// UnityPlayer.currentActivity before a test calls in.
		return Robolectric.buildActivity(MobirixCall.class, intent).setup();
	}

	static void installPlayStore() {
		// The store is given a MAIN/LAUNCHER filter so that the package manager can resolve a
		// launch intent for com.android.vending, and the billing stub's getPackageInfo check can
		// find the package.
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(store);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(store, launcher);
	}

	// what reaches the game is logged under "Unity"
	static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps every entry logged in a test, so tests clear it before the step whose
		// messages they count.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	// the store's answer to its buy screen for a paid item
	static Intent paid(String sku, String orderId) {
		// Code 0 with both purchase data and a signature is the only answer the billing stub
		// records as paid. For example, paid("gold_100", "GPA.1") carries
		// {"orderId":"GPA.1","productId":"gold_100"} and "signature-GPA.1".
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "signature-" + orderId);
	}

	static JSONObject consumed(String message) throws Exception {
		// The message itself is the failure text, so a wrong message shows up in the report.
		assertTrue(message, message.startsWith(CONSUMED));
		return new JSONObject(message.substring(CONSUMED.length()));
	}

	@Test
	public void startsFromTheLauncherIntent() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralsanex.dydr");
		assertEquals(MobirixCall.class.getName(), intent.getComponent().getClassName());
		// The stub sets currentActivity in onCreate, so the launched instance must be that
		// activity.
		assertSame(launch().get(), UnityPlayer.currentActivity);
	}

	@Test
	public void shopSearchGoogleOpensThePublisherSearch() {
		MobirixCall activity = launch().get();
		activity.shopSearchGoogle();
		Intent it = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://search?q=pub:examplestudio", it.getDataString());
	}

	@Test
	public void shopDeveloperSiteGoogleOpensTheStoreAppWhereInstalled() {
		MobirixCall activity = launch().get();
		activity.shopDeveloperSiteGoogle(activity);
		Intent plain = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, plain.getAction());
		assertEquals(DEVELOPER_PAGE, plain.getDataString());
		// With no store app, the page goes out as a plain view intent with no component set.
		assertNull(plain.getComponent());

		// installed, but with no activity to launch
		PackageInfo bare = new PackageInfo();
		bare.packageName = "com.android.vending";
		bare.applicationInfo = new ApplicationInfo();
		bare.applicationInfo.packageName = bare.packageName;
		// The package exists now but has no launchable activity, so the intent must still be the
		// plain one.
		shadowOf(activity.getPackageManager()).installPackage(bare);
		activity.shopDeveloperSiteGoogle(activity);
		assertEquals(DEVELOPER_PAGE, shadowOf(activity).getNextStartedActivity().getDataString());

		installPlayStore();
		activity.shopDeveloperSiteGoogle(activity);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(DEVELOPER_PAGE, store.getDataString());
		// Once the store has a launcher activity, the view intent is aimed at the store package
		// and also carries CATEGORY_BROWSABLE.
		assertEquals("com.android.vending", store.getComponent().getPackageName());
		assertTrue(store.hasCategory(Intent.CATEGORY_BROWSABLE));
	}

	@Test
	public void inAppInitFailsWithoutThePlayStore() {
		// With no store package installed, the billing stub's setup fails, so init reports false.
		launch().get().InAppInit_U("key", false);
		assertEquals(Arrays.asList("GoogleIABManager.InAppInitResult_J: false"), logs("Unity"));
	}

	@Test
	public void inAppInitConsumesWhatTheAccountOwns() throws Exception {
		installPlayStore();
		MobirixCall activity = launch().get();
		activity.InAppInit_U("key", false);
		assertEquals(Arrays.asList(INIT_TRUE), logs("Unity"));

		// an earlier run of the game bought an item and was gone before consuming it
		IabHelper earlier = new IabHelper(activity, MobirixCall.GAMEID, activity.FREE_GAME);
		// This second helper writes to the stub's static owned map, so its purchase is what the
		// activity's next init finds. The empty listener drops the answer.
		earlier.launchPurchaseFlow(activity, "gold_100", MobirixCall.RC_REQUEST, (result, purchase) -> { }, "");
		Intent answer = paid("gold_100", "GPA.1");
		// RC_REQUEST matches the code that launchPurchaseFlow stored, so the helper accepts this
		// result and records gold_100 as owned.
		earlier.handleActivityResult(MobirixCall.RC_REQUEST, Activity.RESULT_OK, answer);
		ShadowLog.clear();

		activity.InAppInit_U("key", false);
		List<String> messages = logs("Unity");
		// The first message is the consume result for gold_100, built from the purchase; the init
		// result follows it.
		assertEquals(2, messages.size());
		JSONObject json = consumed(messages.get(0));
		assertEquals(0, json.getInt("Result"));
		assertEquals("GPA.1", json.getString("OrderId"));
		assertEquals("gold_100", json.getString("Sku"));
		assertEquals(answer.getStringExtra("INAPP_PURCHASE_DATA"), json.getString("purchaseData"));
		assertEquals("signature-GPA.1", json.getString("signature"));
		assertEquals(INIT_TRUE, messages.get(1));

		ShadowLog.clear();
		// The consume removed gold_100 from the owned map, so this init reports only its own
		// result.
		activity.InAppInit_U("key", false);
		assertEquals(Arrays.asList(INIT_TRUE), logs("Unity"));
	}

	@Test
	public void inAppBuyItemConsumesAPaidItem() throws Exception {
		installPlayStore();
		MobirixCall activity = launch().get();
		activity.InAppInit_U("key", false);
		ShadowLog.clear();

		activity.InAppBuyItem_U("gold_100");
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MobirixCall.RC_REQUEST, buy.requestCode);
		assertEquals("gold_100", buy.intent.getStringExtra("sku"));
		// receiveResult hands the answer to onActivityResult under the buy intent's request code,
		// RC_REQUEST.
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, paid("gold_100", "GPA.2"));
		List<String> messages = logs("Unity");
		// A paid buy reaches the game only as this consume message; no separate buy result is
		// sent.
		assertEquals(1, messages.size());
		JSONObject json = consumed(messages.get(0));
		assertEquals("gold_100", json.getString("Sku"));
		assertEquals("GPA.2", json.getString("OrderId"));
	}

	@Test
	public void inAppBuyItemAnswersOnlyItsOwnRequest() {
		installPlayStore();
		MobirixCall activity = launch().get();
		activity.InAppInit_U("key", false);
		ShadowLog.clear();

		activity.InAppBuyItem_U("gold_100");
		// A request code that does not match leaves the helper's listener pending, so nothing is
		// logged and the real answer below is still handled.
		activity.onActivityResult(MobirixCall.RC_REQUEST + 1, Activity.RESULT_OK, paid("gold_100", "GPA.3"));
		assertEquals(Collections.emptyList(), logs("Unity"));

		Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(buy, Activity.RESULT_CANCELED, null);
		// The stub's user-cancelled code, -1005, is passed on to the game unchanged.
		assertEquals(Arrays.asList("GoogleIABManager.InAppBuyItemResult_J: -1005"), logs("Unity"));
	}

	@Test
	public void onDestroyDisposesTheHelper() {
		installPlayStore();
		ActivityController<MobirixCall> controller = launch();
		// The test relies on true turning on the helper's debug logging under the "IAB" tag;
		// without that, "Disposing." would never be logged.
		controller.get().InAppInit_U("key", true);
		// destroy runs onDestroy, which is expected to call the helper's dispose.
		controller.destroy();
		assertTrue(logs("IAB").contains("Disposing."));
	}
}
