/*
 * Flattens a contact into one row keyed by owner sdid plus contact id, with each multi-part
 * section of the contact held as a single string. fromContact copies the id and name as they are
 * and turns every other section into text with Contact.toString. toKeyValues then exposes the same
 * fields, all except sdid, as a map keyed by lowercase names. The getters carry @Field indices 0
 * to 16.
 */
package com.quararex.tuita.model;

import com.quararex.contact.Contact;
import com.quararex.storage.db.annotation.Entity;
import com.quararex.storage.db.annotation.Field;
import com.quararex.storage.db.annotation.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

/**
 * 联系人表
 */
@Entity(primaryKey = @PrimaryKey(fields = {"Sdid","Id"}))
public class UserContact {
	
	// fromContact never sets this, so a row built that way has a null sdid, and half of its
	// composite key is empty, until setSdid is called.
	String mSdid;
	/**
	 * 联系人的id
	 */
	String mId;
	
	String mName;
	
	String mEmails;
	
	String mEvents;
	
	String mGroups;
	
	String mIms;
	
	// Distinct from mName: this holds the Contact.toString form of c.names, while mName holds
	// c.name unchanged.
	String mNames;
	
	String mNotes;
	
	String mNicknames;
	
	String mOrgnizations;
	
	String mPhones;
	
	String mPhotos;
	
	String mPostals;
	
	String mRelations;
	
	String mSips;
	
	String mWebsites;

	@Field(index = 0)
	public String getSdid() {
		return mSdid;
	}

	public void setSdid(String sdid) {
		this.mSdid = sdid;
	}
	
	@Field(index = 1)
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}
	
	@Field(index = 2)
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	// The indices follow this getter order, not the order the fields are declared in: phones get 3
	// though mPhones is declared near the end.
	@Field(index = 3)
	public String getPhones() {
		return mPhones;
	}

	public void setPhones(String phone) {
		this.mPhones = phone;
	}

	@Field(index = 4)
	public String getEmails() {
		return mEmails;
	}

	public void setEmails(String email) {
		this.mEmails = email;
	}
	
	@Field(index = 5)
	public String getPostals() {
		return mPostals;
	}

	public void setPostals(String postal) {
		this.mPostals = postal;
	}
	
	@Field(index = 6)
	public String getOrgnizations() {
		return mOrgnizations;
	}

	public void setOrgnizations(String orgnization) {
		this.mOrgnizations = orgnization;
	}
	
	@Field(index = 7)
	public String getEvents() {
		return mEvents;
	}

	public void setEvents(String event) {
		this.mEvents = event;
	}
	
	@Field(index = 8)
	public String getGroups() {
		return mGroups;
	}

	public void setGroups(String group) {
		this.mGroups = group;
	}
	
	@Field(index = 9)
	public String getIms() {
		return mIms;
	}

	public void setIms(String im) {
		this.mIms = im;
	}
	
	@Field(index = 10)
	public String getNames() {
		return mNames;
	}

	public void setNames(String names) {
		this.mNames = names;
	}
	
	@Field(index = 11)
	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String note) {
		this.mNotes = note;
	}
	
	@Field(index = 12)
	public String getNicknames() {
		return mNicknames;
	}

	public void setNicknames(String nickname) {
		this.mNicknames = nickname;
	}
	
	@Field(index = 13)
	public String getPhotos() {
		return mPhotos;
	}

	public void setPhotos(String photos) {
		this.mPhotos = photos;
	}
	
	@Field(index = 14)
	public String getRelations() {
		return mRelations;
	}

	public void setRelations(String relation) {
		this.mRelations = relation;
	}
	
	@Field(index = 15)
	public String getSips() {
		return mSips;
	}

	public void setSips(String sip) {
		this.mSips = sip;
	}
	
	@Field(index = 16)
	public String getWebsites() {
		return mWebsites;
	}

	public void setWebsites(String website) {
		this.mWebsites = website;
	}

	// A null contact gives null. The fields are written directly, bypassing the setters, and every
	// section except id and name goes through Contact.toString.
	public static UserContact fromContact(Contact c) {
		if (c == null) return null;
		
		UserContact ret = new UserContact();
		ret.mId = c.id;
		ret.mName = c.name;
		ret.mEmails = Contact.toString(c.emails);
		ret.mEvents = Contact.toString(c.events);
		ret.mGroups = Contact.toString(c.groups);
		ret.mIms = Contact.toString(c.ims);
		ret.mNames = Contact.toString(c.names);
		ret.mNicknames = Contact.toString(c.nicknames);
		ret.mNotes = Contact.toString(c.notes);
		ret.mOrgnizations = Contact.toString(c.orgnizations);
		ret.mPhones = Contact.toString(c.phones);
		ret.mPhotos = Contact.toString(c.photos);
		ret.mPostals = Contact.toString(c.postals);
		ret.mRelations = Contact.toString(c.relations);
		ret.mSips = Contact.toString(c.sips);
		ret.mWebsites = Contact.toString(c.websites);
		
		return ret;
	}

	// Builds a new HashMap on each call with 16 entries, one per field except mSdid. A null field
	// still appears as a key mapped to null, since HashMap accepts null values.
	public Map<String, String> toKeyValues() {
		Map<String, String> k = new HashMap<String, String>();
		k.put("id", mId);
		k.put("name", mName);
		k.put("emails", mEmails);
		k.put("events", mEvents);
		k.put("groups", mGroups);
		k.put("ims", mIms);
		k.put("names", mNames);
		k.put("nicknames", mNicknames);
		k.put("notes", mNotes);
		k.put("orgnizations", mOrgnizations);
		k.put("phones", mPhones);
		k.put("photos", mPhotos);
		k.put("postals", mPostals);
		k.put("relations", mRelations);
		k.put("sips", mSips);
		k.put("websites", mWebsites);
		return k;
	}
}
