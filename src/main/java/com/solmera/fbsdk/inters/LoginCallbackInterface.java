/*
 * Told a login's outcome: the account's kingnetid and token on success.
 */
package com.solmera.fbsdk.inters;

public interface LoginCallbackInterface {
	void onLoginSuccess(String kingnetid, String token);

	void onLoginFailure();
}
