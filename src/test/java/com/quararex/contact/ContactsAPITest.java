package com.quararex.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;

import com.quararex.contact.api.ContactsAPISdk3;
import com.quararex.contact.entity.Im;
import com.quararex.contact.entity.Postal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * ContactsAPI against a contacts provider registered in Robolectric: a table per first path
 * segment in Robolectric's SQLite, with the column names of ContactsContract (and of the legacy
 * android.provider.Contacts for the Sdk3 reader).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAPITest {

	public static class Provider extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
					+ " data1 TEXT, data2 TEXT, data5 TEXT, data15 BLOB)");
			db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT)");
			db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY, person INTEGER, kind INTEGER,"
					+ " type INTEGER, data TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private final Context ctx = RuntimeEnvironment.getApplication();

	private long contact(Provider p, String name) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		return ContentUris.parseId(p.insert(Uri.parse("content://com.android.contacts/contacts"), v));
	}

	private void data(long id, String mime, String data1, int data2) {
		ContentValues v = new ContentValues();
		v.put(Data.CONTACT_ID, id);
		v.put(Data.MIMETYPE, mime);
		v.put(Data.DATA1, data1);
		v.put(Data.DATA2, data2);
		ctx.getContentResolver().insert(Data.CONTENT_URI, v);
	}

	@Test
	public void readsTwoContactsWithPhonesEmailsAndRelation() {
		Provider p = Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
		long ann = contact(p, "Ann Lee");
		long bob = contact(p, "Bob Wu");
		data(ann, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5550101", CommonDataKinds.Phone.TYPE_MOBILE);
		data(ann, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5550102", CommonDataKinds.Phone.TYPE_WORK);
		data(ann, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ann@mail.example", CommonDataKinds.Email.TYPE_HOME);
		data(ann, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, "Bob Wu", CommonDataKinds.Relation.TYPE_SPOUSE);
		data(ann, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", 0);
		data(bob, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5550201", CommonDataKinds.Phone.TYPE_HOME);
		data(bob, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bob@mail.example", CommonDataKinds.Email.TYPE_WORK);

		List<Contact> list = ContactsAPI.getAPI().getContactList(ctx);

		assertEquals(2, list.size());
		Contact a = list.get(0), b = list.get(1);
		assertEquals("Ann Lee", a.name);
		assertEquals("[{\"type\":2,\"number\":\"5550101\"},{\"type\":3,\"number\":\"5550102\"}]",
				Contact.toString(a.phones));
		assertEquals("ann@mail.example", a.emails.get(0).address);
		assertEquals(1, a.relations.size());
		assertEquals(CommonDataKinds.Relation.TYPE_SPOUSE, a.relations.get(0).type);
		assertEquals("Bob Wu", a.relations.get(0).name);
		// a structured name has no type column: its text must not be read as one
		assertEquals(-1, a.names.get(0).type);
		assertEquals("Bob Wu", b.name);
		assertEquals("5550201", b.phones.get(0).number);
		assertEquals(CommonDataKinds.Email.TYPE_WORK, b.emails.get(0).type);
		assertNull(b.relations);
	}

	/** The legacy ContactMethods KIND column is an int: IM and postal rows are told apart by it. */
	@Test
	public void legacyReaderTellsImFromPostalByKind() {
		Provider p = Robolectric.setupContentProvider(Provider.class, "contacts");
		Uri methods = Uri.parse("content://contacts/contact_methods");
		ContentValues v = new ContentValues();
		v.put("person", 1);
		v.put("kind", android.provider.Contacts.KIND_IM);
		v.put("type", 2);
		v.put("data", "ann@im.example");
		p.insert(methods, v);
		v.put("kind", android.provider.Contacts.KIND_POSTAL);
		v.put("data", "1 Main St");
		p.insert(methods, v);

		List<Im> ims = new ContactsAPISdk3().getImList(ctx, "1");
		List<Postal> postals = new ContactsAPISdk3().getPostalList(ctx, "1");

		assertEquals(1, ims.size());
		assertEquals("ann@im.example", ims.get(0).account);
		assertEquals(1, postals.size());
		assertEquals("1 Main St", postals.get(0).address);
	}
}
