/*
 * Stand-in for the AppsFlyer attribution SDK (this API is not served): it keeps the key and
 * currency that the app sets and writes each tracking call to the log.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	private static String sDevKey;
	private static String sCurrencyCode;

	public static void setAppsFlyerKey(String devKey) {
		sDevKey = devKey;
	}

	public static void setCurrencyCode(String currencyCode) {
		sCurrencyCode = currencyCode;
	}

	/**
	 * Only logs here, unlike AppsFlyer, which sends the launch to its servers.
	 */
	public static void sendTracking(Context context) {
		Log.i("AppsFlyer", "sendTracking " + context.getPackageName() + " devKey=" + sDevKey + " currency=" + sCurrencyCode);
	}
}
