/*
 * Shared base for the Robolectric tests. Before each test it starts GameServer, gives the device a
 * fresh id and builds MainActivity. After each test it resets both SDK singletons. Helpers find
 * views by resource name across the dialogs that are showing, and pump the main looper while
 * request threads finish. They also read what the game and other log tags received, and query the
 * server with the same POST helper the SDK uses.
 */
package com.solmera.cdt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.solmera.fbsdk.utils.HttpUtils;
import com.solmera.fbsdk.utils.LoginUtils;
import com.solmera.fbsdk.utils.PayUtils;
import com.solmera.fbsdk.utils.ResourceUtil;
import com.solmera.server.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in, and drives the app as the game and the player do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected MainActivity main;

	@Before
	public void startApp() throws Exception {
		GameServer.start(RuntimeEnvironment.getApplication());
		// Guest accounts are named after the device id, so a fresh id per test keeps a guest from
		// carrying over between tests.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void endSdk() {
		// Both singletons keep static state, so each test resets them to start the next one empty.
		LoginUtils.getInstance().desc();
		PayUtils.getInstance().desc();
	}

	/** The game calls login(): the login screen opens, with its dialog */
	protected LoginActivity openLogin() {
		main.login();
		// main.login() only starts LoginActivity through an intent. The test builds that activity
		// from the recorded intent, then idles so its dialog shows.
		Intent intent = shadowOf(main).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		idle();
		return login;
	}

	/**
	 * Runs the tasks queued on the main looper, such as handler answers posted by request threads.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background calls answer until the condition holds */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 250 times at 20 ms, about five seconds. Each round idles the looper so that
		// answers from request threads get delivered. If the condition still fails, the test fails
		// with "timed out".
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The view in the newest showing dialog that holds it */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T view(String id) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog back and skips hidden ones. When a dismissed dialog and the
		// current one share a view id, the current one's view is returned.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			View view = dialogs.get(i).findViewById(ResourceUtil.getId(dialogs.get(i).getContext(), id));
			if (view != null && dialogs.get(i).isShowing()) {
				return (T) view;
			}
		}
		return null;
	}

	protected static void type(String id, String text) {
		((TextView) view(id)).setText(text);
	}

	protected static void click(String id) {
		// Idles after the click, so any dialog switch or handler work it queued has run before the
		// next step.
		view(id).performClick();
		idle();
	}

	/** Whether the game got this message */
	protected static boolean gameGot(String message) {
		// Messages to the game show up under the Unity log tag, prefixed with "GlobalModule.". The
		// match is exact: "KyLogoutCallBack(logout)" matches only that whole call.
		return ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.equals("GlobalModule." + message));
	}

	protected static SharedPreferences prefs() {
		// The preferences file where the saved account names and tokens live.
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	/** Asks the server directly, as the SDK does: the answer's msg */
	protected static JSONObject ask(String path, String... params) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		// Sends the SDK's configured secret. The params alternate key and value, so an odd count
		// throws.
		map.put("secret", "solmera-cdt-app-secret");
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		// A failed POST returns null, and parsing null fails the test at this line.
		return new JSONObject(HttpUtils.doPost("http://localhost:18431" + path, map)).getJSONObject("msg");
	}

	/**
	 * Matches any part of the message, unlike gameGot's exact match.
	 */
	protected static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}
}
