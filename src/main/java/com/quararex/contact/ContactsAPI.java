/*
 * Defines the contact-reading operations and picks an implementation for the running platform.
 * getAPI returns ContactsAPISdk5 on API level 5 (Eclair) or later and ContactsAPISdk3 below that.
 * Callers either fetch whole contacts through getContactList or query one kind of data for one
 * contact id. The group map from getGroupList is passed into getGroupMembershipList so group names
 * can be attached to memberships.
 */
package com.quararex.contact;

import android.content.Context;
import android.os.Build;

import com.quararex.contact.api.ContactsAPISdk3;
import com.quararex.contact.api.ContactsAPISdk5;
import com.quararex.contact.entity.Email;
import com.quararex.contact.entity.Event;
import com.quararex.contact.entity.Group;
import com.quararex.contact.entity.GroupMembership;
import com.quararex.contact.entity.Im;
import com.quararex.contact.entity.Name;
import com.quararex.contact.entity.Nickname;
import com.quararex.contact.entity.Note;
import com.quararex.contact.entity.Orgnization;
import com.quararex.contact.entity.Phone;
import com.quararex.contact.entity.Photo;
import com.quararex.contact.entity.Postal;
import com.quararex.contact.entity.Relation;
import com.quararex.contact.entity.Sip;
import com.quararex.contact.entity.Website;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ContactsAPI {

	/**
	 * Creates a new instance on every call. Example: SDK_INT 4 selects ContactsAPISdk3, while
	 * SDK_INT 5 or higher selects ContactsAPISdk5.
	 */
	public static ContactsAPI getAPI(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			return new ContactsAPISdk5();
		} else {
			return new ContactsAPISdk3();
		}
	}

	public abstract List<Contact> getContactList(Context ctx);
	/**
	 * Keyed by group id; the LinkedHashMap keeps groups in the order they were inserted.
	 */
	public abstract LinkedHashMap<Long, Group> getGroupList(Context ctx);
	
	public abstract List<Email> getEmailList(Context ctx,String contactId);
	public abstract List<Event> getEventList(Context ctx,String contactId);
	/**
	 * Takes a group map keyed by group id, such as getGroupList returns, so an implementation can
	 * look up group names instead of querying them for each contact.
	 */
	public abstract List<GroupMembership> getGroupMembershipList(Context ctx,String contactId,Map<Long, Group> groups);
	public abstract List<Im> getImList(Context ctx,String contactId);
	public abstract List<Name> getNameList(Context ctx,String contactId);
	public abstract List<Nickname> getNicknameList(Context ctx,String contactId);
	public abstract List<Note> getNoteList(Context ctx,String contactId);
	public abstract List<Orgnization> getOrgnizationList(Context ctx,String contactId);
	public abstract List<Phone> getPhoneList(Context ctx,String contactId);
	public abstract List<Photo> getPhotoList(Context ctx,String contactId);
	public abstract List<Postal> getPostalList(Context ctx,String contactId);
	public abstract List<Relation> getRelationList(Context ctx,String contactId);
	public abstract List<Sip> getSipList(Context ctx,String contactId);
	public abstract List<Website> getWebsiteList(Context ctx,String contactId);
}
