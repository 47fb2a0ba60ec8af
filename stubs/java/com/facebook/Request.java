/*
 * Stand-in for the Facebook SDK 3.x Request (a sign-in service, not rebuilt here): executeAsync
 * sends the GET to the Graph address that the system property facebook.graph.url names (the
 * server stand-in sets it) and hands the answer to the callback on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final String graphPath;
	private final HttpMethod httpMethod;
	private final Callback callback;

	/**
	 * Session and parameters are ignored here. The SDK sends the token and parameters with the
	 * call.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.graphPath = graphPath;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public void executeAsync() {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				JSONObject json = null;
				try {
					URL url = new URL(System.getProperty("facebook.graph.url") + graphPath);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod(httpMethod.name());
					InputStream is = conn.getInputStream();
					json = new JSONObject(new String(is.readAllBytes(), "UTF-8"));
					is.close();
				} catch (Exception e) {
					Log.e("facebook", "Graph " + graphPath + " failed: " + e);
				}
				final Response response = new Response(json);
				handler.post(new Runnable() {
					public void run() {
						callback.onCompleted(response);
					}
				});
			}
		}.start();
	}
}
