package com.quararex.tuita.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.menu.DefaultMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A newer version on the server is offered, downloaded and handed to the installer, or ignored. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private SettingsActivity mScreen;

	/** Puts an APK of the version on the stub, as the newest one. */
	private static byte[] offer(String version) throws Exception {
		byte[] apk = new byte[200 * 1024];
		new Random(version.hashCode()).nextBytes(apk);
		File f = File.createTempFile("tuita-" + version, ".apk");
		FileOutputStream out = new FileOutputStream(f);
		out.write(apk);
		out.close();
		Stub.http("http://tuita.example/_stub/update", "version", version, "msg", "新版本" + version, "force", "0",
				"apk_path", f.getAbsolutePath());
		return apk;
	}

	/** Runs the main looper, its clock included, until a dialog with the title shows. */
	private static AlertDialog waitForDialog(String title) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getTitle() != null
					&& title.equals(shadowOf((AlertDialog) d).getTitle().toString()))
				return (AlertDialog) d;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog " + title);
	}

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Session.loginNewUser("upd");
		mScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		Stub.http("http://tuita.example/_stub/update", "msg", "");
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		byte[] apk = offer("9.1");
		shadowOf(mScreen).clickMenuItem(DefaultMenu.MenuItem.CHECK_UPDATE);
		waitForDialog("版本更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog("更新成功").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent install = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (Intent.ACTION_VIEW.equals(i.getAction()))
				install = i;
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	/** Waits until the checks started so far have answered (they run one after another). */
	private static void finishChecks() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ignoredVersionIsOfferedOnlyOnRequest() throws Exception {
		offer("9.2");
		TuitaCommand.checkUpdate(mScreen, false); // as at start, after the login
		AlertDialog offered = waitForDialog("版本更新");
		offered.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(offered.isShowing());

		TuitaCommand.checkUpdate(mScreen, false);
		finishChecks();
		assertSame(offered, ShadowDialog.getLatestDialog());

		shadowOf(mScreen).clickMenuItem(DefaultMenu.MenuItem.CHECK_UPDATE);
		waitForDialog("版本更新");
	}
}
