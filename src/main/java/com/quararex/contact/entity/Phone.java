/*
 * Pairs an integer type, -1 by default, with a number string; toJson writes them under "type" and
 * "number", returning null when a put throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Phone  implements Entity {
	
	public int type = -1;
	public String number;

	public Phone(int iType, String iNumber) {
		type = iType;
		number = iNumber;
	};

	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("type", type);
			obj.put("number", number);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
	
}
