package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's UnityPlayer, the host that loads these plug-ins. It is not Unity: it only
 * lets the plug-ins compile and run here, and it is left out of the plug-ins' jar. Each message
 * the plug-ins send to the game is printed on one line.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
	}
}
