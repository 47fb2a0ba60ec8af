/*
 * Tests MainActivity as the game sees it. Start-up writes its configured keys to the log and opens
 * the first login dialog. The user center opens only after a login has enabled it, and its
 * JavaScript bridge can exit or log out. logout and an intent carrying login credentials reach the
 * game directly. doFingerprint formats an MD5 digest.
 */
package com.solmera.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.solmera.fbsdk.UserCenterActivity;
import com.solmera.fbsdk.utils.LoginUtils;
import com.solmera.fbsdk.utils.PayUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startsTheGameAndOpensTheFirstLoginDialog() {
		assertTrue(logged("AppsFlyer", "devKey=YOUR_APPSFLYER_DEV_KEY"));
		assertTrue(logged("Testin", "appKey=YOUR_TESTIN_APP_KEY channel=solmera"));
		openLogin();
		assertTrue(dialog().isShowing());
		assertEquals("遊客登入", ((Button) view("login_init_btn")).getText().toString());
	}

	/**
	 * Looks up the bridge method by name with no parameters and invokes it reflectively, as a page
	 * script would call it.
	 */
	private static void call(Object bridge, String name) throws Exception {
		Method method = bridge.getClass().getMethod(name);
		method.setAccessible(true);
		method.invoke(bridge);
	}

	@Test
	public void userCenterOpensWhenEnabledAndLogsOut() throws Exception {
		// Before any login the user center stays closed, and no activity is started.
		LoginUtils.getInstance().jump2UsrCenter(main);
		assertNull(shadowOf(main).getNextStartedActivity());
		LoginActivity login = openLogin();
		click("login_init_btn");
		// Waits for the start-up flag that enables the user center, not just for the login.
		waitFor(() -> login.isFinishing() && LoginUtils.getInstance().isUsrVisible());
		boolean[] loggedOut = {false};
		LoginUtils.getInstance().setOnLogoutListener(() -> loggedOut[0] = true);
		String token = LoginUtils.getInstance().currToken;
		// onExit only closes the center, while onLogout also runs the logout listener. onExit
		// comes first because logging out ends the session the second round needs.
		for (String exit : new String[] {"onExit", "onLogout"}) {
			LoginUtils.getInstance().jump2UsrCenter(main);
			Intent intent = shadowOf(main).getNextStartedActivity();
			UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
			WebView web = center.findViewById(R.id.webview);
			// The page url carries the live token as a query parameter.
			assertEquals("http://localhost:18431/m/mclient/index?token=" + token, shadowOf(web).getLastLoadedUrl());
			call(shadowOf(web).getJavascriptInterface("android_usr"), exit);
			assertTrue(center.isFinishing());
			assertEquals(exit.equals("onLogout"), loggedOut[0]);
		}
		// Logging out empties the token, drops the config and the user-center flag, and leaves the
		// pay singleton with no arguments.
		assertEquals("", LoginUtils.getInstance().currToken);
		assertNull(LoginUtils.getInstance().mConfigBean);
		assertFalse(LoginUtils.getInstance().isUsrVisible());
		assertNull(PayUtils.getInstance().getArgs());
	}

	@Test
	public void logoutTellsTheGame() {
		main.logout();
		assertTrue(gameGot("KyLogoutCallBack(logout)"));
	}

	@Test
	public void testinLoginGoesStraightToTheGame() {
		// Credentials passed in the intent skip the login screen: the username goes straight to
		// the game as the login result.
		Intent intent = new Intent().putExtra("testin-username", "tester").putExtra("testin-password", "pw");
		MainActivity testin = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		testin.login();
		assertTrue(gameGot("KyLoginSuccessCallBack(tester)"));
		assertNull(shadowOf(testin).getNextStartedActivity());
	}

	@Test
	public void fingerprintIsTheColonSeparatedUpperCaseMd5() {
		// Each of the 16 MD5 bytes becomes two upper-case hex digits, and the pairs are joined by
		// colons.
		assertEquals("90:01:50:98:3C:D2:4F:B0:D6:96:3F:7D:28:E1:7F:72", MainActivity.doFingerprint("abc".getBytes()));
	}
}
