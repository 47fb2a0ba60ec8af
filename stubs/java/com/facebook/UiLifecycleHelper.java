/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper (a sign-in service, not rebuilt here): while
 * its activity lives, the session's changes of state reach the activity's callback.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.sCallbacks.add(callback);
	}

	public void onDestroy() {
		Session.sCallbacks.remove(callback);
	}
}
