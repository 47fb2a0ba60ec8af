/* Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt here): a Graph object. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
