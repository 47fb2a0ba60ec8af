/*
 * Stand-in for Testin's crash and analytics agent (not served in the form the app calls): it
 * writes what the app reports to the log.
 */
package com.testin.agent;

import android.content.Context;
import android.util.Log;

public class TestinAgent {
	private static String sAppKey;

	public static void init(Context context, String appKey, String channel) {
		sAppKey = appKey;
		Log.i("Testin", "init " + context.getPackageName() + " appKey=" + appKey + " channel=" + channel);
	}

	public static void onStart(Context context) {
		Log.i("Testin", "onStart " + sAppKey);
	}

	public static void onStop(Context context) {
		Log.i("Testin", "onStop " + sAppKey);
	}

	public static void setUserInfo(String userInfo) {
		Log.i("Testin", "setUserInfo " + userInfo);
	}
}
