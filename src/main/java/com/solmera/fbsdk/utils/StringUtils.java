package com.solmera.fbsdk.utils;

import android.content.Context;
import android.provider.Settings;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String getLocalizedString(Context context, String name) {
		// An unknown name gives id 0, and getString then throws Resources.NotFoundException.
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	/**
	 * This device's id
	 */
	public static String getDeviceNo(Context context) {
		// This is the ANDROID_ID setting. AppTestBase sets it to a new value for each test.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isEmail(String str) {
		return str != null && str.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/**
	 * Facebook accounts are saved as the bare Facebook id; guests as "<tourist_text> <kingnetid>",
	 * e-mail users as the address.
	 */
	public static boolean isFBLogin(String name) {
		return name != null && name.matches("\\d+");
	}
}
