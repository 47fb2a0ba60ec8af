/*
 * This Unity host activity sets up analytics and crash reporting at startup. It also provides
 * login, logout and payment entry points that report back to the Unity object GlobalModule. login
 * either takes a debug-only shortcut from launch-intent extras or opens LoginActivity. pay builds
 * PayArgs from the id that LoginActivity stored and runs the SDK payment on the UI thread.
 * doFingerprint renders an MD5 digest as colon-separated upper-case hex.
 */
package com.solmera.cdt;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solmera.fbsdk.bean.PayArgs;
import com.solmera.fbsdk.inters.PayCallbackInterface;
import com.solmera.fbsdk.utils.DialogUtils;
import com.solmera.fbsdk.utils.PayUtils;
import com.testin.agent.TestinAgent;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;

public class  MainActivity extends UnityPlayerActivity {

    static {
		// The native library is loaded when the class is loaded, before any instance exists.
		System.loadLibrary("nmb");
	}
    
	// member functions.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//注册AppsFlyer
		try {
	        // The dev key comes from manifest meta-data. Any lookup failure is caught and logged,
	        // so startup continues without a key.
	        ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	        Bundle aBundle = ai.metaData;
	        if (aBundle != null) {
	            Object obj =  aBundle.get("AppsFlyerDevKey");
	            String devKey = null;
	            if (obj == null) { 
	            	Log.d("AppsFlyerUnity", "AppsFlyer dev key missing, please set in in the menifest file.");
	            } else {
	            	
	                // Meta-data that is not a String, such as a value the manifest parser read as
	                // a number, is converted with toString.
	                if (obj instanceof String)
	                	devKey = (String) obj;
	                else 
	                	devKey = obj.toString();
	                
	                AppsFlyerLib.setAppsFlyerKey(devKey);
	            }
	        }
	    } catch (Exception e) {
	        Log.d("AppsFlyerUnity", "Could not fetch devkey " +e.getMessage());
	    }
        Log.d("AppsFlyerUnity", "set dev key");

        // The currency, tracking and crash-reporting setup below run whether or not a key was
        // found.
        AppsFlyerLib.setCurrencyCode("USD");
        // 统计监控
    	AppsFlyerLib.sendTracking(this);
		//注册Testin
    	TestinAgent.init(getApplicationContext(), "YOUR_TESTIN_APP_KEY", "solmera");
	}
	
	@Override
	protected void onStart() {  
        super.onStart();  
        TestinAgent.onStart(getApplicationContext());  
    }  
	
	@Override
	protected void onStop() {  
        super.onStop();  
        TestinAgent.onStop(getApplicationContext());  
    }  

    void login() { 
		Log.e("MainActivity","login");
		
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// This shortcut applies only in debug builds and only when both extras are present.
			// The username is reported as the logged-in id without opening LoginActivity. A null
			// intent does nothing.
			if (BuildConfig.DEBUG && intent.hasExtra("testin-username") && intent.hasExtra("testin-password")) {
				String userNo = intent.getStringExtra("testin-username");
				intent.getStringExtra("testin-password");
				
				UnityPlayer.UnitySendMessage("GlobalModule", "KyLoginSuccessCallBack", userNo);
			} else {
				Intent loginIntent = new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
			}
		}
	}
	
	void logout()
	{
		UnityPlayer.UnitySendMessage("GlobalModule", "KyLogoutCallBack", "logout");
	}
	
	void pay(String sid, String openuid, String agentid,String app_extra1,String app_extra2,String app_callback_url,
			int charge_multiple)
	{   
		Log.e("MainActivity", "pay");
		int requestCode = 0;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		Log.e("GooglePlay Error", GooglePlayServicesUtil.getErrorString(resultCode));
        GooglePlayServicesUtil.getErrorDialog(resultCode, this, requestCode);
        Log.e("GooglePlay Error", "requestCode :"  + requestCode);
		

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final PayUtils mPayUtils = PayUtils.getInstance();
				// The listener is set before initPayArgs and doPay so that this payment's results
				// reach it. The two no-argument callbacks show a toast. The amount variant only
				// logs.
				mPayUtils.setOnPayListener(new PayCallbackInterface() {

					@Override
					public void onPaySuccess() {
						DialogUtils.showToast(MainActivity.this,
								"支付成功");
                        Log.e("pay", "支付成功");
					}

					@Override
					public void onPayFailure() {
						DialogUtils.showToast(MainActivity.this,
								"支付失败");
						
						Log.e("pay", "支付失败");
					}

					@Override
					public void onPaySuccess(int amount, int num) {
                        Log.e("pay", "支付成功" + "amount "+amount + "num"+num);
					}
				});

				PayArgs payArgs = new PayArgs();
				payArgs.uid = LoginActivity.kingnetid;
				payArgs.resource_id =  "1181128";
				payArgs.sid = sid;
				// This joins the stored id and the caller's value with a pipe, so id 42 and
				// openuid abc give "42|abc". Before any successful login the stored id is empty,
				// giving "|abc".
				payArgs.openuid = LoginActivity.kingnetid + "|" + openuid;
				payArgs.appExtra1 = app_extra1;
				payArgs.appExtra2 = app_extra2; 
				payArgs.app_callback_url = app_callback_url;
				payArgs.charge_multiple = charge_multiple;

				mPayUtils.initPayArgs(MainActivity.this, payArgs);
				mPayUtils.doPay(MainActivity.this);
			}
		});
	}


	/**
	 * Colon-separated, upper-case MD5 fingerprint of the given bytes.
	 */
	public static String doFingerprint(byte[] certificateBytes) {
		String toRet = "";
		try {
			MessageDigest instance = MessageDigest.getInstance("MD5");
			instance.update(certificateBytes);
			byte[] digest = instance.digest();
			for (int i = 0; i < digest.length; i++) {
				if (i != 0) {
					toRet += ":";
				}
				// Masking with 0xff maps a negative byte into 0..255. A single hex digit gets a
				// leading zero, so 0x0A becomes "0a" and every byte adds two characters. A 16-byte
				// digest therefore yields 32 hex digits plus 15 colons.
				int b = digest[i] & 0xff;
				String hex = Integer.toHexString(b);
				if (hex.length() == 1) {
					toRet += "0";
				}
				toRet += hex;
			}
			return toRet.toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
