/* Stand-in for the Facebook SDK 3.x app events (a sign-in service, not rebuilt here): logs each activation. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	/**
	 * Only logs here, unlike the SDK, which sends the activation to Facebook.
	 */
	public static void activateApp(Context context) {
		Log.i("facebook", "activateApp " + context.getPackageName());
	}
}
