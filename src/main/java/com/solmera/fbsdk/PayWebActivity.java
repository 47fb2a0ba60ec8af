/*
 * Shows a web payment page in a WebView and reports the page's outcome to a static callback.
 * onCreate sets up the view and shows a loading dialog. The first onResume builds the pay URL from
 * the SDK config URL, the current payment sid, the payurl intent extra and the login token, then
 * loads it. The page calls onPayFinished through the android_pay bridge, which picks success or
 * failure and closes the activity. isFirstEntry is cleared in onStop, so later resumes do not
 * reload the page.
 */
package com.solmera.fbsdk;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solmera.fbsdk.inters.PayCallbackInterface;
import com.solmera.fbsdk.utils.DialogUtils;
import com.solmera.fbsdk.utils.FBUtils;
import com.solmera.fbsdk.utils.HttpUtils;
import com.solmera.fbsdk.utils.LoginUtils;
import com.solmera.fbsdk.utils.PayUtils;
import com.solmera.fbsdk.utils.ResourceUtil;

public class PayWebActivity extends Activity {

	private WebView webView;
	private boolean isFirstEntry = true;
	private String urlString = "";
	private Dialog httpLoadingDialog;

	public static PayCallbackInterface mPayCallbackInterface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(this, "activity_pay_web"));
		initWebViews();
		loading();
	}

	private void loading() {
		if (HttpUtils.isNetworkAvailable(this)) {
			// The dialog is created only if absent and reused afterwards.
			if (null == httpLoadingDialog) {
				httpLoadingDialog = DialogUtils.getLoadingDialog(this,
						httpLoadingDialog, "加載中...");
			}
			httpLoadingDialog.show();
		} else {
			DialogUtils.showToast(this, "請先連接網絡");
		}
	}

	private void initWebViews() {
		webView = (WebView) findViewById(ResourceUtil.getId(this, "webview"));
		WebSettings webViewSettings = webView.getSettings();
		webViewSettings.setSupportZoom(true);// 设置是否支持变焦
		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setJavaScriptEnabled(true);
		// Page scripts reach PayJavaScriptInterface under the global name android_pay.
		webView.addJavascriptInterface(new PayJavaScriptInterface(),
				"android_pay");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this WebView, and returning true marks the
				// navigation as handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Closes the loading dialog after each page finishes.
				httpLoadingDialog.dismiss();
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back presses step through the WebView history. When there is no history, false
				// is returned and the activity handles back normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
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
				// The WebView reports 0..100, while window progress uses 0..10000, so 50 becomes
				// 5000.
				PayWebActivity.this.setProgress(newProgress * 100);
			}
		});

	}

	private void initArgs() {
		String payType = getIntent().getStringExtra("payurl");
		// Without loaded config, urlString keeps its empty initial value.
		if (LoginUtils.getInstance().mConfigBean != null) {
			urlString = LoginUtils.getInstance().mConfigBean.url
					+ "/m/mapp/pay?sid="
					+ PayUtils.getInstance().getArgs().sid
					+ "&pay_type="
					+ payType
					+ "&token="
					+ LoginUtils.getInstance().currToken;
		}
		// the session token is masked before logging
		Log.e("url", "第三方支付的完成url=" + urlString.replaceAll("token=[^&]*", "token=***"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		FBUtils.initFb(this);
		// FBUtils.initFb runs on every resume, but the URL is built and loaded only on the first
		// one.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed here so it does not outlive the activity's window.
		webView = null;
		urlString = null;

		if (null != httpLoadingDialog) {
			httpLoadingDialog.dismiss();
			httpLoadingDialog = null;
		}
	}

	final class PayJavaScriptInterface {

		@JavascriptInterface
		public void onPayFinished(int status) {
			// Status 1 means success and any other value means failure. The callback is optional,
			// but finish runs in either case.
			if (mPayCallbackInterface != null) {
				if (status == 1) {
					mPayCallbackInterface.onPaySuccess();
				} else {
					mPayCallbackInterface.onPayFailure();
				}
			}
			finish();
		}
	}
}
