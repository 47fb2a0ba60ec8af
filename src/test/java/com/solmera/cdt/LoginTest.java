/*
 * End-to-end tests of the login flows, driven through the real dialogs. They cover guest login,
 * e-mail login and register, returning players picking saved accounts, deleting saved accounts,
 * binding a guest, Facebook login, start-up config loading and no-network handling. Helper checks
 * cover telling name kinds apart and reading attempt_num from the config. Accounts are usually
 * created straight on the server with ask before the UI is driven. Each login flow then checks
 * that the game got the success call, that the saved names and tokens stay in step, and that the
 * token never appears in a log.
 */
package com.solmera.cdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.fbsdk.bean.AccountListAdapter;
import com.solmera.fbsdk.utils.LoginUtils;
import com.solmera.fbsdk.utils.StringUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoginTest extends AppTestBase {

	/**
	 * Text of the view with this id in the newest showing dialog.
	 */
	private static String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * A login counts as done only when three things hold: the game got the success call for this
	 * kingnetid, the setUserInfo log line names it, and no log line at all contains the live
	 * session token.
	 */
	private static void loggedIn(JSONObject account) throws Exception {
		String kingnetid = account.getString("kingnetid");
		waitFor(() -> gameGot("KyLoginSuccessCallBack(" + kingnetid + ")"));
		assertTrue(logged("Testin", "setUserInfo " + kingnetid));
		String token = LoginUtils.getInstance().currToken;
		assertFalse("token logged", ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(token)));
	}

	/** Saves these accounts on the device, newest first, as earlier logins did */
	private static void saved(String[] names, JSONObject... accounts) throws Exception {
		// Tokens are taken in the same order as the names, because the two comma lists pair up by
		// index. For example, names a,b with tokens t1,t2 pairs a with t1.
		String[] tokens = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			tokens[i] = accounts[i].getString("token");
		}
		// These keys make the next openLogin start on the saved-account dialog instead of the
		// first one, as the returning and deleting tests expect.
		prefs().edit().putString("account_user", String.join(",", names))
				.putString("account_token", String.join(",", tokens)).putBoolean("hasloginrecord", true).commit();
	}

	/**
	 * The id startApp set, which the guest's server account name is built from.
	 */
	private static String device() {
		return StringUtils.getDeviceNo(RuntimeEnvironment.getApplication());
	}

	/**
	 * The first dialog's guest button logs in as this device's guest. The saved name must be the
	 * guest label plus its kingnetid, and the saved token must equal the live token.
	 */
	@Test
	public void guestLoginFromTheFirstDialogSavesTheGuest() throws Exception {
		LoginActivity login = openLogin();
		click("login_init_btn");
		waitFor(login::isFinishing);
		// Asking the server with the same guest account name returns the same account, which gives
		// the expected kingnetid.
		JSONObject guest = ask("/m/mapp/login", "account", device() + "@tourist");
		loggedIn(guest);
		assertEquals("遊客 " + guest.getString("kingnetid"), prefs().getString("account_user", null));
		assertEquals(LoginActivity.kingnetid, guest.getString("kingnetid"));
		assertEquals(LoginUtils.getInstance().currToken, prefs().getString("account_token", null));
	}

	@Test
	public void emailLoginDialogChecksFieldsAndTheServer() throws Exception {
		// Registered on the server first, so the dialog only has to log in.
		JSONObject user = ask("/m/mapp/register", "account", "log@example.com", "password", "pw1");
		openLogin();
		// The first click opens the e-mail form from the first screen; the second submits it
		// empty.
		click("login_btn");
		click("login_btn");
		// Both empty-field checks happen in the dialog, before any request is sent.
		assertEquals("帳號不能為空", text("error_tv"));
		type("login_name_et", "log@example.com");
		click("login_btn");
		assertEquals("密碼不能為空", text("error_tv"));
		type("login_pwd_et", "wrong");
		// A wrong password gets through to the server. Its refusal text ends up in error_tv, and
		// the SDK logs onLoginCanceled under the callback tag.
		click("login_btn");
		waitFor(() -> text("error_tv").equals("帳號或密碼錯誤"));
		assertTrue(logged("callback", "onLoginCanceled"));
		type("login_pwd_et", "pw1");
		click("login_btn");
		// The same form with the right password logs in, and the address itself becomes the saved
		// name.
		loggedIn(user);
		assertEquals("log@example.com", prefs().getString("account_user", null));
		assertEquals(LoginUtils.getInstance().currToken, prefs().getString("account_token", null));
	}

	@Test
	public void registerDialogChecksFieldsAndSavesTheNewAccount() throws Exception {
		// The address is taken beforehand, so the duplicate check has to come from the server.
		ask("/m/mapp/register", "account", "taken@example.com", "password", "pw");
		openLogin();
		click("register_btn");
		// Each row is name, password, repeat and expected error. The rows cover an empty name, a
		// name that is not an e-mail, an empty password, and passwords that differ. Each is
		// refused in the dialog without a request.
		String[][] cases = {{"", "", "", "帳號不能為空"}, {"player", "pw", "pw", "只能用電子郵件註冊"},
				{"new@example.com", "", "", "密碼不能為空"}, {"new@example.com", "pw", "pw2", "兩次輸入的密碼不一致"}};
		for (String[] c : cases) {
			type("reg_name_et", c[0]);
			type("reg_pwd_et", c[1]);
			type("reg_pwd_again_ed", c[2]);
			click("reg_bind_btn");
			assertEquals(c[3], text("error_tv"));
		}
		// The fields still hold the last row's values. With the repeat set to pw, the form is
		// valid and only the server can refuse it.
		type("reg_name_et", "taken@example.com");
		type("reg_pwd_again_ed", "pw");
		click("reg_bind_btn");
		waitFor(() -> text("error_tv").equals("此電子郵件已被註冊"));
		// Only the name changes. The new account registers and logs straight in, and the new
		// address is saved.
		type("reg_name_et", "new@example.com");
		click("reg_bind_btn");
		waitFor(() -> gameGot("KyLoginSuccessCallBack(" + LoginActivity.kingnetid + ")"));
		assertEquals("new@example.com", prefs().getString("account_user", null));
		assertEquals(LoginUtils.getInstance().currToken, prefs().getString("account_token", null));
	}

	@Test
	public void returningPlayerLogsInWithAnySavedAccount() throws Exception {
		// Three kinds of saved name: a bare Facebook id, an e-mail, and the guest label plus
		// kingnetid.
		JSONObject user = ask("/m/mapp/register", "account", "back@example.com", "password", "pw");
		JSONObject guest = ask("/m/mapp/login", "account", device() + "@tourist");
		JSONObject fb = ask("/m/mapp/login", "account", "2000054321@facebook");
		String[] names = {"2000054321", "back@example.com", "遊客 " + guest.getString("kingnetid")};
		// Names and accounts are listed in the same order, so index i pairs them in both the
		// preferences and the loop.
		saved(names, fb, user, guest);
		JSONObject[] accounts = {fb, user, guest};
		// Each round reopens the saved-account dialog, opens the list, picks row i and logs in
		// with that account's saved token. No password is typed.
		for (int i = 0; i < 3; i++) {
			openLogin();
			click("username_rlayout");
			ListView list = view("account_listview");
			assertEquals(View.VISIBLE, list.getVisibility());
			// The adapter shows the saved names in order and appends one extra row for entering
			// another account.
			assertEquals(Arrays.asList(names[0], names[1], names[2], "其他帳號"),
					((AccountListAdapter) list.getAdapter()).getAccounts());
			list.performItemClick(null, i, i);
			click("login_btn");
			loggedIn(accounts[i]);
		}
		// Logging in with saved accounts leaves the order unchanged. The guest, logged in last at
		// index 2, now holds the live token.
		assertEquals(String.join(",", names), prefs().getString("account_user", null));
		assertEquals(LoginUtils.getInstance().currToken, prefs().getString("account_token", "").split(",")[2]);
		// Row 3 is the extra row, and choosing it opens the e-mail login form.
		openLogin();
		click("username_rlayout");
		((ListView) view("account_listview")).performItemClick(null, 3, 3);
		assertTrue(view("login_name_et") != null);
	}

	@Test
	public void aSavedNameThatHoldsAnotherKeepsItsOwnToken() throws Exception {
		JSONObject bob = ask("/m/mapp/register", "account", "bob@example.com", "password", "pw");
		JSONObject b = ask("/m/mapp/register", "account", "b@example.com", "password", "pw");
		saved(new String[] {"bob@example.com"}, bob);
		for (JSONObject account : new JSONObject[] {b, bob}) {
			openLogin();
			click("username_rlayout");
			ListView list = view("account_listview");
			// The last row is the other-account entry, which opens the form for typed credentials.
			list.performItemClick(null, list.getCount() - 1, 0);
			type("login_name_et", account == b ? "b@example.com" : "bob@example.com");
			type("login_pwd_et", "pw");
			click("login_btn");
			loggedIn(account);
		}
		// b was new, so it went in front of the saved bob. bob was already saved, so it stayed in
		// place and got the live token at index 1.
		assertEquals("b@example.com,bob@example.com", prefs().getString("account_user", null));
		String[] tokens = prefs().getString("account_token", "").split(",");
		assertEquals(LoginUtils.getInstance().currToken, tokens[1]);
		// b's stored token still logs in as b, which shows that bob's login did not overwrite it.
		assertEquals(ask("/m/mapp/login", "account", "b@example.com", "token", tokens[0]).getString("kingnetid"), b.getString("kingnetid"));
	}

	/**
	 * After a first guest login, a second login started through LoginUtils offers the just-saved
	 * guest. Logging in again must store the new session token in place of the old one.
	 */
	@Test
	public void theSdkLoginAfterAFirstLoginOffersTheNewAccount() throws Exception {
		LoginActivity login = openLogin();
		click("login_init_btn");
		waitFor(login::isFinishing);
		String first = LoginUtils.getInstance().currToken;
		LoginUtils.getInstance().login(main);
		idle();
		click("login_btn");
		// Waits for the token to change, because the second login issues a fresh one.
		waitFor(() -> !first.equals(LoginUtils.getInstance().currToken));
		assertEquals(LoginUtils.getInstance().currToken, prefs().getString("account_token", null));
	}

	/**
	 * Deleting saved accounts down to none closes the saved-account dialog, removes the saved key,
	 * and brings back the first dialog with its guest button. Only saved names are needed, no
	 * server accounts.
	 */
	@Test
	public void deletingDownToTheLastAccountShowsTheFirstDialog() throws Exception {
		saved(new String[] {"a@example.com", "b@example.com"}, new JSONObject().put("token", "t1"), new JSONObject().put("token", "t2"));
		openLogin();
		// Kept so the test can check that this dialog closes once the list is empty.
		Dialog returning = dialog();
		click("username_rlayout");
		ListView list = view("account_listview");
		AccountListAdapter adapter = (AccountListAdapter) list.getAdapter();
		// Deletes row 0 twice and confirms each time in the alert. After the first delete, only
		// the second name remains saved.
		for (int left = 2; left > 0; left--) {
			adapter.getView(0, null, list).findViewById(com.solmera.cdt.R.id.account_del_iv).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			if (left == 2) {
				assertEquals("b@example.com", prefs().getString("account_user", null));
			}
		}
		assertFalse(returning.isShowing());
		assertFalse(prefs().contains("account_user"));
		assertEquals("遊客登入", text("login_init_btn"));
	}

	/**
	 * Binding a saved guest to an e-mail keeps its kingnetid. The guest's saved name is replaced
	 * in place by the address and paired with the new token. The other account's token is left
	 * unchanged.
	 */
	@Test
	public void bindingTheGuestReplacesItInTheSavedList() throws Exception {
		JSONObject user = ask("/m/mapp/register", "account", "other@example.com", "password", "pw");
		JSONObject guest = ask("/m/mapp/login", "account", device() + "@tourist");
		// Because the guest is the first saved name, reg_bind_btn shows the bind label.
		saved(new String[] {"遊客 " + guest.getString("kingnetid"), "other@example.com"}, guest, user);
		openLogin();
		assertEquals("綁定帳號", text("reg_bind_btn"));
		// The first click opens the bind form; the later one submits it.
		click("reg_bind_btn");
		type("reg_name_et", "bound@example.com");
		type("reg_pwd_et", "pw");
		type("reg_pwd_again_ed", "pw");
		click("reg_bind_btn");
		loggedIn(guest);
		assertEquals("bound@example.com,other@example.com", prefs().getString("account_user", null));
		assertEquals(LoginUtils.getInstance().currToken + "," + user.getString("token"), prefs().getString("account_token", null));
	}

	/**
	 * A Facebook login logs the account's e-mail under the fb tag. It saves the bare numeric
	 * Facebook id with the live token and sends the game the success call.
	 */
	@Test
	public void facebookLoginSavesTheFacebookId() throws Exception {
		LoginActivity login = openLogin();
		click("fackbook_login_btn");
		waitFor(login::isFinishing);
		assertTrue(logged("fb", "email isfbplayer@example.com"));
		String token = LoginUtils.getInstance().currToken;
		assertEquals("1000012345", prefs().getString("account_user", null));
		assertEquals(token, prefs().getString("account_token", null));
		assertTrue(gameGot("KyLoginSuccessCallBack(" + LoginActivity.kingnetid + ")"));
	}

	/**
	 * Start-up loads settings in the background. The test waits until the user-center flag is on
	 * and the config's secret differs from the one ask sends, then checks the custom-page flag. A
	 * guest login must still work with the replaced secret.
	 */
	@Test
	public void startUpReadsTheCustomPagesAndTheEnvironmentSecret() throws Exception {
		LoginActivity login = openLogin();
		LoginUtils utils = LoginUtils.getInstance();
		waitFor(() -> utils.isUsrVisible() && !utils.mConfigBean.app_secret.equals("solmera-cdt-app-secret"));
		assertTrue(utils.isCustomVisible());
		click("login_init_btn");
		waitFor(login::isFinishing);
	}

	@Test
	public void everyDialogSaysWhenThereIsNoNetwork() throws Exception {
		// With a null active network, HttpUtils.isNetworkAvailable is false for every dialog.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openLogin();
		// Each submit below must toast the no-network text instead of sending. Toasts are reset
		// before each check so an earlier toast cannot pass it.
		click("login_init_btn");
		assertEquals("請先連接網絡", ShadowToast.getTextOfLatestToast());
		// Opens the e-mail form. Filling both fields gets past the empty-field checks to the
		// network check.
		click("login_btn");
		type("login_name_et", "a@example.com");
		type("login_pwd_et", "pw");
		ShadowToast.reset();
		click("login_btn");
		assertEquals("請先連接網絡", ShadowToast.getTextOfLatestToast());
		// Back to the first screen to reach the register form.
		click("dialog_back_iv");
		click("register_btn");
		type("reg_name_et", "a@example.com");
		type("reg_pwd_et", "pw");
		type("reg_pwd_again_ed", "pw");
		ShadowToast.reset();
		click("reg_bind_btn");
		assertEquals("請先連接網絡", ShadowToast.getTextOfLatestToast());
		// With a saved account, reopening shows the saved-account dialog, whose login also needs
		// the network.
		saved(new String[] {"a@example.com"}, new JSONObject().put("token", "t1"));
		openLogin();
		ShadowToast.reset();
		click("login_btn");
		assertEquals("請先連接網絡", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * isEmail needs at least one dot after the @. isFBLogin accepts only digits. The guest label
	 * passes neither check.
	 */
	@Test
	public void emailAndFacebookNamesAreToldApart() {
		assertTrue(StringUtils.isEmail("a.b+c@mail.example.com"));
		assertFalse(StringUtils.isEmail("a@example"));
		assertFalse(StringUtils.isEmail("遊客 880001"));
		assertTrue(StringUtils.isFBLogin("1000012345"));
		assertFalse(StringUtils.isFBLogin("遊客 880001"));
		assertFalse(StringUtils.isFBLogin("a@example.com"));
	}

	/**
	 * save() writes every row except the other-account row, joined by commas. With only that row
	 * it stores an empty string rather than removing the key.
	 */
	@Test
	public void theSavedListLeavesOutTheOtherAccountRow() {
		AccountListAdapter adapter = new AccountListAdapter(main, new ArrayList<String>(Arrays.asList("a@example.com", "1000012345", "其他帳號")));
		adapter.save();
		assertEquals("a@example.com,1000012345", prefs().getString("account_user", null));
		new AccountListAdapter(main, new ArrayList<String>(Arrays.asList("其他帳號"))).save();
		assertEquals("", prefs().getString("account_user", null));
	}

	/**
	 * Each case packs a temporary APK whose only asset is a config.xml with the given attempt_num,
	 * then runs initSDK against it. 9 is capped to 5, 4 stays 4, and a non-number falls back to 3.
	 */
	@Test
	public void attemptNumIsCappedAtFiveAndThreeWhenNotANumber() throws Exception {
		String[][] cases = {{"9", "5"}, {"4", "4"}, {"many", "3"}};
		for (String[] c : cases) {
			File apk = File.createTempFile("config", ".apk");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
				zip.putNextEntry(new ZipEntry("assets/config/config.xml"));
				zip.write(("<config><url>u</url><attempt_num>" + c[0] + "</attempt_num></config>").getBytes());
			}
			AssetManager assets = new AssetManager();
			assets.addAssetPath(apk.getPath());
			Resources resources = new Resources(assets, main.getResources().getDisplayMetrics(), null);
			// The wrapper swaps only getResources, so initSDK reads the temporary APK's assets and
			// takes everything else from main.
			LoginUtils.getInstance().initSDK(new ContextWrapper(main) {
				public Resources getResources() {
					return resources;
				}
			});
			assertEquals(Integer.parseInt(c[1]), LoginUtils.getInstance().mConfigBean.attempt_num);
		}
	}
}
