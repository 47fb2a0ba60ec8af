/*
 * Shows the user center web page in a WebView. The page can close it or log the user out through
 * the android_usr JavaScript bridge. Setup, the loading dialog, back handling and first-resume
 * loading follow the same flow as PayWebActivity. Here the URL is built only from the config URL
 * and the login token. On logout, desc is called on the login and payment singletons before the
 * static logout callback is told, and the activity then finishes.
 */
package com.solmera.fbsdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solmera.fbsdk.inters.LogoutCallbackInterface;
import com.solmera.fbsdk.utils.DialogUtils;
import com.solmera.fbsdk.utils.FBUtils;
import com.solmera.fbsdk.utils.HttpUtils;
import com.solmera.fbsdk.utils.LoginUtils;
import com.solmera.fbsdk.utils.PayUtils;
import com.solmera.fbsdk.utils.ResourceUtil;

public class UserCenterActivity extends Activity {

	private WebView webView;
	private boolean isFirstEntry = true;
	private String urlString = "";
	public static LogoutCallbackInterface mLogoutCallbackInterface;
	private Dialog httpLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_user_center"));
		initWebViews();
		loading();
	}

	private void loading() {
		if (HttpUtils.isNetworkAvailable(this)) {
			// The dialog is created once and shown only when a network is available.
			if (null == httpLoadingDialog) {
				httpLoadingDialog = DialogUtils.getLoadingDialog(this,
						httpLoadingDialog, "加載中...");
			}
			httpLoadingDialog.show();
		} else {
			DialogUtils.showToast(this, "請先連接網絡");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		FBUtils.initFb(this);
		// The page loads only on the first resume, because onStop clears isFirstEntry so that
		// returning to the activity keeps the current page.
		if (isFirstEntry) {
			initArgs();
			if (HttpUtils.isNetworkAvailable(getApplicationContext())) {
				webView.loadUrl(urlString);
				webView.requestFocus();
			} else {
				DialogUtils.showToast(getApplicationContext(), "请先连接网络");
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isFirstEntry = false;
	}

	private void initWebViews() {
		webView = (WebView) findViewById(ResourceUtil.getId(this, "webview"));
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setSupportZoom(true);// 设置是否支持变焦
		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setJavaScriptEnabled(true);
		// Page scripts call UserCenterJavaScriptInterface through this name.
		webView.addJavascriptInterface(new UserCenterJavaScriptInterface(),
				"android_usr");// android_usr是js中代表该类的名字

		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// With no history, false lets the activity handle back normally.
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}
					}
				}
				return false;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			// 设置加载进度
			public void onProgressChanged(WebView view, int newProgress) {
				// Scales the 0..100 WebView progress to the 0..10000 window range.
				UserCenterActivity.this.setProgress(newProgress * 100);
			}
		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				httpLoadingDialog.dismiss();
			}
		});

	}

	private void initArgs() {
		// When config is absent, urlString stays as its empty initial value.
		if (LoginUtils.getInstance().mConfigBean != null) {
			urlString = LoginUtils.getInstance().mConfigBean.url
					+ "/m/mclient/index?token="
					+ LoginUtils.getInstance().currToken;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView = null;
		urlString = null;

		// Dismissed on destroy so the dialog does not outlive the window.
		if (null != httpLoadingDialog) {
			httpLoadingDialog.dismiss();
			httpLoadingDialog = null;
		}
	}

	final class UserCenterJavaScriptInterface {

		@JavascriptInterface
		public void onExit() {
			// Closes the user center without touching login state.
			finish();
		}

		@JavascriptInterface
		public void onLogout() {
			// The SDK state reset and the callback run only when a listener is registered. The
			// activity finishes either way.
			if (mLogoutCallbackInterface != null) {
				LoginUtils.getInstance().desc();
				PayUtils.getInstance().desc();
				mLogoutCallbackInterface.onLogout();
			}
			finish();
		}
	}
}
