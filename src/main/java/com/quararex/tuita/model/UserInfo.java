/*
 * Holds the signed-in user's account, password, sdid, blog title, token with its update time, and
 * auto-login choice, with getAccount as the primary key. isActivated and isTokenExpired work out
 * state from these fields. clear nulls every field, after which isTokenExpired reports true.
 */
package com.quararex.tuita.model;

import android.text.TextUtils;

import com.quararex.storage.db.annotation.Field;

public class UserInfo {

	//user's account
	String mAccount;
	
	//user's password
	String mPassword;
	
	//Sdid
	String mSdid;
	
	//User blog title
	String mBlogTitle;
	
	//token
	String mToken;
	
	//last token update time
	Long mUpdateTime;
	
	//auto login switcher
	Boolean mAutoLogin;
	
	public void clear() {
		mAccount = null;
		mPassword = null;
		mSdid = null;
		mBlogTitle = null;
		mToken = null;
		mUpdateTime = null;
		mAutoLogin = null;
	}

	@Field(index = 0, primaryKey = true)
	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		this.mAccount = account;
	}
	
	@Field(index = 1)
	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String pwd) {
		this.mPassword = pwd;
	}
	
	@Field(index = 2)
	public String getSdid() {
		return mSdid;
	}
	
	public void setSdid(String sdid) {
		this.mSdid = sdid;
	}
	
	@Field(index = 3)
	public String getBlogTitle() {
		return mBlogTitle;
	}
	
	public void setBlogTitle(String title) {
		this.mBlogTitle = title;
	}
	
	@Field(index = 4)
	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}
	
	@Field(index = 5)
	public Long getUpdateTime() {
		return mUpdateTime;
	}
	
	public void setUpdateTime(Long time) {
		this.mUpdateTime = time;
	}
	
	/**
	 * 微博是否已经激活
	 * @return
	 */
	public boolean isActivated() {
		// A null or empty blog title counts as not activated; any non-empty title, even a single
		// space, counts as activated.
		return mBlogTitle != null && mBlogTitle.length() > 0;
	}
	
	/**
	 * token是否已经过期
	 * @return
	 */
	public boolean isTokenExpired() {
		
		// A missing token or update time counts as expired.
		if (mToken == null || mUpdateTime == null) return true;
		
		// Compares against wall-clock epoch milliseconds, so mUpdateTime must hold the same unit;
		// a clock set back gives a negative diff, which reads as not expired.
		long diff = System.currentTimeMillis() - mUpdateTime;
		
		// 30L forces long math: 30*24*3600*1000 = 2,592,000,000, above Integer.MAX_VALUE. A token
		// exactly 30 days old is still valid.
		return diff > 30L * 24 * 3600 * 1000;
	}
	
	/**
	 * auto login switcher
	 * @return
	 */
	@Field(index = 6)
	public Boolean getAutoLogin() {
		return mAutoLogin;
	}
	
	/**
	 * switch auto login
	 * @param autoLogin
	 */
	public void setAutoLogin(Boolean autoLogin) {
		this.mAutoLogin = autoLogin;
	}
}
