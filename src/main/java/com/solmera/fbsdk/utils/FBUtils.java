package com.solmera.fbsdk.utils;

import android.content.Context;

import com.facebook.AppEventsLogger;

public class FBUtils {

	/**
	 * The Facebook SDK's start for each activity shown.
	 */
	public static void initFb(Context context) {
		// Records an app activation for Facebook app events.
		AppEventsLogger.activateApp(context);
	}
}
