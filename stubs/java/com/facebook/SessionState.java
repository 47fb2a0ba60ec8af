/* Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt here): a session's states. */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK has more states, such as OPENING and CLOSED_LOGIN_FAILED.
	 */
	CREATED, OPENED, CLOSED
}
