package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Change a forgotten password; it takes effect once the owner confirms the SMS. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePwdTest {

	private UpdatePwdActivity submit(String account, String password) {
		UpdatePwdActivity act = Robolectric.buildActivity(UpdatePwdActivity.class).setup().get();
		((EditText) act.findViewById(R.id.Account)).setText(account);
		((EditText) act.findViewById(R.id.passWord)).setText(password);
		act.findViewById(R.id.OK).performClick();
		return act;
	}

	@Test
	public void newPasswordWorksAfterSmsConfirmation() throws Exception {
		String phone = Session.newPhone();
		Stub.http("http://oa-server.example/_stub/account", "name", phone, "password", Session.PASSWORD,
				"nickname", "n" + phone);
		submit(phone, "newpass7");
		Stub.waitFor("request accepted", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("密码修改请求成功，请查看短信已确定是否登录", shadowOf(dlg).getMessage().toString());

		Stub.http("http://oa-server.example/_stub/confirm?phone=" + phone);
		assertEquals(phone, Session.login(phone, "newpass7").getAccount());
	}

	@Test
	public void emptyAccountIsAskedFor() {
		submit("", "newpass7");
		assertEquals("账号和密码不能为空", ShadowToast.getTextOfLatestToast());
	}
}
