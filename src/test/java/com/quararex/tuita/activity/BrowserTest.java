package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.service.TuitaPlayerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The in-app browser: a page's bridge, viewing and saving its pictures, copying a link, going back. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	private static void tap(WebView web) {
		long t = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 12, 11, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browser() throws Exception {
		Social.User bob = Social.user("wbob");
		String url = "file:///android_asset/webview/blog.html#blog-" + bob.sdid;
		WebPageActivity page = Social.browser(url);
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		JSONObject info = Social.page(web, "Blog", "info", "{\"sdid\":\"" + bob.sdid + "\"}");
		assertEquals(bob.name, info.getJSONObject("data").getString("blog_title"));

		// a tap on a picture opens the viewer, which saves it
		final String picture = info.getJSONObject("data").getString("avatar");
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture));
		tap(web);
		ViewImageActivity viewer = Social.next(ViewImageActivity.class);
		assertEquals(picture, shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
		viewer.findViewById(R.id.Post).performClick();
		final File saved = new File(TuitaApplication.getDownloadPath(), bob.sdid + ".png");
		Stub.waitFor("picture saved", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return saved.length() > 0 && ShadowToast.getTextOfLatestToast() != null
						&& ShadowToast.getTextOfLatestToast().startsWith("保存图片成功");
			}
		});

		// a long press offers view, copy and download; copy puts the address on the clipboard
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		page.onCreateContextMenu(menu, web, null);
		assertEquals(3, menu.size());
		menu.performIdentifierAction(R.id.copy_link, 0);
		ClipboardManager cm = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(picture, cm.getText().toString());

		// back goes back in the page's history first, and closes the page at its start
		shadowOf(web).setCanGoBack(true);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadowOf(web).setCanGoBack(false);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	/** A page's song without a name is saved as the unknown singer's, under the file's own name. */
	@Test
	public void pageSongDownload() throws Exception {
		Social.User me = Social.user("wdan");
		String song = "song" + System.nanoTime() % 100000;
		File local = File.createTempFile(song, ".mp3");
		byte[] data = new byte[40000];
		data[0] = 'I';
		data[1] = 'D';
		data[2] = '3';
		Files.write(local.toPath(), data);
		Stub.http("http://tuita.example/_stub/music", "name", song + ".mp3", "path", local.getPath());
		WebPageActivity page = Social.browser("file:///android_asset/webview/blog.html#blog-" + me.sdid);
		JSInterface jsUse = (JSInterface) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("jsUse");
		jsUse.downloadMusic("http://tuita.example/music/" + song + ".mp3?from=page", "", "");
		final File saved = new File(TuitaApplication.getMusicDownloadPath(), "未知歌手_" + song + ".mp3");
		Stub.waitFor("song saved", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return saved.length() == 40000;
			}
		});
	}

	/** blog.html's buttons of a voice post: play and download through the player service. */
	@Test
	public void voicePostPlaysAndDownloads() throws Exception {
		Social.User me = Social.user("wvoice");
		final File mp3 = File.createTempFile("voice", ".mp3");
		Files.write(mp3.toPath(), MusicTest.mp3());
		final SoundEditActivity ed = Robolectric.buildActivity(SoundEditActivity.class,
				new Intent().putExtra(SoundEditActivity.FILE, mp3.getPath())).setup().get();
		((TextView) ed.findViewById(R.id.text_edit)).setText("hello" + System.nanoTime());
		ed.findViewById(R.id.Post).performClick();
		Stub.waitFor("the voice post", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(ed).peekNextStartedActivity() != null;
			}
		});

		String url = "file:///android_asset/webview/blog.html#blog-" + me.sdid;
		WebView web = (WebView) Social.browser(url).findViewById(R.id.webview);
		JSONObject post = Social.page(web, "Post", "list", "{\"type\":\"user\",\"sdid\":\"" + me.sdid + "\"}")
				.getJSONObject("data").getJSONArray("list").getJSONObject(0);
		JSONObject c = post.getJSONObject("content");
		String desc = c.getJSONObject("audio_info").getString("description");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString("dlUrl")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		JSInterface jsUse = (JSInterface) shadowOf(web).getJavascriptInterface("jsUse");
		jsUse.musicSetInfo(c.getString("dlUrl"), post.getString("blog_title"), desc, url);
		assertEquals(0, jsUse.musicStatus());
		jsUse.musicPlay();
		final NotificationManager nm = (NotificationManager) web.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Stub.waitFor("the voice post playing", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(nm).getNotification(TuitaPlayerService.PLAYERSERVICE_STATUS) != null;
			}
		});
		assertEquals(url, TuitaPlayerService.mWebUrl);

		jsUse.musicSetInfo(c.getString("dlUrl"), post.getString("blog_title"), desc, url);
		jsUse.downloadMusic();
		final File saved = new File(TuitaApplication.getMusicDownloadPath(), post.getString("blog_title") + "_" + desc + ".mp3");
		Stub.waitFor("the voice post saved", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return saved.length() == mp3.length();
			}
		});
	}

	/** The long-press download of an address with a query saves to the music folder under the file's name. */
	@Test
	public void menuDownloadWithAQuery() throws Exception {
		Social.User me = Social.user("wquery");
		String song = "query" + System.nanoTime() % 100000;
		File local = File.createTempFile(song, ".mp3");
		Files.write(local.toPath(), new byte[30000]);
		Stub.http("http://tuita.example/_stub/music", "name", song + ".mp3", "path", local.getPath());
		WebPageActivity page = Social.browser("file:///android_asset/webview/blog.html#blog-" + me.sdid);
		WebView web = (WebView) page.findViewById(R.id.webview);
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
				"http://tuita.example/music/" + song + ".mp3?from=page"));
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		page.onCreateContextMenu(menu, web, null);
		menu.performIdentifierAction(R.id.download_image, 0);
		final File saved = new File(TuitaApplication.getMusicDownloadPath(), song + ".mp3");
		Stub.waitFor("song saved", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return saved.length() == 30000;
			}
		});
	}

	/** A page can play one sound after another, also after the last one was stopped. */
	@Test
	public void pageSoundsOneAfterAnother() throws Exception {
		Social.User me = Social.user("wcy");
		// the players act as Android's do when used in the wrong state
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
		});
		WebPageActivity page = Social.browser("file:///android_asset/webview/blog.html#blog-" + me.sdid);
		JSInterface jsUse = (JSInterface) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("jsUse");
		String a = "http://tuita.example/a.mp3";
		String b = "http://tuita.example/b.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b), new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertTrue(jsUse.playMusic(a));
		jsUse.stopMusic();
		assertTrue(jsUse.playMusic(b));
	}

	/** Links to outside pages open in the browser, away from the page bridge; the app's own pages load in place. */
	@Test
	public void outsideLinksOpenInTheBrowser() throws Exception {
		Social.User me = Social.user("wlink");
		WebPageActivity page = Social.browser("file:///android_asset/webview/blog.html#blog-" + me.sdid);
		WebView web = (WebView) page.findViewById(R.id.webview);
		String outside = "http://outside.example/news";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(outside, browser.getDataString());
		String own = "http://tuita.example/blog/" + me.sdid;
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, own);
		assertEquals(own, shadowOf(web).getLastLoadedUrl());

		// a link on a tab page opens the browser too, not a page with the bridge
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		tabs.findViewById(R.id.btn_home).performClick();
		WebView home = (WebView) tabs.getLocalActivityManager().getActivity("Home").findViewById(R.id.webview);
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, outside);
		browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(outside, browser.getDataString());
	}

	/** A page opened from a page, then closed, leaves the first one its own web view and lets go of the player. */
	@Test
	public void closingASecondPageKeepsTheFirst() throws Exception {
		Social.User me = Social.user("wtwo");
		String first = "file:///android_asset/webview/blog.html#blog-" + me.sdid;
		WebPageActivity page = Social.browser(first);
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		Robolectric.buildActivity(WebPageActivity.class, new Intent().putExtra("url", first + "-2")).setup()
				.pause().stop().destroy();
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		page.refresh(false);
		assertEquals(first, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
