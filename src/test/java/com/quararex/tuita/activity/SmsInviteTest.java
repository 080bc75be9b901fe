package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Invite two contacts by SMS, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SmsInviteTest {

	/**
	 * Stand-in for the system contacts provider: contacts and their phone rows. As in the real one,
	 * a phone row's raw contact id is numbered apart from its contact id.
	 */
	public static class Contacts extends ContentProvider {
		SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
			mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, data1 TEXT)");
			return true;
		}

		void add(String name, String phone) {
			ContentValues c = new ContentValues();
			c.put("display_name", name);
			long id = mDb.insert("contacts", null, c);
			ContentValues d = new ContentValues();
			d.put("contact_id", id);
			d.put("raw_contact_id", id + 100);
			d.put("data1", phone);
			mDb.insert("data", null, d);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String table = "/contacts".equals(uri.getPath()) ? "contacts" : "data";
			return mDb.query(table, projection, selection, args, null, null, sort);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void twoContactsAreInvited() throws Exception {
		UserInfo me = Session.loginNewUser("inv");
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		contacts.add("Amy", "13800000001");
		contacts.add("Ben", "13800000002");
		contacts.add("Cat", "+86 138 0000 0003"); // only numbers of digits alone are offered

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.layout_recomment_tuita).performClick();
		SMSListActivity list = Robolectric.buildActivity(SMSListActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lstPhoneNumber);
		assertEquals(2, lv.getCount());
		shadowOf(lv).performItemClick(0);
		shadowOf(lv).performItemClick(1);
		list.findViewById(R.id.btnNext).performClick();

		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(RecommentTuiTaActivity.class.getName(), next.getComponent().getClassName());
		final RecommentTuiTaActivity invite = Robolectric.buildActivity(RecommentTuiTaActivity.class, next).setup().get();
		EditText text = (EditText) invite.findViewById(R.id.txtMessage);
		String nick = me.getBlogTitle();
		nick = nick.substring(0, Math.min(10, nick.length())); // it signs with at most 10 characters
		assertTrue(text.getText().toString().endsWith(" (" + nick + ")"));
		text.setText("一起来推他吧 (" + nick + ")");
		invite.findViewById(R.id.Post).performClick();
		Stub.waitFor("invite sent", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return invite.isFinishing();
			}
		});

		JSONArray sent = new JSONArray(Stub.http("http://tuita.example/_stub/invites?sdid=" + me.getSdid()));
		assertEquals(1, sent.length());
		JSONObject sms = sent.getJSONObject(0);
		assertEquals("13800000001,13800000002", sms.getString("mobi"));
		assertEquals("一起来推他吧 (" + nick + ")", sms.getString("msg"));
	}
}
