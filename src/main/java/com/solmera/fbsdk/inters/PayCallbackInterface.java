/*
 * Pay outcome listener: PayUtils calls onPayFailure when a request fails or is refused.
 */
package com.solmera.fbsdk.inters;

public interface PayCallbackInterface {
	void onPaySuccess();

	void onPayFailure();

	void onPaySuccess(int amount, int num);
}
