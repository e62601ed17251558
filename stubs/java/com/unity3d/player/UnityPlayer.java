/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here). It holds the current
 * activity and shows, in the log and on standard output, what the game's GameObject would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = "UnitySendMessage " + gameObject + "." + method + " " + message;
		Log.i("Unity", line);
		System.out.println(line);
	}
}
