/*
 * Reads the device address book through the legacy android.provider.Contacts provider and builds
 * Contact objects from it. getContactList walks the People table, builds the group map once, and
 * for every person calls each per-kind getter, each of which runs its own query filtered by that
 * person id. The querying getters share one contract: a null cursor, an empty result or an
 * exception outside the row loop yields null, while a row that fails to read is printed and
 * skipped. Every cursor opened here is closed in a finally block, and several getters return null
 * without running any query.
 */
package com.quararex.contact.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts;

import com.quararex.contact.Contact;
import com.quararex.contact.ContactsAPI;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactsAPISdk3 extends ContactsAPI {
	
	/**
	 * Returns the contacts read so far: an exception anywhere in the loop ends the walk but keeps
	 * the list. A null resolver or cursor gives an empty list, so the result is never null.
	 */
	public List<Contact> getContactList(Context ctx) {
		List<Contact> list = new LinkedList<Contact>();
		ContentResolver resolver = ctx.getContentResolver();
		if(resolver != null) {
			Cursor c = resolver.query(Contacts.People.CONTENT_URI, null, null, null, null);
			if(c != null){
				try {
					// Built once and shared by every contact's membership lookup, so group names
					// are resolved from memory. If it is null, each contact's memberships are null
					// too.
					Map<Long,Group> groupList = getGroupList(ctx);
					while(c.moveToNext()) {
						Contact cont = new Contact();
						// Kept as a string because every getter below takes it as the person-id
						// filter value.
						String id = c.getString(c.getColumnIndex(Contacts.People._ID));
						String name = c.getString(c.getColumnIndex(Contacts.People.DISPLAY_NAME));
						cont.id = id;
						cont.name = name;
						// Each setter receives whatever its getter returns, which may be null
						// rather than an empty list when the contact has no rows of that kind.
						cont.setPhones(getPhoneList(ctx, id));
						cont.setEmails(getEmailList(ctx, id));
						cont.setPostals(getPostalList(ctx, id));
						cont.setOrgnizations(getOrgnizationList(ctx, id));
						cont.setEvents(getEventList(ctx, id));
						cont.setGroupMemberships(getGroupMembershipList(ctx, id, groupList));
						cont.setIms(getImList(ctx, id));
						cont.setNames(getNameList(ctx, id));
						cont.setNotes(getNoteList(ctx, id));
						cont.setNicknames(getNicknameList(ctx, id));
						cont.setPhotos(getPhotoList(ctx, id));
						cont.setRelations(getRelationList(ctx, id));
						cont.setSips(getSipList(ctx, id));
						cont.setWebsites(getWebsiteList(ctx, id));
						
						list.add(cont);
					}
				}catch (Exception e) {
					e.printStackTrace();
				} finally {
					c.close();
				}
			}
		}
		return list;
	}
	
	/**
	 * Maps group id to a Group in cursor order. A repeated id keeps only the last row's name,
	 * because put replaces the earlier entry.
	 */
	public LinkedHashMap<Long, Group> getGroupList(Context ctx){
		ContentResolver resolver = ctx.getContentResolver();
		Cursor cursor = resolver.query(Contacts.Groups.CONTENT_URI, null, null, null, null);
		if(cursor == null) {
			return null;
		}
		try {
			// A fresh cursor sits before the first row, so isAfterLast is true here only when the
			// query matched nothing. An empty table therefore returns null, not an empty map.
			if(cursor.isAfterLast()) {
				return null;
			}
			LinkedHashMap<Long, Group> list = new LinkedHashMap<Long, Group>();
			while (cursor.moveToNext()) {
				// A failure on one row is printed and that row is left out; the remaining rows are
				// still read.
				try {
					long id = cursor.getLong(cursor.getColumnIndex(Contacts.Groups._ID));
					String name = cursor.getString(cursor.getColumnIndex(Contacts.Groups.NAME));
					list.put(id, new Group(id, name));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		// Reached only when an exception escapes the try block, after the cursor has been closed.
		return null;
	}
	
	@Override
	public List<Email> getEmailList(Context ctx,String contactId) {
		ContentResolver resolver = ctx.getContentResolver();
		// Email rows have a dedicated URI, so the person id alone is the selection. IM and postal
		// rows below share the general ContactMethods URI and add a KIND filter.
		Cursor cursor = resolver.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, Contacts.ContactMethods.PERSON_ID+ "=" + contactId, null, null);
		if(cursor == null) {
			return null;
		}
		try {
			if(cursor.isAfterLast()){
				return null;
			}
			List<Email> list = new LinkedList<Email>();
			while (cursor.moveToNext()) {
				try {
					int type = cursor.getInt(cursor.getColumnIndex(Contacts.ContactMethods.TYPE));
					String data = cursor.getString(cursor.getColumnIndex(Contacts.ContactMethods.DATA));
					list.add(new Email(type, data));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public List<Event> getEventList(Context ctx,String contactId) {
		//not support
		return null;
	}

	@Override
	public List<GroupMembership> getGroupMembershipList(Context ctx,
			String contactId, Map<Long, Group> groups) {
		// Without the group map no names can be attached, so the method returns null before
		// querying.
		if(groups == null) {
			return null;
		}
		ContentResolver resolver = ctx.getContentResolver();
		Cursor cursor = resolver.query(Contacts.GroupMembership.CONTENT_URI, null, Contacts.GroupMembership.PERSON_ID+"="+contactId, null, null);
		if(cursor == null) {
			return null;
		}
		try {
			if(cursor.isAfterLast()){
				return null;
			}
			List<GroupMembership> list = new LinkedList<GroupMembership>();
			while (cursor.moveToNext()) {
				try {
					long id = cursor.getLong(cursor.getColumnIndex(Contacts.GroupMembership.GROUP_ID));
					// Example: a row with GROUP_ID 7 that is absent from the map still yields
					// GroupMembership(7, null) rather than being dropped.
					Group group = groups.get(id);
					list.add(new GroupMembership(id, group != null?group.name:null));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public List<Im> getImList(Context ctx,String contactId) {
		ContentResolver resolver = ctx.getContentResolver();
		// IM entries share the ContactMethods table with other kinds, so KIND is bound as a second
		// argument next to the person id to keep only IM rows.
		String selection = Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = ?";
		String[] selectionArgs = new String[]{contactId, String.valueOf(Contacts.KIND_IM)};
		Cursor cursor = resolver.query(Contacts.ContactMethods.CONTENT_URI, null, selection, selectionArgs, null);
		if(cursor == null){
			return null;
		}
		try {
			if(cursor.isAfterLast()) {
				return null;
			}
			List<Im> list = new LinkedList<Im>();
			while (cursor.moveToNext()) {
				try {
					int type = cursor.getInt(cursor.getColumnIndex(Contacts.ContactMethods.TYPE));
					String data = cursor.getString(cursor.getColumnIndex(Contacts.ContactMethods.DATA));
					list.add(new Im(type, data));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public List<Name> getNameList(Context ctx,String contactId) {
		return null;
	}

	@Override
	public List<Nickname> getNicknameList(Context ctx,String contactId) {
		return null;
	}

	@Override
	public List<Note> getNoteList(Context ctx,String contactId) {
		return null;
	}
	@Override
	public List<Orgnization> getOrgnizationList(Context ctx,String contactId) {
		ContentResolver resolver = ctx.getContentResolver();
		String selection = Contacts.Organizations.PERSON_ID + " = ?";
		String[] selectionArgs = new String[]{contactId};
		Cursor cursor = resolver.query(Contacts.Organizations.CONTENT_URI, null, selection, selectionArgs, null);
		if(cursor == null) {
			return null;
		}
		try {
			if(cursor.isAfterLast()){
				return null;
			}
			List<Orgnization> list = new LinkedList<Orgnization>();
			while (cursor.moveToNext()) {
				try {
					int type = cursor.getInt(cursor.getColumnIndex(Contacts.Organizations.TYPE));
					// Only the organization type and the company name are read from each row.
					String data = cursor.getString(cursor.getColumnIndex(Contacts.Organizations.COMPANY));
					list.add(new Orgnization(type, data));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public List<Phone> getPhoneList(Context ctx,String contactId) {
		ContentResolver resolver = ctx.getContentResolver();
		// Phone rows are filtered by person id alone; TYPE supplies the type code and NUMBER the
		// number text.
		Cursor cursor = resolver.query(Contacts.Phones.CONTENT_URI, null, Contacts.Phones.PERSON_ID+"="+contactId, null, null);
		if(cursor == null) {
			return null;
		}
		try {
			if(cursor.isAfterLast()){
				return null;
			}
			List<Phone> list = new LinkedList<Phone>();
			while (cursor.moveToNext()) {
				try {
					int type = cursor.getInt(cursor.getColumnIndex(Contacts.Phones.TYPE));
					String data = cursor.getString(cursor.getColumnIndex(Contacts.Phones.NUMBER));
					list.add(new Phone(type, data));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public List<Photo> getPhotoList(Context ctx,String contactId) {
		ContentResolver resolver = ctx.getContentResolver();
		Cursor cursor = resolver.query(Contacts.Photos.CONTENT_URI, null, Contacts.Photos.PERSON_ID+"="+contactId, null, null);
		if(cursor == null) {
			return null;
		}
		try {
			if(cursor.isAfterLast()){
				return null;
			}
			List<Photo> list = new LinkedList<Photo>();
			// rows are walked but no photo data is read
			while (cursor.moveToNext()) {
			}
			return list;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public List<Postal> getPostalList(Context ctx,String contactId) {
		ContentResolver resolver = ctx.getContentResolver();
		// Same filter shape as getImList, with KIND_POSTAL as the bound kind. The DATA column
		// becomes the Postal value.
		String selection = Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = ?";
		String[] selectionArgs = new String[]{contactId, String.valueOf(Contacts.KIND_POSTAL)};
		Cursor cursor = resolver.query(Contacts.ContactMethods.CONTENT_URI, null, selection, selectionArgs, null);
		if(cursor == null){
			return null;
		}
		try {
			if(cursor.isAfterLast()) {
				return null;
			}
			List<Postal> list = new LinkedList<Postal>();
			while (cursor.moveToNext()) {
				try {
					int type = cursor.getInt(cursor.getColumnIndex(Contacts.ContactMethods.TYPE));
					String data = cursor.getString(cursor.getColumnIndex(Contacts.ContactMethods.DATA));
					list.add(new Postal(type, data));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return list;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return null;
		
	}

	/**
	 * Returns null without querying, so getContactList hands null to setRelations for every
	 * contact.
	 */
	@Override
	public List<Relation> getRelationList(Context ctx,String contactId) {
		return null;
		
	}

	@Override
	public List<Sip> getSipList(Context ctx,String contactId) {
		return null;
		
	}

	/**
	 * Like the other getters that run no query, this returns null on every call.
	 */
	@Override
	public List<Website> getWebsiteList(Context ctx,String contactId) {
		return null;
		
	}
}
