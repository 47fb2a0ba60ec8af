/*
 * Stand-in for the Facebook SDK 3.x LoginButton (a sign-in service, not rebuilt here): a click
 * opens a session for the user signed in on this device, with no login screen, then fetches
 * that user from Graph and hands it to the user-info callback.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;

public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private List<String> readPermissions;
	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("facebook", "open session for " + readPermissions);
				Session session = new Session();
				session.open();
				new Request(session, "/me", null, HttpMethod.GET, new Request.Callback() {
					public void onCompleted(Response response) {
						if (userInfoChangedCallback != null) {
							userInfoChangedCallback.onUserInfoFetched((GraphUser) response.getGraphObject());
						}
					}
				}).executeAsync();
			}
		});
	}

	/**
	 * The permissions are only logged here. The SDK asks the user to grant them.
	 */
	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}
}
