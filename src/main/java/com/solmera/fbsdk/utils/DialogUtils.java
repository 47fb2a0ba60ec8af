/*
 * Small UI helpers. getLoadingDialog dismisses the caller's previous dialog and builds a new
 * progress dialog, which the caller must show. showToast shows a short toast.
 */
package com.solmera.fbsdk.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class DialogUtils {

	/**
	 * A new loading dialog showing the message; the old one is dismissed.
	 */
	public static Dialog getLoadingDialog(Context context, Dialog dialog, String message) {
		if (dialog != null) {
			dialog.dismiss();
		}
		ProgressDialog loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage(message);
		// The back key cannot close it, so the answer handler has to dismiss it.
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
