/*
 * Stand-in for the game engine's scripts, for the README's start: launches MainActivity in
 * Robolectric with the server stand-in running, calls login() as the game would, then plays the
 * player's guest login, printing what the app shows and what it sends to the game.
 */
package com.solmera.cdt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmera.fbsdk.utils.ResourceUtil;
import com.solmera.server.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameEngineStart {

	@Test
	public void start() throws Exception {
		GameServer.start(RuntimeEnvironment.getApplication());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7e5b4a60");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== MainActivity started; the game calls login()");
		main.login();
		Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== The app shows the login dialog:");
		print(dialog.getWindow().getDecorView());
		System.out.println("== The player taps the guest login");
		dialog.findViewById(ResourceUtil.getId(dialog.getContext(), "login_init_btn")).performClick();
		for (int i = 0; i < 250 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("== The app shows: " + ShadowToast.getTextOfLatestToast());
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("== The app sends to the game: " + item.msg);
		}
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("   [" + ((TextView) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
