package com.drarivo.fishinghook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/* Plays the Unity engine's part, calling MobirixCall as the game's scripts do, and prints what
 * reaches the game and what the activity started. Run: mvn -B test -Dtest=GameExample */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void play() {
		// Without the store package, InAppInit_U reports false instead of true.
		MobirixCallTest.installPlayStore();
		MobirixCall activity = MobirixCallTest.launch().get();
		activity.InAppInit_U("key", false);
		activity.shopSearchGoogle();
		activity.shopDeveloperSiteGoogle(activity);
		activity.InAppBuyItem_U("gold_100");
		ShadowActivity shadow = shadowOf(activity);
		// the player backs out of the buy screen
		shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		for (String message : MobirixCallTest.logs("Unity")) System.out.println("Unity   " + message);
		List<String> started = new ArrayList<String>();
		// getNextStartedActivity returns the latest start first, so inserting at the front lists
		// the starts in the order they happened.
		for (Intent it; (it = shadow.getNextStartedActivity()) != null; ) started.add(0, it.getAction() + " " + it.toUri(0));
		for (String intent : started) System.out.println("started " + intent);
	}
}
