package com.quararex.recommend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.activity.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.concurrent.Callable;

/**
 * The app wall: Settings → list of the store's apps → detail with screenshots → download →
 * pause and continue in the download manager → finished, and the notification hands the APK to
 * the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWallTest {

	static final String STORE = "http://r.appstore.example";

	/** The module keeps its state in singletons; each test starts as a fresh process would. */
	@Before
	public void setUp() throws Exception {
		freshModule();
	}

	static void freshModule() throws Exception {
		Stub.waitUp();
		Stub.http(STORE + "/_stub/reset", "all", "1");
		DataCenter dc = DataCenter.getInstance();
		dc.db = null;
		dc.listAppInfo = new AppInfoList();
		dc.listDownload = new DownloadInfoList();
	}

	/** Runs the main looper with the clock moving, so SNBaseLib's 20 ms task loop ticks. */
	static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static int id(Context c, String name) {
		return c.getResources().getIdentifier(name, "id", c.getPackageName());
	}

	@Test
	public void appWallToInstaller() throws Exception {
		Stub.http(STORE + "/_stub/app", "id", "201", "name", "记事本", "size", "200000", "shots", "3", "delay", "25",
				"top", "1");
		Stub.http(STORE + "/_stub/app", "id", "202", "name", "天气");
		Session.loginNewUser("rmd");

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.layout_recommend).performClick();
		AppListActivity list = next(settings, AppListActivity.class);
		final ListView apps = (ListView) list.findViewById(id(list, "app_list"));
		waitFor("the catalogue", new Callable<Boolean>() {
			public Boolean call() {
				return apps.getAdapter() != null && apps.getAdapter().getCount() == 2;
			}
		});
		assertEquals("记事本", ((AppInfo) apps.getAdapter().getItem(0)).name);
		assertEquals("天气", ((AppInfo) apps.getAdapter().getItem(1)).name);

		apps.performItemClick(null, 0, 0);
		final AppDetailActivity detail = next(list, AppDetailActivity.class);
		assertEquals("记事本", ((TextView) detail.findViewById(id(detail, "appNameTextView"))).getText().toString());
		assertEquals(3, ((Gallery) detail.findViewById(id(detail, "gallery"))).getAdapter().getCount());
		waitFor("the icon from the image host", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) detail.findViewById(id(detail, "appIconImageView"))).getDrawable() != null;
			}
		});

		detail.findViewById(id(detail, "downloadButton")).performClick();
		final DownloadInfoList downloads = DataCenter.getInstance().listDownload;
		waitFor("the download to start", new Callable<Boolean>() {
			public Boolean call() {
				return downloads.getSize() == 1 && downloads.getAt(0).nFileDownloadedSize > 0;
			}
		});
		final DownloadInfo d = downloads.getAt(0);
		final ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		// the running download's notification opens the download manager
		Intent manager = shadowOf(nm.getNotification(d.nCookie).contentIntent).getSavedIntent();
		assertEquals(DownloadActivity.class.getName(), manager.getComponent().getClassName());
		DownloadActivity dm = Robolectric.buildActivity(DownloadActivity.class, manager).setup().get();
		ListView rows = findList(dm);

		rows.performItemClick(null, 0, 0); // pause
		assertEquals(1, d.nStatus);
		waitFor("the download to stop", new Callable<Boolean>() {
			public Boolean call() {
				return nm.getNotification(d.nCookie) == null;
			}
		});
		long paused = new File(d.strLocalPath).length();
		assertTrue("paused at " + paused, paused > 0 && paused < 200000);

		rows.performItemClick(null, 0, 0); // continue
		waitFor("the download to finish", new Callable<Boolean>() {
			public Boolean call() {
				return nm.getNotification(d.nCookie) != null && d.nStatus == 2
						&& Intent.ACTION_VIEW.equals(shadowOf(nm.getNotification(d.nCookie).contentIntent)
								.getSavedIntent().getAction());
			}
		});
		// continued where it stopped, and the file is the store's APK
		String log = Stub.http(STORE + "/_stub/log");
		assertTrue(log, log.contains("apk 201 bytes=" + paused + "-"));
		Intent install = shadowOf(nm.getNotification(d.nCookie).contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertArrayEquals(stub.AppStore.apk("201", 200000), Files.readAllBytes(apk.toPath()));
	}

	/** The download manager builds its list in code, without an id. */
	static ListView findList(Activity a) {
		ArrayDeque<View> todo = new ArrayDeque<View>();
		todo.add(a.getWindow().getDecorView());
		while (!todo.isEmpty()) {
			View v = todo.poll();
			if (v instanceof ListView)
				return (ListView) v;
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					todo.add(((ViewGroup) v).getChildAt(i));
		}
		throw new AssertionError("no list on " + a);
	}
}
