/*
 * Wraps a byte array; toJson never reads that array and passes a null value for the "blob" key,
 * returning null only if the put throws.
 */
package com.quararex.contact.entity;

import com.quararex.contact.Entity;

import org.json.JSONObject;

public class Photo  implements Entity {
	
	public byte[] blob;
	
	public Photo(byte[] iBlob) {
		blob = iBlob;
	};
	
	public JSONObject toJson() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("blob", (Object)null);
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

}
