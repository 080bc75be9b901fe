package com.quararex.tuita.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.Stub;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.audio.Mp3Encoder;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.SystemNotifier;
import com.quararex.tuita.service.FileService;
import com.quararex.tuita.service.MusicPlayService;
import com.quararex.tuita.service.TuitaPlayerService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The local music player, page music, and resumable multi-thread music downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	/** Puts a music file on the stub; breakAt breaks its next ranged transfer. Returns its URL. */
	static String putMusic(String name, byte[] data, int breakAt) throws Exception {
		File f = File.createTempFile("music", ".mp3");
		Files.write(f.toPath(), data);
		Stub.waitUp();
		if (breakAt > 0)
			Stub.http("http://tuita.example/_stub/music", "name", name, "path", f.getAbsolutePath(), "break", "" + breakAt);
		else
			Stub.http("http://tuita.example/_stub/music", "name", name, "path", f.getAbsolutePath());
		return "http://tuita.example/music/" + name;
	}

	/** The Range headers the stub was asked for the file with, in order. */
	static List<String> ranges(String name) throws Exception {
		JSONArray a = new JSONArray(Stub.http("http://tuita.example/_stub/music/log?name=" + name));
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getString(i));
		return l;
	}

	/** A real MP3 of a second of tone, made with the app's encoder. */
	static byte[] mp3() {
		Mp3Encoder enc = new Mp3Encoder(Mp3Encoder.MpegMode.MONO, 1, 8000, 24, Mp3Encoder.Quality.LOW, 0);
		enc.start();
		byte[] pcm = VoicePostTest.tone(8000);
		byte[] buf = new byte[30000];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(buf, 0, enc.encode(pcm, pcm.length, buf, buf.length));
		out.write(buf, 0, enc.flush(buf, buf.length));
		enc.close();
		enc.release();
		return out.toByteArray();
	}

	final Application app = RuntimeEnvironment.getApplication();
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/**
	 * As the platform: the SD card is in, the media framework knows every source as 4 s long, and
	 * binding the music services reaches the running services.
	 */
	@Before
	public void platform() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(4000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				synchronized (players) {
					players.add(player);
				}
			}
		});
		Intent music = new Intent(app, MusicPlayService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(music, music.getComponent(),
				Robolectric.buildService(MusicPlayService.class, music).create().get().onBind(music));
		Intent page = new Intent(app, TuitaPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(page, page.getComponent(),
				Robolectric.buildService(TuitaPlayerService.class, page).create().get().onBind(page));
	}

	/** The state of the newest player and the source it plays. */
	ShadowMediaPlayer player() {
		synchronized (players) {
			return shadowOf(players.get(players.size() - 1));
		}
	}

	void waitPlaying(final String what, final DataSource source) throws Exception {
		Stub.waitFor(what, 10000, new Callable<Boolean>() {
			public Boolean call() {
				synchronized (players) {
					return !players.isEmpty() && player().getState() == ShadowMediaPlayer.State.STARTED
							&& source.equals(player().getDataSource());
				}
			}
		});
	}

	/** The row of the player's list that holds the file. */
	static View row(MusicActivity m, File f) {
		LinearLayout list = (LinearLayout) m.findViewById(R.id.list_music);
		for (int i = 0; i < list.getChildCount(); i++)
			if (f.getPath().equals(list.getChildAt(i).findViewById(R.id.webName).getTag()))
				return list.getChildAt(i);
		throw new AssertionError("no row for " + f);
	}

	static String text(MusicActivity m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	@Test
	public void playerPlaysPausesPausesOnCallsAndGoesOn() throws Exception {
		File dir = new File(TuitaApplication.getMusicDownloadPath());
		File first = new File(dir, "Alice_Morning.mp3");
		File second = new File(dir, "Evening.mp3");
		Files.write(first.toPath(), mp3());
		Files.write(second.toPath(), mp3());
		ActivityController<MusicActivity> c = Robolectric.buildActivity(MusicActivity.class).setup();
		final MusicActivity m = c.get();
		shadowOf(Looper.getMainLooper()).idle();

		// Play the first song: downloads are named singer_title
		row(m, first).performClick();
		DataSource firstSource = DataSource.toDataSource(app, Uri.parse(first.getPath()));
		waitPlaying("the first song", firstSource);
		assertEquals("Morning", text(m, R.id.title));
		assertEquals("Alice", text(m, R.id.singer));
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Stub.waitFor("the notification", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(MusicPlayService.PLAYBACKSERVICE_STATUS) != null;
			}
		});
		Intent back = shadowOf(shadowOf(nm).getNotification(MusicPlayService.PLAYBACKSERVICE_STATUS).contentIntent)
				.getSavedIntent();
		assertEquals(first.getPath(), back.getStringExtra(MusicActivity.Param.MUSICPSTH));

		// Pause and go on with the play button
		MediaPlayer playing = players.get(players.size() - 1);
		m.findViewById(R.id.playmusic).performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		assertFalse(MusicActivity.mService.isPlaying());
		m.findViewById(R.id.playmusic).performClick();
		waitPlaying("the first song again", firstSource);
		assertTrue(playing == players.get(players.size() - 1));

		// A call pauses it, and its end goes on
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitPlaying("the song after the call", firstSource);

		// At its end the next song plays; a name without singer shows no singer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		waitPlaying("the second song", DataSource.toDataSource(app, Uri.parse(second.getPath())));
		assertEquals("Evening", text(m, R.id.title));
		assertEquals("", text(m, R.id.singer));

		m.findViewById(R.id.playmusic).performClick();
		c.pause().stop().destroy();
	}

	@Test
	public void pageMusicPlaysPausesAndDownloads() throws Exception {
		final byte[] music = mp3();
		String url = putMusic("page" + System.nanoTime() + ".mp3", music, 0) + "?from=page";
		String blog = "file:///android_asset/webview/blog.html#blog-1";
		Intent page = new Intent(app, WebPageActivity.class).putExtra(WebPageActivity.Param.URL, blog);
		ActivityController<WebPageActivity> c = Robolectric.buildActivity(WebPageActivity.class, page).setup();
		shadowOf(Looper.getMainLooper()).idle();
		JSInterface jsUse = (JSInterface) shadowOf(c.get().mWebView).getJavascriptInterface("jsUse");

		// What blog.html's voice post buttons call
		String name = "Night" + System.nanoTime();
		jsUse.musicSetInfo(url, "Carol", name, blog);
		jsUse.musicPlay();
		waitPlaying("the page's song", DataSource.toDataSource(url));
		assertEquals(1, jsUse.musicStatus());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(TuitaPlayerService.PLAYERSERVICE_STATUS));
		jsUse.musicPause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		assertEquals(0, jsUse.musicStatus());

		jsUse.downloadMusic();
		final File file = new File(TuitaApplication.getMusicDownloadPath(), "Carol_" + name + ".mp3");
		Stub.waitFor("the page's song on the card", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return ("保存文件成功" + file).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertArrayEquals(music, Files.readAllBytes(file.toPath()));
		c.pause().stop().destroy();
	}

	/** The next button moves on to the next song of the list. */
	@Test
	public void nextButtonPlaysTheNextSong() throws Exception {
		File first = new File(TuitaApplication.getMusicDownloadPath(), "Erin_Dawn.mp3");
		File second = new File(TuitaApplication.getMusicDownloadPath(), "Erin_Dusk.mp3");
		Files.write(first.toPath(), mp3());
		Files.write(second.toPath(), mp3());
		ActivityController<MusicActivity> c = Robolectric.buildActivity(MusicActivity.class).setup();
		MusicActivity m = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		row(m, first).performClick();
		waitPlaying("the first song", DataSource.toDataSource(app, Uri.parse(first.getPath())));

		m.findViewById(R.id.nextMusic).performClick();
		waitPlaying("the next song", DataSource.toDataSource(app, Uri.parse(second.getPath())));
		assertEquals("Dusk", text(m, R.id.title));
		m.findViewById(R.id.playmusic).performClick();
		c.pause().stop().destroy();
	}

	/** A song left playing, then page music, then the player opened again: its play button plays. */
	@Test
	public void playerPlaysAfterPageMusic() throws Exception {
		File song = new File(TuitaApplication.getMusicDownloadPath(), "Erin_Noon.mp3");
		Files.write(song.toPath(), mp3());
		DataSource source = DataSource.toDataSource(app, Uri.parse(song.getPath()));
		ActivityController<MusicActivity> c = Robolectric.buildActivity(MusicActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		row(c.get(), song).performClick();
		waitPlaying("the song", source);
		c.pause().stop().destroy();

		String blog = "file:///android_asset/webview/blog.html#blog-1";
		ActivityController<WebPageActivity> w = Robolectric.buildActivity(WebPageActivity.class,
				new Intent(app, WebPageActivity.class).putExtra(WebPageActivity.Param.URL, blog)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		JSInterface jsUse = (JSInterface) shadowOf(w.get().mWebView).getJavascriptInterface("jsUse");
		String url = putMusic("noon" + System.nanoTime() + ".mp3", mp3(), 0);
		jsUse.musicSetInfo(url, "Carol", "Noon", blog);
		jsUse.musicPlay();
		waitPlaying("the page's song", DataSource.toDataSource(url));
		jsUse.musicPause();
		w.pause().stop().destroy();

		c = Robolectric.buildActivity(MusicActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		c.get().findViewById(R.id.playmusic).performClick();
		waitPlaying("the song again", source);
		c.get().findViewById(R.id.playmusic).performClick();
		c.pause().stop().destroy();
	}

	/**
	 * A download that a killed process left half done goes on from its record when its song is
	 * opened in the player; the song's title holds a "_" too.
	 */
	@Test
	public void playerResumesAnInterruptedDownload() throws Exception {
		final byte[] music = random(50001);
		String name = "r" + System.nanoTime() + ".mp3";
		String url = putMusic(name, music, 0);
		final File file = new File(TuitaApplication.getMusicDownloadPath(), "Bob_Night_Live" + System.nanoTime() + ".mp3");
		Files.write(file.toPath(), Arrays.copyOf(music, 20000));
		FileService fs = new FileService(app);
		Map<Integer, Integer> done = new HashMap<Integer, Integer>();
		done.put(1, 20000);
		fs.save(url, file.getPath(), done);
		fs.updateStatus(url, file.getPath(), 0);

		ActivityController<MusicActivity> c = Robolectric.buildActivity(MusicActivity.class).setup();
		MusicActivity m = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		row(m, file).performClick();
		Stub.waitFor("the rest of the song", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return ("保存文件成功" + file).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertArrayEquals(music, Files.readAllBytes(file.toPath()));
		assertEquals(Arrays.asList("", "bytes=20000-50001"), ranges(name));
		assertTrue(fs.getData(url).isEmpty());
		waitPlaying("the song", DataSource.toDataSource(app, Uri.parse(file.getPath())));

		m.findViewById(R.id.playmusic).performClick();
		c.pause().stop().destroy();
	}

	static byte[] random(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	@Test
	public void downloadInThreadsResumesAfterABreak() throws Exception {
		final byte[] music = random(100003);
		String name = "dl" + System.nanoTime() + ".mp3";
		String url = putMusic(name, music, 20000);
		Context ctx = RuntimeEnvironment.getApplication();
		final String song = "Singer_Song" + System.nanoTime();
		assertTrue(SystemNotifier.addMultiDownlaodTask(ctx, url, song, 3, false));
		final File file = new File(TuitaApplication.getMusicDownloadPath(), song + ".mp3");
		Stub.waitFor("the download", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return ("保存文件成功" + file).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertArrayEquals(music, Files.readAllBytes(file.toPath()));
		assertTrue(new FileService(ctx).getData(url).isEmpty());

		// The length first, then a range a segment (blocks of 33335 bytes, the last range ending one
		// past the file), then the broken one again from where it broke.
		List<String> log = ranges(name);
		assertEquals(5, log.size());
		assertEquals("", log.get(0));
		assertEquals(new HashSet<String>(Arrays.asList("bytes=0-33334", "bytes=33335-66669", "bytes=66670-100005")),
				new HashSet<String>(log.subList(1, 4)));
		String[] broken = log.get(1).substring(6).split("-");
		assertEquals("bytes=" + (Integer.parseInt(broken[0]) + 20000) + "-" + broken[1], log.get(4));
	}

	/** A segment that fails without a byte gained, as while the network stays down, ends the download with a failure. */
	@Test
	public void downloadFailsWhileTheNetworkStaysDown() throws Exception {
		String name = "down" + System.nanoTime() + ".mp3";
		File f = File.createTempFile("music", ".mp3");
		Files.write(f.toPath(), random(30000));
		Stub.http("http://tuita.example/_stub/music", "name", name, "path", f.getAbsolutePath(), "down", "1");
		String song = "Singer_Down" + System.nanoTime();
		assertTrue(SystemNotifier.addMultiDownlaodTask(RuntimeEnvironment.getApplication(), "http://tuita.example/music/" + name, song, 1, false));
		Stub.waitFor("the failure", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return "下载中断,网络异常".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(2, ranges(name).size()); // the length, then one try of the segment
	}
}
