package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.LoginController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Log in from the login screen; a wrong password is refused with the server's message. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private LoginActivity loginWith(String account, String password) {
		return loginWith(Robolectric.buildActivity(LoginActivity.class).setup().get(), account, password);
	}

	private LoginActivity loginWith(LoginActivity act, String account, String password) {
		((EditText) act.findViewById(R.id.Account)).setText(account);
		((EditText) act.findViewById(R.id.passWord)).setText(password);
		act.findViewById(R.id.login).performClick();
		return act;
	}

	@Test
	public void loginOpensTheTabScreen() throws Exception {
		final String name = Session.newAccount("ann", true);
		final LoginActivity act = loginWith(name, Session.PASSWORD);
		Stub.waitFor("tab screen", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return act.isFinishing();
			}
		});
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(MultiTableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dash", next.getStringExtra("mod"));
		assertTrue(LoginController.isLogined());
		assertEquals(name, LoginController.getUserInfo().getBlogTitle());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		String name = Session.newAccount("bob", true);
		final LoginActivity act = loginWith(name, "wrong-" + Session.PASSWORD);
		Stub.waitFor("refusal", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
			}
		});
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("登录失败", shadowOf(dlg).getTitle().toString());
		assertEquals("账号或密码错误", shadowOf(dlg).getMessage().toString());
		assertTrue(!act.isFinishing());
		assertTrue(!LoginController.isLogined());
	}

	@Test
	public void loginWhileAnotherRunsLeavesNoBusyDialog() throws Exception {
		String name = Session.newAccount("ivy", true);
		LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// e.g. the activation login of the register screen is still running
		LoginController.login(name, Session.PASSWORD, true, act, new LoginController.Callback() {
		});
		loginWith(act, name, Session.PASSWORD);
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy instanceof ProgressDialog);
		assertFalse(busy.isShowing());
		Stub.waitFor("the other login", 20000, () -> !LoginController.isLogining());
	}
}
