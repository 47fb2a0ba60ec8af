/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): a plain View for the
 * activity that hosts the game, and the messages that the app sends to the game go to the log.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	public UnityPlayer(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
		setFocusable(true);
	}

	/**
	 * Only logs here, unlike Unity, which calls the method on the named GameObject.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String param) {
		Log.i("Unity", gameObject + "." + methodName + "(" + param + ")");
	}
}
