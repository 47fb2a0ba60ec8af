/*
 * Runs the SDK login as soon as the activity is created. On success it stores the returned id in a
 * static field, forwards the id to the Unity object GlobalModule, tags the crash-reporting user
 * and closes itself. A failed login is only logged.
 */
package com.solmera.cdt;

import android.os.Bundle;
import android.util.Log;

import com.solmera.fbsdk.FBLoginBaseActivity;
import com.solmera.fbsdk.inters.LoginCallbackInterface;
import com.solmera.fbsdk.utils.LoginUtils;
import com.testin.agent.TestinAgent;
import com.unity3d.player.UnityPlayer;

public class LoginActivity extends FBLoginBaseActivity implements
		LoginCallbackInterface {
	public static String kingnetid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Log.e("main", "onCreate()");
		// The order matters. The SDK is initialised and this activity is registered as listener
		// before login starts, so the result callbacks reach this class.
		LoginUtils mLoginUtils = LoginUtils.getInstance();
		mLoginUtils.initSDK(this);
		mLoginUtils.setOnLoginListener(this);
		mLoginUtils.login(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e("main", "onStop()");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("main", "onDestroy()");
	}

	@Override
	public void onLoginSuccess(String kingnetid, final String token) {
		Log.e("callback", "onLoginSuccess" + kingnetid);
		// kingnetid is static, so this assignment is what MainActivity.pay later reads. It stays
		// an empty string until the first success.
		this.kingnetid = kingnetid;
		Log.e("callback", this.kingnetid);

		sendMessage("KyLoginSuccessCallBack", kingnetid);

		TestinAgent.setUserInfo(kingnetid);

		LoginActivity.this.finish();
	}

	@Override
	public void onLoginFailure() {
		Log.e("callback", "onLoginCanceled");
	}

	void sendMessage(String messageName, String param) {
		UnityPlayer.UnitySendMessage("GlobalModule", messageName,
				param);
	}
}
