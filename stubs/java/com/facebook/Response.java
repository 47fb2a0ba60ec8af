/* Stand-in for the Facebook SDK 3.x (a sign-in service, not rebuilt here): a Graph call's answer. */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {
	private final JSONObject json;

	Response(JSONObject json) {
		this.json = json;
	}

	/**
	 * The answer's object, or null when the call failed
	 */
	public GraphObject getGraphObject() {
		if (json == null) {
			return null;
		}
		return new GraphUser() {
			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
	}
}
