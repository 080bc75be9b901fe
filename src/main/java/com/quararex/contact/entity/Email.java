/*
 * Holds an integer type, -1 until set, and an address string; toJson copies both into a new
 * JSONObject under "type" and "address", returning null if a put throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Email  implements Entity {
	
	public int type = -1;
	public String address;

	public Email(int iType, String iAddress) {
		type = iType;
		address = iAddress;
	}

	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("type", type);
			obj.put("address", address);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

}
