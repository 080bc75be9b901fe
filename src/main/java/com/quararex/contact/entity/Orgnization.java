/*
 * Holds an integer type, -1 until set, and a company string; toJson copies both under "type" and
 * "company" and returns null if building the object throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Orgnization  implements Entity {
	
	public int type = -1;
	public String company;
	
	public Orgnization(int iType, String iCompany) {
		type = iType;
		company = iCompany;
	};
	
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("type", type);
			obj.put("company", company);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

}
