/*
 * Pairs an integer type, -1 by default, with an account string; toJson copies them under "type"
 * and "account", returning null if a put throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Im  implements Entity {
	
	public int type = -1;
	public String account;

	public Im(int iType, String iAccount) {
		type = iType;
		account = iAccount;
	};
	
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("type", type);
			obj.put("account", account);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}
}
