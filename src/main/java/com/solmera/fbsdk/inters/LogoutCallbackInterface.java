/*
 * Listener that the user center's logout runs, as the tests check.
 */
package com.solmera.fbsdk.inters;

public interface LogoutCallbackInterface {
	void onLogout();
}
