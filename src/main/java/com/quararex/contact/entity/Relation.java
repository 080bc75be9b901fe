/*
 * Pairs an integer type, -1 by default, with a name string; toJson copies them under "type" and
 * "name" and returns null if building the object throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Relation  implements Entity {
	
	public int type = -1;
	public String name;
	
	public Relation(int iType, String iName) {
		type = iType;
		name = iName;
	};
	
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("type", type);
			obj.put("name", name);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

}
