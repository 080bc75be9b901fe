/*
 * Carries one recommended user's profile: sdid, nickname, info text, head, two int values for
 * relation and following, and an account string. It carries no @Entity; getSdid is the primary key
 * instead, through primaryKey = true on its @Field.
 */
package com.quararex.tuita.model;

import com.quararex.storage.db.annotation.Field;

public class RecommendUserInfo {
	
	String mSdid;
	
	String mNick;
	
	String mInfo;
	
	String mHead;
	
	int mRelation;
	
	/**
	 * The getter and setter call this Following despite the lower-case field name.
	 */
	int mfollowing;
	
	String mAccont;

	@Field(index = 6)
	public String getAccont() {
		return mAccont;
	}

	public void setAccont(String mAccont) {
		this.mAccont = mAccont;
	}

	@Field(index = 5)
	public int getFollowing() {
		return mfollowing;
	}

	public void setFollowing(int mFollwoing) {
		this.mfollowing = mFollwoing;
	}

	@Field(index = 4)
	public String getHead() {
		return mHead;
	}

	public void setHead(String mHead) {
		this.mHead = mHead;
	}
	
	@Field(index = 0, primaryKey = true)
	public String getSdid() {
		return mSdid;
	}

	public void setSdid(String mSdid) {
		this.mSdid = mSdid;
	}

	@Field(index = 1)
	public String getNick() {
		return mNick;
	}
	
	public void setNick(String mNick) {
		this.mNick = mNick;
	}
	
	@Field(index = 2)
	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String mInfo) {
		this.mInfo = mInfo;
	}
	
	@Field(index = 3)
	public int getRelation() {
		return mRelation;
	}

	public void setRelation(int mRelation) {
		this.mRelation = mRelation;
	}
}
