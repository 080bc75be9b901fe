package com.quararex.tuita;

import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.quararex.tuita.activity.MultiTableActivity;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.model.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: accounts on the stub sign-in server, and a login through the app's own
 * LoginController (sign-in server, then the Tuita login URL), as TuitaCommand.doLogin does it.
 */
public class Session {

	/** The password of every account made here. */
	public static final String PASSWORD = "secret1";

	private static final AtomicInteger sCount = new AtomicInteger();

	/**
	 * Makes an account on the stub with the password PASSWORD and a name unique to this run that
	 * starts with prefix; an activated one has its name as nickname. Returns the name.
	 */
	public static String newAccount(String prefix, boolean activated) throws Exception {
		Stub.waitUp();
		String name = prefix + System.currentTimeMillis() % 100000000 + "_" + sCount.incrementAndGet();
		Stub.http("http://oa-server.example/_stub/account", "name", name, "password", PASSWORD,
				"nickname", activated ? name : "");
		return name;
	}

	/** A mainland mobile number that no account of this run has yet. */
	public static String newPhone() {
		return String.format("13%07d%02d", System.currentTimeMillis() % 10000000, sCount.incrementAndGet() % 100);
	}

	/**
	 * Makes an activated account (its nickname is its name) and logs it in through
	 * LoginController.login; returns LoginController.getUserInfo() once the login succeeded
	 * (token set, RPC token set). Use: UserInfo me = Session.loginNewUser("ann");
	 */
	public static UserInfo loginNewUser(String prefix) throws Exception {
		return login(newAccount(prefix, true), PASSWORD);
	}

	/**
	 * Robolectric's ActivityThread has no system context, which LocalActivityManager needs on
	 * SDK 34 and later (the tab screen starts its pages through it); an Android host has one. This
	 * gives it a context of the "android" package whose package service answers the sandbox check.
	 * Call before building MultiTableActivity (or use openTabs).
	 */
	public static void giveSystemContext() throws Exception {
		ActivityThread thread = ActivityThread.currentActivityThread();
		if (ReflectionHelpers.getField(thread, "mSystemContext") != null)
			return;
		Context sys = RuntimeEnvironment.getApplication().createPackageContext("android", 0);
		// Robolectric's package service does not answer the sandbox check of startActivityNow
		PackageManager pm = sys.getPackageManager();
		final Object service = ReflectionHelpers.getField(pm, "mPM");
		Object answering = Proxy.newProxyInstance(service.getClass().getClassLoader(), service.getClass().getInterfaces(),
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("getSdkSandboxPackageName"))
							return "com.android.sdksandbox";
						try {
							return m.invoke(service, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
		ReflectionHelpers.setField(pm, "mPM", answering);
		ReflectionHelpers.setField(thread, "mSystemContext", sys);
	}

	/**
	 * Opens the tab screen (MultiTableActivity) with the intent that started it, e.g. mod=dash.
	 * A check of new replies and letters that an earlier test left in flight is cancelled first
	 * (its answer went with that test's looper, so it would block every later check).
	 */
	public static MultiTableActivity openTabs(Intent intent) throws Exception {
		giveSystemContext();
		Class<?> checker = Class.forName("com.quararex.tuita.activity.TuitaNewChecker");
		ReflectionHelpers.callStaticMethod(checker, "cancelReplyTask");
		ReflectionHelpers.callStaticMethod(checker, "cancelMessageTask");
		return Robolectric.buildActivity(MultiTableActivity.class, intent).setup().get();
	}

	/** Logs in an existing account with LoginController.login; fails the test on a failure. */
	public static UserInfo login(String account, String password) throws Exception {
		final String[] outcome = new String[1];
		boolean started = LoginController.login(account, password, true, RuntimeEnvironment.getApplication(),
				new LoginController.Callback() {
					@Override
					public void onSuccess(String sdid, String token) {
						outcome[0] = "ok";
					}

					@Override
					public void onFailure(String msg) {
						outcome[0] = "failed: " + msg;
					}

					@Override
					public void onCancelled() {
						outcome[0] = "cancelled";
					}
				});
		assertTrue("a login is already running", started);
		Stub.waitFor("login of " + account, 20000, new Callable<Boolean>() {
			public Boolean call() {
				return outcome[0] != null;
			}
		});
		assertTrue(outcome[0], "ok".equals(outcome[0]));
		return LoginController.getUserInfo();
	}
}
