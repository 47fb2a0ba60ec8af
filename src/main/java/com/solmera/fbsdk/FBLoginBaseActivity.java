/*
 * Follows the Facebook session for a login screen. onCreate builds a UiLifecycleHelper around the
 * status callback and forwards the saved state to it, and onDestroy releases it. The callback logs
 * every state it gets, and when the state is OPENED it stores the session in the LoginUtils
 * singleton.
 */
package com.solmera.fbsdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.solmera.fbsdk.utils.LoginUtils;

/**
 * Base of the login screen: follows the Facebook session and hands an opened one to LoginUtils.
 */
public class FBLoginBaseActivity extends Activity {

	private UiLifecycleHelper uiHelper;

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			Log.e("facebook", "session state " + state);
			if (state == SessionState.OPENED) {
				LoginUtils.getInstance().facebookSession = session;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
}
