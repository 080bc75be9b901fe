/*
 * Holds a long id, -1 by default, and a name string; toJson emits them as "id" and "name" and
 * returns null when a put throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Group  implements  Entity {
	
	public long id = -1;
	public String name;
	
	public Group(long iId, String iName) {
		id = iId;
		name = iName;
	};
	
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("id", id);
			obj.put("name", name);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

}
