package com.quararex.recommend;

import static com.quararex.recommend.AppWallTest.STORE;
import static com.quararex.recommend.AppWallTest.findList;
import static com.quararex.recommend.AppWallTest.id;
import static com.quararex.recommend.AppWallTest.next;
import static com.quararex.recommend.AppWallTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.lib.http.TaskData;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.lib.task.HttpAnsycTask;
import com.quararex.recommend.api.RecommendAPI;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.DownloadItemListAdapter;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.ImageHelper;
import com.quararex.recommend.util.Settings;
import com.quararex.tuita.R;
import com.quararex.tuita.Stub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The rules the recommend module rests on: its task queue (one loop, ids freed when a task
 * ends), the download states and the r_downloaded rows a later run restores.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendRulesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppWallTest.freshModule();
	}

	private Activity openWall() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(RecommendAPI.init(host, "10", "9999"));
		assertTrue(RecommendAPI.openRecommendActivity(host));
		return host;
	}

	/** Keeps AsyncTask's serial executor busy until the returned latch is counted down. */
	private static CountDownLatch holdSerialExecutor() {
		final CountDownLatch hold = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		return hold;
	}

	private static Callable<Boolean> listed(final ListView apps, final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return apps.getAdapter() != null && apps.getAdapter().getCount() == count;
			}
		};
	}

	/** Each Settings visit runs init again; the task loop must not multiply (at most three tasks start a tick). */
	@Test
	public void initAgainKeepsOneTaskLoop() {
		for (int i = 0; i < 3; i++)
			RecommendAPI.init(app, "10", "9999");
		BaseAsyncTask[] tasks = new BaseAsyncTask[9];
		for (int i = 0; i < tasks.length; i++)
			TaskManager.addTask(tasks[i] = new BaseAsyncTask(app, null), null, true);
		shadowOf(Looper.getMainLooper()).idle();
		int started = 0;
		for (BaseAsyncTask t : tasks)
			started += t.getStatus() == AsyncTask.Status.PENDING ? 0 : 1;
		assertEquals(3, started);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); // the rest start on the next ticks
	}

	/**
	 * The detail asks for the icon (same file name, other host) while the list's download of it is
	 * still pending: both callers get it, each with its own URL.
	 */
	@Test
	public void iconAskedForDuringItsDownloadReachesBothCallers() throws Exception {
		Stub.http(STORE + "/_stub/app", "id", "601");
		CountDownLatch hold = holdSerialExecutor(); // so the download waits
		final String[] got = new String[2];
		String[] urls = { "http://images.example/icon/601.png", "http://res.recommend.example/icon/601.png" };
		for (int i = 0; i < 2; i++) {
			final int caller = i;
			assertNull(AsyncImageLoader.loadImage(app, urls[i], new AsyncImageLoader.Callback() {
				public void imageLoaded(Bitmap bitmap, String url) {
					got[caller] = bitmap != null ? url : null;
				}
			}));
		}
		hold.countDown();
		waitFor("the icon for both callers", new Callable<Boolean>() {
			public Boolean call() {
				return got[0] != null && got[1] != null;
			}
		});
		assertArrayEquals(urls, got);
	}

	/** A task cancelled while it still waits for the executor frees its id, so it can be asked for again. */
	@Test
	public void taskCancelledBeforeItRunsFreesItsId() throws Exception {
		RecommendAPI.init(app, "10", "9999");
		CountDownLatch hold = holdSerialExecutor(); // so the task waits
		try {
			HttpAnsycTask task = new HttpAnsycTask(app, null);
			task.setUrl(STORE + "/apk/cancelled");
			int cookie = TaskManager.getInstance().PushTask(new TaskData(task, null));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(task, TaskManager.getInstance().getTask(cookie));
			task.cancelTask();
			assertNull(TaskManager.getInstance().getTask(cookie));
			HttpAnsycTask again = new HttpAnsycTask(app, null);
			again.setUrl(STORE + "/apk/cancelled");
			assertTrue(TaskManager.getInstance().PushTask(new TaskData(again, null)) != 0);
		} finally {
			hold.countDown();
		}
	}

	/** An image fetched before comes from the cache at once. */
	@Test
	public void imageFetchedBeforeComesFromTheCache() throws Exception {
		Stub.http(STORE + "/_stub/app", "id", "602");
		final String url = "http://images.example/icon/602.png";
		final String path = new File(app.getCacheDir(), "602.png").getPath();
		assertNull(ImageHelper.anyscFetchImage(url, path));
		waitFor("the cached image", new Callable<Boolean>() {
			public Boolean call() {
				return ImageHelper.anyscFetchImage(url, path) != null;
			}
		});
	}

	/** A failed list load must not block the next one: a finished task frees its id. */
	@Test
	public void wallLoadsAfterAFailedLoad() throws Exception {
		Stub.http(STORE + "/_stub/app", "id", "301", "name", "相机");
		Stub.http(STORE + "/_stub/fail", "list", "1");
		Activity host = openWall();
		AppListActivity first = next(host, AppListActivity.class);
		final TextView loading = (TextView) first.findViewById(id(first, "loadingTextView"));
		final String busy = first.getString(R.string.rc_loading);
		waitFor("the load error", new Callable<Boolean>() {
			public Boolean call() {
				return !busy.equals(loading.getText().toString());
			}
		});
		first.finish();

		Stub.http(STORE + "/_stub/fail", "list", "0");
		RecommendAPI.openRecommendActivity(host);
		AppListActivity second = next(host, AppListActivity.class);
		waitFor("the catalogue", listed((ListView) second.findViewById(id(second, "app_list")), 1));
	}

	/** After close() the module can be used again: init opens the database, the update count answers. */
	@Test
	public void initAfterCloseOpensTheDatabaseAgain() throws Exception {
		Stub.http(STORE + "/_stub/app", "id", "601", "pkg", "com.example.clock", "code", "3");
		AppListActivity list = next(openWall(), AppListActivity.class);
		waitFor("the catalogue", listed((ListView) list.findViewById(id(list, "app_list")), 1));
		waitFor("the stored catalogue", new Callable<Boolean>() {
			public Boolean call() {
				return DataCenter.getInstance().getDB().getAppInfoList().getSize() == 1;
			}
		});
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.clock";
		installed.versionCode = 2;
		shadowOf(app.getPackageManager()).installPackage(installed);
		RecommendAPI.close();
		assertTrue(RecommendAPI.init(app, "10", "9999"));
		assertEquals(1, RecommendAPI.getUpdatenCount(app));
	}

	/** A download straight from the list ends at the installer, and the store hears of a success only. */
	@Test
	public void listDownloadIsReportedAsSuccess() throws Exception {
		Stub.http(STORE + "/_stub/app", "id", "501", "pkg", "com.example.maps", "size", "50000");
		final AppListActivity list = next(openWall(), AppListActivity.class);
		final ListView apps = (ListView) list.findViewById(id(list, "app_list"));
		waitFor("the catalogue", listed(apps, 1));
		apps.getAdapter().getView(0, null, apps).findViewById(id(list, "app_download")).performClick();
		final Intent[] install = new Intent[1];
		waitFor("the installer", new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(list).getNextStartedActivity();
				if (i != null && Intent.ACTION_VIEW.equals(i.getAction()))
					install[0] = i;
				return install[0] != null;
			}
		});
		assertEquals("com.example.maps.apk", new File(install[0].getData().getPath()).getName());

		// the counters go up with the next action-log upload (the one at opening is done)
		final int sent = Stub.http(STORE + "/_stub/log").split("actionlog").length;
		AppManager.uploadActionLog(list, null);
		waitFor("the action log", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Stub.http(STORE + "/_stub/log").split("actionlog").length > sent;
			}
		});
		String[] logs = Stub.http(STORE + "/_stub/log").split("actionlog");
		String log = logs[logs.length - 1];
		assertTrue(log, log.contains("download_success-501"));
		assertFalse(log, log.contains("download_fail"));
	}

	/**
	 * A download paused in an earlier run is restored from r_downloaded, continues from where it
	 * stopped (its app not loaded in this run), and its row ends as finished, shown with a 24-hour
	 * clock.
	 */
	@Test
	public void savedDownloadIsRestoredAndFinished() throws Exception {
		Stub.http(STORE + "/_stub/app", "id", "401", "pkg", "com.example.radio", "size", "90000");
		byte[] apk = stub.AppStore.apk("401", 90000);
		// the earlier run: 30000 bytes on disk and the row the download manager saved on pause
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		RecommendAPI.init(host, "10", "9999");
		String dir = Settings.getAppDownloadPath(app);
		new File(dir).mkdirs();
		FileOutputStream out = new FileOutputStream(dir + "/com.example.radio.apk");
		out.write(Arrays.copyOf(apk, 30000));
		out.close();
		DownloadInfo saved = new DownloadInfo();
		saved.strAppKey = "401";
		saved.strFileTitle = "收音机";
		saved.strFileName = "com.example.radio.apk";
		saved.nFileSize = 90000;
		saved.nFileDownloadedSize = 30000;
		saved.strFileUrl = STORE + "/apk/com.example.radio.apk";
		saved.strLocalPath = dir + "/com.example.radio.apk";
		saved.nStatus = 1;
		DataCenter.getInstance().getDB().addDownloadInfo(saved);

		// a new run, with the clock at 15:xx
		TimeZone zone = TimeZone.getDefault();
		long hourNow = System.currentTimeMillis() / 3600000 % 24;
		TimeZone.setDefault(new SimpleTimeZone((int) (((15 - hourNow + 36) % 24) - 12) * 3600000, "T15"));
		try {
			DataCenter.getInstance().db = null;
			DataCenter.getInstance().listDownload = new DownloadInfoList();
			RecommendAPI.init(host, "10", "9999");
			DownloadActivity dm = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			ListView rows = findList(dm);
			assertEquals(1, rows.getAdapter().getCount());
			final DownloadInfo d = (DownloadInfo) rows.getAdapter().getItem(0);
			assertEquals("收音机", d.strFileTitle);

			rows.performItemClick(null, 0, 0); // continue
			waitFor("the download to finish", new Callable<Boolean>() {
				public Boolean call() {
					return d.nStatus == 2 && DataCenter.getInstance().getDB().getAllDownloadList().getAt(0).nStatus == 2;
				}
			});
			assertTrue(Stub.http(STORE + "/_stub/log").contains("apk 401 bytes=30000-"));
			assertArrayEquals(apk, Files.readAllBytes(new File(d.strLocalPath).toPath()));
			DownloadInfoList rowsInDb = DataCenter.getInstance().getDB().getAllDownloadList();
			assertEquals(1, rowsInDb.getSize());
			assertEquals(d.strLocalPath, rowsInDb.getAt(0).strLocalPath);

			TextView time = (TextView) rows.getAdapter().getView(0, null, rows)
					.findViewById(DownloadItemListAdapter.LISTVIEWITEM_TIME);
			String hour = new SimpleDateFormat("HH").format(new Date(d.nDownloadTime));
			assertTrue(time.getText() + " at hour " + hour, time.getText().toString().contains(" " + hour + "点"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
