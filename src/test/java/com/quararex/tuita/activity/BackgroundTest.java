package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.listener.ThemeChangeListener;
import com.quararex.tuita.menu.DefaultMenu;
import com.quararex.tuita.model.UserInfo;
import com.quararex.tuita.service.CacheCleanService;
import com.quararex.tuita.service.UpdateSessionService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Crash report, session keep-alive, cache cleaning timer, theme change. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/** The service the app asked to start, as Android would start it. */
	private static <T extends android.app.Service> ServiceController<T> started(Class<T> cls) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (cls.getName().equals(i.getComponent().getClassName()))
				return Robolectric.buildService(cls, i).create().startCommand(0, 1);
		throw new AssertionError(cls.getSimpleName() + " was not started");
	}

	@Test
	public void crashIsReportedAfterNextLogin() throws Exception {
		final String marker = "crash-" + System.nanoTime();
		Thread t = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException(marker);
			}
		});
		t.start();
		t.join();

		final UserInfo me = Session.loginNewUser("crs");
		Stub.waitFor("crash report", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONArray reports = new JSONArray(Stub.http("http://tuita.example/_stub/reports"));
				for (int i = 0; i < reports.length(); i++) {
					JSONObject r = reports.getJSONObject(i);
					if (r.getString("content").contains(marker))
						return "CrashError".equals(r.getString("msgtype")) && me.getSdid().equals(r.getString("sdid"));
				}
				return false;
			}
		});
	}

	@Test
	public void sessionIsKeptAliveUntilLogout() throws Exception {
		final UserInfo me = Session.loginNewUser("ses");
		ServiceController<UpdateSessionService> svc = started(UpdateSessionService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		Stub.waitFor("keep-alive", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new JSONObject(Stub.http("http://tuita.example/_stub/session?sdid=" + me.getSdid()))
						.getInt("updates") == 1;
			}
		});

		LoginController.logout(RuntimeEnvironment.getApplication(), new LoginController.Callback() {
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(shadowOf(svc.get()).isStoppedBySelf());
	}

	private static File cacheFile(File dir, String name, int days) throws Exception {
		File f = new File(dir, name);
		RandomAccessFile r = new RandomAccessFile(f, "rw");
		r.setLength(1024 * 1024);
		r.close();
		f.setLastModified(System.currentTimeMillis() - days * 86400000L);
		return f;
	}

	@Test
	public void timerCleansOldFilesDownToTheLimit() throws Exception {
		// The size limit counts every registered folder. Statics outlive a test here, so drop the
		// folders earlier tests registered; this run's two start empty.
		Set<String> paths = ReflectionHelpers.getStaticField(CacheCleanService.class, "sCleanPaths");
		paths.retainAll(Arrays.asList(TuitaApplication.getImageCachePath(), TuitaApplication.getImageUploadPath()));
		for (String path : paths)
			for (File f : new File(path).listFiles())
				f.delete();
		File dir = new File(TuitaApplication.getImageCachePath());
		final File oldest = cacheFile(dir, "a", 4);
		final File older = cacheFile(dir, "b", 3);
		File old = cacheFile(dir, "c", 2);
		File fresh = cacheFile(dir, "d", 0);

		started(CacheCleanService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // first run, a tenth of the 30 min cycle
		Stub.waitFor("cleaning", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return !oldest.exists() && !older.exists();
			}
		});
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(20, TimeUnit.SECONDS);
		// 2 MB are left, the limit, so the next old file stays, as does the new one
		assertTrue(old.exists());
		assertTrue(fresh.exists());
	}

	private static void chooseTheme(MultiTableActivity tabs, int theme) {
		shadowOf(tabs).clickMenuItem(DefaultMenu.MenuItem.ABOUT);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(theme);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void themeFromTheMenuIsAppliedAndSaved() throws Exception {
		Session.loginNewUser("thm");
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		chooseTheme(tabs, 2);
		assertEquals(2, UserSettingManager.getTheme());
		assertEquals(R.drawable.home_2,
				shadowOf(MultiTableActivity.Param.btn_home.getDrawable()).getCreatedFromResId());

		// As after a restart, or the login of another account, on theme 1: choosing 2 still counts
		UserSettingManager.setTheme(1);
		chooseTheme(tabs, 2);
		assertEquals(2, UserSettingManager.getTheme());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The tab screen opened on the message tab keeps that tab lit when the theme changes. */
	@Test
	public void themeChangeLightsTheTabShown() throws Exception {
		Session.loginNewUser("thmsg");
		// only this screen listens, as in a fresh process
		ReflectionHelpers.setStaticField(ThemeChangeListener.class, "sListeners",
				new HashSet<ThemeChangeListener.NewListener>());
		UserSettingManager.setFriendCount(1);
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "message")
				.putExtra(MessageActivity.Param.MOD, "private"));
		UserSettingManager.setTheme(2);
		chooseTheme(tabs, 0);
		assertEquals(R.drawable.message_press,
				shadowOf(MultiTableActivity.Param.btn_message.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.home, shadowOf(MultiTableActivity.Param.btn_home.getDrawable()).getCreatedFromResId());
	}

	/** Tab screens that are gone, their message tab with them, stop hearing of new messages and theme changes. */
	@Test
	public void closedTabsStopListening() throws Exception {
		Session.loginNewUser("thgone");
		UserSettingManager.setFriendCount(1);
		Set<?> themed = ReflectionHelpers.getStaticField(ThemeChangeListener.class, "sListeners");
		int news = TuitaNewChecker.sListeners.size(), themes = themed.size();
		Session.giveSystemContext();
		Robolectric.buildActivity(MultiTableActivity.class, new Intent().putExtra("mod", "message")
				.putExtra(MessageActivity.Param.MOD, "private")).setup().pause().stop().destroy();
		assertEquals(news, TuitaNewChecker.sListeners.size());
		assertEquals(themes, themed.size());
	}
}
