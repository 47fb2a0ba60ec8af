/*
 * Stand-in for the Facebook SDK 3.x Session (a sign-in service, not rebuilt here): a session
 * opens at once for the Facebook user signed in on this device, with no login screen, and each
 * change of state reaches the callbacks of the live UiLifecycleHelpers.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * One list for all sessions here, unlike the SDK's per-session callbacks.
	 */
	static final List<StatusCallback> sCallbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;

	public SessionState getState() {
		return state;
	}

	public void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED);
	}

	public void open() {
		setState(SessionState.OPENED);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(sCallbacks)) {
			callback.call(this, newState, null);
		}
	}
}
