package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ViewFlipper;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.model.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The app starts from its launcher activity: splash, auto-login, then the tab or login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private MainActivity splash;

	/** Starts MainActivity and lets the auto-login run; the screen it opened. */
	private Intent start() throws Exception {
		splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Stub.waitFor("next screen", 20000, () -> splash.isFinishing()
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstStartOpensDiscoverTab() throws Exception {
		Intent next = start();
		assertEquals(MultiTableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("discover", next.getStringExtra("mod"));
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		MultiTableActivity tabs = Session.openTabs(next);
		assertEquals(3, ((ViewFlipper) tabs.findViewById(R.id.flipper)).getDisplayedChild());
	}

	@Test
	public void returningUserIsLoggedInAutomatically() throws Exception {
		String token = Session.loginNewUser("cat").getToken();
		Intent next = start();
		assertEquals(MultiTableActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dash", next.getStringExtra("mod"));
		assertEquals(token, LoginController.getToken());
		Session.openTabs(next);
	}

	@Test
	public void expiredTokenIsRenewedThroughSignIn() throws Exception {
		UserInfo me = Session.loginNewUser("dan");
		String token = me.getToken();
		UserInfo cond = new UserInfo();
		cond.setAccount(me.getAccount());
		UserInfo saved = TuitaApplication.getStorage().query(cond);
		saved.setUpdateTime(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		TuitaApplication.getStorage().replace(saved);

		Intent next = start();
		assertEquals("dash", next.getStringExtra("mod"));
		assertNotEquals(token, LoginController.getToken());
		assertTrue(LoginController.isLogined());
	}

	@Test
	public void refusedAutoLoginOpensLoginScreen() throws Exception {
		// a login that failed leaves the account remembered, but no sign-in session
		String name = Session.newAccount("eve", true);
		LoginController.login(name, "wrong", true, RuntimeEnvironment.getApplication(), new LoginController.Callback() {
		});
		Stub.waitFor("refusal", 20000, () -> !LoginController.isLogining());

		start();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录失败", shadowOf(dlg).getTitle().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
