package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.LoginController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Register by the SIM's number or by phone number + SMS code, then activate with a nickname. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/** The phone's SMS inbox (content://sms/), newest first. */
	public static class SmsInbox extends ContentProvider {
		static final MatrixCursor sRows = new MatrixCursor(new String[] { "address", "body" });

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "address", "body" });
			if (sRows.moveToLast())
				c.addRow(new Object[] { sRows.getString(0), sRows.getString(1) });
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) {
			sRows.addRow(new Object[] { v.getAsString("address"), v.getAsString("body") });
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static TelephonyManager phone() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static JSONObject sms(String phone) throws Exception {
		return new JSONObject(Stub.http("http://oa-server.example/_stub/sms?phone=" + URLEncoder.encode(phone, "UTF-8")));
	}

	/** RegisterActivity as the login screen opened it; types the nickname and confirms. */
	private RegisterActivity activate(Intent reg, String nick) throws Exception {
		assertEquals(RegisterActivity.class.getName(), reg.getComponent().getClassName());
		final RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class, reg).setup().get();
		((EditText) act.findViewById(R.id.name)).setText(nick);
		act.findViewById(R.id.regOk).performClick();
		Stub.waitFor("activation", 20000, () -> act.isFinishing());
		return act;
	}

	@Test
	public void registerBySimAndActivate() throws Exception {
		String number = Session.newPhone();
		shadowOf(phone()).setSimCountryIso("cn");
		shadowOf(phone()).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone()).setSimSerialNumber("89860000000000000001");
		shadowOf(phone()).setLine1Number("+86" + number);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.reg).performClick();
		Stub.waitFor("registration", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent reg = shadowOf(login).getNextStartedActivity();
		assertEquals(number, reg.getStringExtra("Account"));
		// the sign-in server sent the new account's password to the number
		assertTrue(sms(number).getJSONArray("messages").getJSONObject(0).getString("body").contains("密码"));

		String nick = "nick" + number;
		RegisterActivity act = activate(reg, nick);
		assertEquals(RecommendListActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(LoginController.isLogined());
		assertEquals(nick, LoginController.getUserInfo().getBlogTitle());
	}

	/** A number outside the mainland: the account is "+852" and the number, activated like any other. */
	@Test
	public void registerByPhoneNumberAndSmsCode() throws Exception {
		Robolectric.buildContentProvider(SmsInbox.class).create("sms");
		String local = "9" + Session.newPhone().substring(4), number = "+852" + local;
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.reg).performClick();
		// no SIM: the dialog asks for the number and the international code
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.countryNum)).setText("852");
		((EditText) input.findViewById(R.id.phoneNum)).setText(local);
		input.findViewById(R.id.OK).performClick();
		Stub.waitFor("SMS code", 20000, () -> !sms(number).isNull("code"));
		JSONArray got = sms(number).getJSONArray("messages");
		ContentValues v = new ContentValues();
		v.put("address", got.getJSONObject(0).getString("from"));
		v.put("body", got.getJSONObject(0).getString("body"));
		login.getContentResolver().insert(Uri.parse("content://sms/"), v);
		Stub.waitFor("registration", 20000, () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent reg = shadowOf(login).getNextStartedActivity();
		assertEquals(number, reg.getStringExtra("Account"));

		RegisterActivity act = activate(reg, "nick" + local);
		assertEquals(RecommendListActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals("nick" + local, LoginController.getUserInfo().getBlogTitle());
	}

	@Test
	public void failedRegistrationLeavesNoBusyDialog() throws Exception {
		// a SIM that does not know its own number: every attempt is refused
		shadowOf(phone()).setSimCountryIso("cn");
		shadowOf(phone()).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(phone()).setSimSerialNumber("89860000000000000002");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.reg).performClick();
		Stub.waitFor("refusal", 20000, () -> "注册失败".equals(String.valueOf(
				ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue("a busy dialog stays up", !(d instanceof ProgressDialog) || !d.isShowing());
	}

	@Test
	public void activationRefusalShowsTheReason() throws Exception {
		Intent reg = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class);
		// the sign-in server does not know the number
		reg.putExtra("Account", Session.newPhone());
		RegisterActivity act = Robolectric.buildActivity(RegisterActivity.class, reg).setup().get();
		((EditText) act.findViewById(R.id.name)).setText("nobody");
		act.findViewById(R.id.regOk).performClick();
		Stub.waitFor("refusal", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("获取激活信息失败", ShadowToast.getTextOfLatestToast());
		assertTrue(!act.isFinishing());
	}

	@Test
	public void notActivatedAccountChoosesNicknameAtLogin() throws Exception {
		String name = Session.newAccount("joy", false);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.Account)).setText(name);
		((EditText) login.findViewById(R.id.passWord)).setText(Session.PASSWORD);
		login.findViewById(R.id.login).performClick();
		Stub.waitFor("nickname dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.text_edit) != null);
		Dialog nick = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) nick.findViewById(R.id.text_edit)).setText("nick" + name);
		nick.findViewById(R.id.btn_ok).performClick();
		Stub.waitFor("activation", 20000, () -> login.isFinishing());
		assertEquals("nick" + name, LoginController.getUserInfo().getBlogTitle());
		assertEquals(RecommendListActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
