/*
 * Contract for objects that can render themselves as a JSONObject.
 */
package com.quararex.contact;

import org.json.JSONObject;

public interface Entity {

	public JSONObject toJson();
}
