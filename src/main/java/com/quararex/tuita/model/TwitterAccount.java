/*
 * Holds an account name and password and converts them to and from a JSON object with the keys
 * "account" and "password". toJson builds the object, toJsonString returns the same object as
 * text, and fromJson reads it back. Each conversion prints the stack trace and returns null on any
 * exception instead of throwing.
 */
package com.quararex.tuita.model;

import org.json.JSONObject;

public class TwitterAccount {

	String mAccount;
	
	String mPassword;
	
	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		this.mAccount = account;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String toJsonString() {
		String ret = null;
		try {
			JSONObject json = new JSONObject();
			json.put("account", mAccount);
			json.put("password", mPassword);
			ret = json.toString();
		} catch (Exception e) { 
			e.printStackTrace(); 
			return null; 
		}
		
		return ret;
	}
	
	public JSONObject toJson() {
		JSONObject ret = null;
		try {
			ret = new JSONObject();
			ret.put("account", mAccount);
			ret.put("password", mPassword);
		} catch (Exception e) { 
			e.printStackTrace(); 
			return null;
		}
		
		return ret;
	}
	
	/**
	 * getString throws when a key is absent, so JSON lacking "password" yields null rather than a
	 * half-filled account.
	 */
	public static TwitterAccount fromJson(String json) {
		TwitterAccount ret;
		try {
			JSONObject obj = new JSONObject(json);
			ret = new TwitterAccount();
			ret.setAccount(obj.getString("account"));
			ret.setPassword(obj.getString("password"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return ret;
	}
}
