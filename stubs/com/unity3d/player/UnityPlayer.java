/* Stand-in for the Unity engine, which can't be had here: it keeps the activity the engine
 * runs in, and hands each message for a script on as one logcat line under tag "Unity". */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
