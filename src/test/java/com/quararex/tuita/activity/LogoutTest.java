package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.menu.DefaultMenu;
import com.quararex.tuita.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out and log in again, exit, and log in again when the server ended the session. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	private static MultiTableActivity tabs() throws Exception {
		Intent dash = new Intent(RuntimeEnvironment.getApplication(), MultiTableActivity.class);
		dash.putExtra("mod", "dash");
		return Session.openTabs(dash);
	}

	/** Presses the positive button of the dialog on top, whose message or title is given. */
	private static void confirm(String text) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(text.equals(String.valueOf(shadowOf(dlg).getMessage()))
				|| text.equals(String.valueOf(shadowOf(dlg).getTitle())));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent nextScreen() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void logoutThenLogInAgain() throws Exception {
		String name = Session.loginNewUser("fay").getAccount();
		MultiTableActivity tabs = tabs();
		shadowOf(tabs).clickMenuItem(DefaultMenu.MenuItem.LOGOUT);
		confirm("确认注销吗");
		assertFalse(LoginController.isLogined());
		assertTrue(tabs.isFinishing());
		Intent login = nextScreen();
		while (!LoginActivity.class.getName().equals(login.getComponent().getClassName()))
			login = nextScreen();

		final LoginActivity act = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertEquals(name, ((EditText) act.findViewById(R.id.Account)).getText().toString());
		((EditText) act.findViewById(R.id.passWord)).setText(Session.PASSWORD);
		act.findViewById(R.id.login).performClick();
		Stub.waitFor("login", 20000, () -> act.isFinishing());
		assertTrue(LoginController.isLogined());
	}

	@Test
	public void endedSessionAsksToLogInAgain() throws Exception {
		UserInfo me = Session.loginNewUser("gus");
		MultiTableActivity tabs = tabs();
		tabs.findViewById(R.id.btn_home).performClick();
		WebView web = (WebView) tabs.getLocalActivityManager().getActivity("Home").findViewById(R.id.webview);
		Stub.http("http://tuita.example/_stub/expire?sdid=" + me.getSdid());

		// the home page's request is refused with errno 1: the page gets no data, the app asks to log in
		assertNull(Social.page(web, "Post", "list", "{\"type\":\"home\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("需要重新登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm("登录已失效，请重新登录");
		assertFalse(LoginController.isLogined());
		assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void exitClosesEveryScreen() throws Exception {
		Session.loginNewUser("hal");
		MultiTableActivity tabs = tabs();
		shadowOf(tabs).clickMenuItem(DefaultMenu.MenuItem.EXIT);
		confirm("确定要退出吗?");
		assertTrue(tabs.isFinishing());
		Intent home = nextScreen();
		while (home != null && !home.hasCategory(Intent.CATEGORY_HOME))
			home = nextScreen();
		assertTrue(home != null);
	}
}
