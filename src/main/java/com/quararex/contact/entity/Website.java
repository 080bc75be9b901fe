/*
 * Pairs an integer type, -1 by default, with a url string; toJson puts them under "type" and "url"
 * in a new JSONObject, returning null on any exception.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Website  implements Entity {
	
	public int type = -1;
	public String url;

	public Website(int iType, String iUrl) {
		type = iType;
		url = iUrl;
	};
	
	public JSONObject toJson() {
		JSONObject obj = null; 
		try {
			obj = new JSONObject();
			obj.put("type", type);
			obj.put("url", url);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

}
