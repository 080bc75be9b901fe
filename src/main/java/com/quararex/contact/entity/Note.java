/*
 * Wraps a single note string; toJson returns a JSONObject whose only key is "note", or null if the
 * put throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Note  implements Entity {
	
	public String note;
	
	public Note(String iNote) {
		note = iNote;
	};
	
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("note", note);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

}
