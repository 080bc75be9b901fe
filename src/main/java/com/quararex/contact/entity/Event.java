/*
 * Pairs an integer type, -1 by default, with an event string; toJson writes them under "type" and
 * "event" and returns null if building the object throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Event  implements Entity {
	
	public int type = -1;
	public String event;
	
	public Event(int iType, String iEvent) {
		type = iType;
		event = iEvent;
	};
	
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("type", type);
			obj.put("event", event);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

}
