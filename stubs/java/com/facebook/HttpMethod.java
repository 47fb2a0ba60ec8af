/* Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt here): a Graph call's method. */
package com.facebook;

/**
 * Only GET here. The SDK also has POST and DELETE.
 */
public enum HttpMethod {
	GET
}
