/*
 * Reads the device address book through the contacts content provider and turns it into Contact
 * objects. getContactList walks the contacts table and, for each contact, calls one reader per
 * kind (phones, emails, addresses and so on). Each of those readers queries the shared data table,
 * filtered by contact ID and the kind's MIME type. The group table is read once up front so that
 * membership rows can carry a group title. Provider URIs, column names and MIME types are resolved
 * by reflection into static fields of the nested Meta classes. The per-kind and group readers
 * close their cursors, print and swallow exceptions, and return null rather than an empty result
 * when the query fails or finds no rows.
 */
package com.quararex.contact.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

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
import com.quararex.util.ReflectUtil;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The overrides take a Context and get their own ContentResolver each time, so they share no state
 * between calls and can run in any order. The one exception is getGroupMembershipList, which needs
 * the map produced by getGroupList.
 */
public class ContactsAPISdk5 extends ContactsAPI{

	/**
	 * Builds one Contact per contacts-table row and fills each field with a separate data-table
	 * query. A book of N contacts therefore costs up to 2 + 14N provider queries; for example, 100
	 * contacts means up to 1402. Returns an empty list when there is no resolver or the query
	 * gives no cursor. Per-kind lists can be null for a contact with no rows of that kind.
	 */
	@Override
	public List<Contact> getContactList(Context cntext) {
		List<Contact> datas = new LinkedList<Contact>();
        ContentResolver resolver = cntext.getContentResolver();
        if (resolver != null) {
        	Cursor cursor = resolver.query(ContactsMeta.uri, null, null, null, null);
            if (cursor != null) {
            	try {
            		// Loaded once before the loop, so every contact's membership rows are resolved
            		// against the same map instead of re-querying groups. If this is null,
            		// getGroupMembershipList returns null for every contact.
            		Map<Long, Group> groupList = getGroupList(cntext);
	                while(cursor.moveToNext()) {
	                    Contact contact = new Contact();
	                    // Kept as a string because each per-kind reader binds it directly as the
	                    // selection argument for its query.
	                    String id = cursor.getString(cursor.getColumnIndex(ContactsMeta.ID));
	                    String name = cursor.getString(cursor.getColumnIndex(ContactsMeta.NAME));
	                    contact.id = id;
	                    contact.name = name;
	                    contact.setPhones(getPhoneList(cntext, id));
	                    contact.setEmails(getEmailList(cntext, id));
	                    contact.setPostals(getPostalList(cntext, id));
	                    contact.setOrgnizations(getOrgnizationList(cntext, id));
	                    contact.setEvents(getEventList(cntext, id));
	                    contact.setGroupMemberships(getGroupMembershipList(cntext, id, groupList));
	                    contact.setIms(getImList(cntext, id));
	                    contact.setNames(getNameList(cntext, id));
	                    contact.setNotes(getNoteList(cntext, id));
	                    contact.setNicknames(getNicknameList(cntext, id));
	                    contact.setPhotos(getPhotoList(cntext, id));
	                    contact.setRelations(getRelationList(cntext, id));
	                    contact.setSips(getSipList(cntext, id));
	                    contact.setWebsites(getWebsiteList(cntext, id));
	                    datas.add(contact);
	                }
	                
	                
	            } catch (Exception e) {
	            	// Any exception here ends the loop, but datas is still returned. A failure
	            	// while building contact k leaves contacts 0 to k-1 in the result, and the
	            	// failed contact is dropped.
	            	e.printStackTrace();
	            } finally{
	            	// Runs on both normal completion and exception, so the contacts cursor is
	            	// released even when a reader throws partway through.
	            	cursor.close();
	            }
            }
        }
        return datas;
	}

	/**
	 * Maps each group row's ID to a Group holding its title, keeping the provider's row order. A
	 * repeated ID keeps the last row's title because put overwrites. Returns null rather than an
	 * empty map when there is no cursor, no rows, or a failure outside the per-row handler.
	 */
	@Override
	public LinkedHashMap<Long, Group> getGroupList(Context cntext) {
		ContentResolver resolver = cntext.getContentResolver();
        Cursor cursor = resolver.query(GroupMeta.uri, null, null, null, null);
        if(cursor == null){
            return null;
        }
        try {
        	// A freshly returned cursor sits before its first row, so this check is true only when
        	// the result is empty. An empty group table therefore yields null, and every contact
        	// then gets null memberships.
        	if(cursor.isAfterLast()){
                return null;
            }
        	LinkedHashMap<Long, Group> datas = new LinkedHashMap<Long, Group>();
            while (cursor.moveToNext()) {
            	// Per-row guard: a row whose columns cannot be read is skipped and the loop
            	// continues with the next row.
            	try {
	                long id = cursor.getLong(cursor.getColumnIndex(GroupMeta.ID));
	                String name = cursor.getString(cursor.getColumnIndex(GroupMeta.NAME));
	                datas.put(id, new Group(id, name));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            // Returning from inside try still runs the finally block, so the cursor is closed
            // before the map reaches the caller.
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        // Reached only after the outer catch has printed a failure that happened outside the
        // per-row handler.
        return null;
	}
	
	/**
	 * Reads this contact's email rows from the shared data table. The per-kind readers below
	 * repeat this same shape and differ only in the MIME filter and the columns they read.
	 */
	@Override
	public List<Email> getEmailList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        // Only the contact ID is bound through the placeholder. The MIME type is spliced into the
        // SQL text as a quoted literal, giving CONTACT_ID=? AND MIMETYPE='<kind type>' with the
        // column names resolved at run time.
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + EmailMeta.mime + "'";
        // String.valueOf turns a null contactId into the text null, so the argument array never
        // holds a null element.
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	// Same empty-result test as in getGroupList. A contact with no email rows yields null,
        	// not an empty list.
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Email> datas = new LinkedList<Email>();
            while (cursor.moveToNext()) {
            	try {
	                // Both columns are generic data-table names: TYPE is DATA2 and EMAIL is DATA1,
	                // resolved in EmailMeta.
	                int type = cursor.getInt(cursor.getColumnIndex(EmailMeta.TYPE));
	                String email = cursor.getString(cursor.getColumnIndex(EmailMeta.EMAIL));
	                datas.add(new Email(type, email));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Collects the contact's event rows as a type code plus the raw date text. The date is passed
	 * on unparsed.
	 */
	@Override
	public List<Event> getEventList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + EventMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Event> datas = new LinkedList<Event>();
            while (cursor.moveToNext()) {
            	try {
            		int type = cursor.getInt(cursor.getColumnIndex(EventMeta.TYPE));
            		String date = cursor.getString(cursor.getColumnIndex(EventMeta.DATE));
            		datas.add(new Event(type, date));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Turns each membership row into the group's row ID plus its title, looked up in groupList. A
	 * null map returns null before any query is made. An ID missing from the map gives a
	 * membership whose name is null.
	 */
	@Override
	public List<GroupMembership> getGroupMembershipList(Context cntext, String contactId, Map<Long, Group> groupList) {
		if(groupList == null){
			return null;
		}
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + GroupMembershipMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<GroupMembership> datas = new LinkedList<GroupMembership>();
            while (cursor.moveToNext()) {
            	try {
	                // Read with getInt, then widened to long. It has to be a long so that
	                // autoboxing yields a Long equal to the map's Long keys; an int would box to
	                // Integer and every lookup would miss.
	                long groupMembershipid = cursor.getInt(cursor.getColumnIndex(GroupMembershipMeta.ID));
	                Group group = groupList.get(groupMembershipid);
	                datas.add(new GroupMembership(groupMembershipid, group == null ? null : group.name));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Reads IM rows and stores the protocol column (DATA5, see ImMeta) as the Im type, instead of
	 * the DATA2 type column that most other kinds use.
	 */
	@Override
	public List<Im> getImList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + ImMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Im> datas = new LinkedList<Im>();
            while (cursor.moveToNext()) {
            	try {
	                int type = cursor.getInt(cursor.getColumnIndex(ImMeta.PROTOCOL));
	                String account = cursor.getString(cursor.getColumnIndex(ImMeta.ACCOUNT));
	                datas.add(new Im(type, account));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Reads StructuredName rows, taking only DATA1, the provider's display-name column for that
	 * kind, together with a fixed type.
	 */
	@Override
	public List<Name> getNameList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + NameMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Name> datas = new LinkedList<Name>();
            while (cursor.moveToNext()) {
            	try {
                    int type = -1; // StructuredName rows have no type column
                    String name = cursor.getString(cursor.getColumnIndex(NameMeta.NAME));
                    datas.add(new Name(type, name));
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Each nickname row yields its DATA1 text and its DATA2 type code.
	 */
	@Override
	public List<Nickname> getNicknameList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + NicknameMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Nickname> datas = new LinkedList<Nickname>();
            while (cursor.moveToNext()) {
            	try {
	                int type = cursor.getInt(cursor.getColumnIndex(NicknameMeta.TYPE));
	                String name = cursor.getString(cursor.getColumnIndex(NicknameMeta.NAME));
	                datas.add(new Nickname(type, name));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}


	/**
	 * Notes carry only text, so each Note is built from DATA1 alone with no type.
	 */
	@Override
	public List<Note> getNoteList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + NoteMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Note> datas = new LinkedList<Note>();
            while (cursor.moveToNext()) {
            	try {
	                String note = cursor.getString(cursor.getColumnIndex(NoteMeta.NOTE));
	                datas.add(new Note(note));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Takes COMPANY (DATA1) and TYPE (DATA2); any other organization columns in the row are not
	 * read.
	 */
	@Override
	public List<Orgnization> getOrgnizationList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + OrgnizationMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Orgnization> datas = new LinkedList<Orgnization>();
            while (cursor.moveToNext()) {
            	try {
                    int type = cursor.getInt(cursor.getColumnIndex(OrgnizationMeta.TYPE));
                    String orgnization = cursor.getString(cursor.getColumnIndex(OrgnizationMeta.COMPANY));
                    datas.add(new Orgnization(type, orgnization));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}


	/**
	 * Returns each number as stored in DATA1, with its DATA2 type code and no normalization. For
	 * every contact this is the first per-kind query getContactList issues.
	 */
	@Override
	public List<Phone> getPhoneList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + PhoneMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Phone> datas = new LinkedList<Phone>();
            while (cursor.moveToNext()) {
            	try {
	                int type = cursor.getInt(cursor.getColumnIndex(PhoneMeta.TYPE));
	                String number = cursor.getString(cursor.getColumnIndex(PhoneMeta.NUMBER));
	                datas.add(new Phone(type, number));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}


	@Override
	public List<Photo> getPhotoList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + PhotoMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Photo> datas = new LinkedList<Photo>();
            while (cursor.moveToNext()) {
            	// photo rows are walked through but not read
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * ADDRESS is DATA1, the formatted-address column of StructuredPostal, so the whole address
	 * comes back as one string paired with its type code.
	 */
	@Override
	public List<Postal> getPostalList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + PostalMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Postal> datas = new LinkedList<Postal>();
            while (cursor.moveToNext()) {
            	try {
	                int type = cursor.getInt(cursor.getColumnIndex(PostalMeta.TYPE));
	                String address = cursor.getString(cursor.getColumnIndex(PostalMeta.ADDRESS));
	                datas.add(new Postal(type, address));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Reads the related person's name from DATA1 and the relation type code from DATA2.
	 */
	@Override
	public List<Relation> getRelationList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + RelationMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Relation> datas = new LinkedList<Relation>();
            while (cursor.moveToNext()) {
            	try {
	                int type = cursor.getInt(cursor.getColumnIndex(RelationMeta.TYPE));
	                String name = cursor.getString(cursor.getColumnIndex(RelationMeta.NAME));
	                datas.add(new Relation(type, name));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Reads SIP addresses from DATA1 with their DATA2 type code, using the same null-on-empty
	 * pattern.
	 */
	@Override
	public List<Sip> getSipList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + SipMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Sip> datas = new LinkedList<Sip>();
            while (cursor.moveToNext()) {
            	try {
                    int type = cursor.getInt(cursor.getColumnIndex(SipMeta.TYPE));
                    String address = cursor.getString(cursor.getColumnIndex(SipMeta.ADDRESS));
                    datas.add(new Sip(type, address));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}

	/**
	 * Returns each website's URL text from DATA1 with its DATA2 type, unvalidated.
	 */
	@Override
	public List<Website> getWebsiteList(Context cntext, String contactId) {
		ContentResolver resolver = cntext.getContentResolver();
        String selection = DataMeta.CONTACT_ID + "=? AND " + DataMeta.MIMETYPE + "='" + WebsiteMeta.mime + "'";
        Cursor cursor = resolver.query(DataMeta.uri, null, selection, new String[]{String.valueOf(contactId)}, null);
        if(cursor == null){
            return null;
        }
        try {
        	if(cursor.isAfterLast()){
                return null;
            }
        	List<Website> datas = new LinkedList<Website>();
            while (cursor.moveToNext()) {
            	try {
	                int type = cursor.getInt(cursor.getColumnIndex(WebsiteMeta.TYPE));
	                String url = cursor.getString(cursor.getColumnIndex(WebsiteMeta.URL));
	                datas.add(new Website(type, url));
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
            }
            return datas;
        } catch (Exception e) {
        	e.printStackTrace();
		} finally{
			cursor.close();
		}
        return null;
	}
	
	// ContactsContract classes, columns and constants, looked up by reflection
	public static class ContactsContactMeta {
		/**
		 * Root of every lookup; every other Meta class reaches ContactsContract through this
		 * field, either directly or through DataKindsMeta.
		 */
		public static final Class cls = ReflectUtil.getClass("android.provider.ContactsContract");
	}
	
	/**
	 * Holds the per-kind classes (Email, Phone and so on) from which each kind's Meta class
	 * resolves its MIME type.
	 */
	public static class DataKindsMeta {
		public static final Class cls = ReflectUtil.getClass(ContactsContactMeta.cls, "CommonDataKinds");
	}
	
	/**
	 * Describes the shared data table: every per-kind reader queries its URI, and its generic
	 * DATAn names serve as column names for all kinds. Kind Meta classes read DataMeta.cls in
	 * their initializers, so Java initializes DataMeta the first time any of them is touched.
	 */
	public static class DataMeta {
		public static final Class cls = ReflectUtil.getClass(ContactsContactMeta.cls, "Data");
		public static final Uri uri  = (Uri) ReflectUtil.getStaticField(cls, "CONTENT_URI");
		public static final String CONTACT_ID = (String) ReflectUtil.getStaticField(cls, "CONTACT_ID");
		public static final String MIMETYPE = (String) ReflectUtil.getStaticField(cls, "MIMETYPE");
	}
	
	/**
	 * The contacts table read by getContactList. NAME resolves to DISPLAY_NAME_PRIMARY, which
	 * becomes each Contact's name.
	 */
	public static class ContactsMeta {
		public static final Class cls = ReflectUtil.getClass(ContactsContactMeta.cls, "Contacts");
		public static final Uri uri  = (Uri) ReflectUtil.getStaticField(cls, "CONTENT_URI");
		public static final String ID = (String) ReflectUtil.getStaticField(cls, "_ID");
		public static final String NAME = (String) ReflectUtil.getStaticField(cls, "DISPLAY_NAME_PRIMARY");
	}

	/**
	 * Group rows are keyed by _ID and named by TITLE. Membership rows point back to these IDs
	 * through GroupMembershipMeta.ID.
	 */
	public static class GroupMeta {
		public static final Class cls = ReflectUtil.getClass(ContactsContactMeta.cls, "Groups");
		public static final Uri uri  = (Uri) ReflectUtil.getStaticField(cls, "CONTENT_URI");
		public static final String ID = (String) ReflectUtil.getStaticField(cls, "_ID");
		public static final String NAME = (String) ReflectUtil.getStaticField(cls, "TITLE");
	}
	
	/**
	 * Column names come from DataMeta.cls rather than the Email class, so EMAIL and TYPE are the
	 * raw DATA1 and DATA2 names. Only the MIME type comes from the kind class.
	 */
	public static class EmailMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Email");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String EMAIL = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
	}
	
	/**
	 * Columns follow the same DATA1/DATA2 pattern. The two int constants use the lookup form that
	 * takes 0 as an extra argument and is assigned straight to an int, so no cast is needed.
	 */
	public static class EventMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Event");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String DATE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
		public static final int TYPE_BIRTH = ReflectUtil.getStaticField(cls, "TYPE_BIRTHDAY", 0);
		public static final int TYPE_ANNIVERSARY = ReflectUtil.getStaticField(cls, "TYPE_ANNIVERSARY", 0);
	}
	
	/**
	 * DATA1 in membership rows holds the Groups row ID that getGroupMembershipList matches against
	 * the keys from getGroupList.
	 */
	public static class GroupMembershipMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "GroupMembership");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String ID = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
	}
	
	/**
	 * PROTOCOL is DATA5, a different column from the DATA2 that most kinds use as TYPE; getImList
	 * reads it as the Im type code.
	 */
	public static class ImMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Im");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String ACCOUNT = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String PROTOCOL = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA5");
		public static final int PROTOCOL_MSN = ReflectUtil.getStaticField(cls, "PROTOCOL_MSN", 0);
		public static final int PROTOCOL_QQ = ReflectUtil.getStaticField(cls, "PROTOCOL_QQ", 0);
		public static final int PROTOCOL_GTALK = ReflectUtil.getStaticField(cls, "PROTOCOL_GOOGLE_TALK", 0);
	}
	
	/**
	 * Only DATA1 is named because getNameList reads no type column for this kind.
	 */
	public static class NameMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "StructuredName");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String NAME = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
	}
	
	/**
	 * Follows the common pattern: text in DATA1 and the type code in DATA2.
	 */
	public static class NicknameMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Nickname");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String NAME = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
	}


	/**
	 * Needs only the note text column, DATA1, beyond the MIME type used to filter rows.
	 */
	public static class NoteMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Note");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String NOTE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
	}
	
	/**
	 * Resolves the platform's Organization class; COMPANY is DATA1 and TYPE is DATA2.
	 */
	public static class OrgnizationMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Organization");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String COMPANY = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
		public static final int TYPE_WORK = ReflectUtil.getStaticField(cls, "TYPE_WORK", 0);
	}
	
	/**
	 * Number and type columns are the shared DATA1 and DATA2. The type constants use the same
	 * 0-argument lookup form as in EventMeta.
	 */
	public static class PhoneMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Phone");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String NUMBER = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
		public static final int TYPE_MOBILE = ReflectUtil.getStaticField(cls, "TYPE_MOBILE", 0);
		public static final int TYPE_HOME = ReflectUtil.getStaticField(cls, "TYPE_HOME", 0);
		public static final int TYPE_WORK = ReflectUtil.getStaticField(cls, "TYPE_WORK", 0);
		public static final int TYPE_WORK_MOBILE = ReflectUtil.getStaticField(cls, "TYPE_WORK_MOBILE", 0);
	}

	/**
	 * PHOTO names DATA15, the data-table column that holds photo bytes.
	 */
	public static class PhotoMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Photo");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String PHOTO = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA15");
	}
	
	/**
	 * Resolves StructuredPostal; ADDRESS is DATA1, the formatted address, and TYPE is DATA2.
	 */
	public static class PostalMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "StructuredPostal");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String ADDRESS = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
		public static final int TYPE_HOME = ReflectUtil.getStaticField(cls, "TYPE_HOME", 0);
		public static final int TYPE_WORK = ReflectUtil.getStaticField(cls, "TYPE_WORK", 0);
	}
	
	/**
	 * Both fields are the shared generic columns: DATA1 for the name and DATA2 for the type.
	 */
	public static class RelationMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Relation");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String NAME = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
	}

	/**
	 * The kind class is SipAddress; its address and type live in DATA1 and DATA2.
	 */
	public static class SipMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "SipAddress");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String ADDRESS = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
	}
	
	/**
	 * URL and TYPE resolve to DATA1 and DATA2 of the data table, like most kinds.
	 */
	public static class WebsiteMeta {
		public static final Class cls = ReflectUtil.getClass(DataKindsMeta.cls, "Website");
		public static final String mime = (String) ReflectUtil.getStaticField(cls, "CONTENT_ITEM_TYPE");
		public static final String URL = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA1");
		public static final String TYPE = (String) ReflectUtil.getStaticField(DataMeta.cls, "DATA2");
	}
	
}
