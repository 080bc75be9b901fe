package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

/** Bind an outside microblog account on the site's page, then unbind it, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class BindTest {

	private static void waitForText(final Button b, final String text) throws Exception {
		Stub.waitFor("button " + text, 20000, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(b.getText().toString());
			}
		});
	}

	@Test
	public void bindAndUnbind() throws Exception {
		UserInfo me = Session.loginNewUser("bnd");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.layout_bind_twitter).performClick();
		final BindTwitterActivity act = Robolectric.buildActivity(BindTwitterActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		Button sina = (Button) act.findViewById(R.id.btn_bind_twitter_sina);
		waitForText(sina, "绑定");

		sina.performClick();
		Stub.waitFor("bind page", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(act).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(BindPageActivity.class.getName(), started.intent.getComponent().getClassName());
		String url = started.intent.getStringExtra(BindPageActivity.Param.URL);
		ActivityController<BindPageActivity> page = Robolectric.buildActivity(BindPageActivity.class, started.intent).setup();
		WebView web = (WebView) page.get().findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		// The user submits the page's form; the answer page calls the bridge to close with 1
		String answer = Stub.http(url, "account", "weibo_" + me.getSdid());
		assertTrue(answer, answer.contains("jsUse.doClose(1)"));
		((JSInterface) shadowOf(web).getJavascriptInterface("jsUse")).doClose(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.get().isFinishing());
		assertEquals(1, shadowOf(page.get()).getResultCode());

		// A full WebView cache (over 2 MB) is cleared when the page closes
		File big = new File(page.get().getCacheDir(), "web_cache_" + me.getSdid());
		RandomAccessFile f = new RandomAccessFile(big, "rw");
		f.setLength(3 * 1024 * 1024);
		f.close();
		big.setLastModified(System.currentTimeMillis() - 60000);
		page.pause().stop().destroy();
		assertFalse(big.exists());

		shadowOf(act).receiveResult(started.intent, 1, null);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		waitForText(sina, "已绑定");
		JSONObject bound = new JSONObject(Stub.http("http://tuita.example/_stub/bindings?sdid=" + me.getSdid()));
		assertEquals("weibo_" + me.getSdid(), bound.getString("sina"));

		sina.performClick();
		waitForText(sina, "绑定");
		assertEquals("解除绑定成功", ShadowToast.getTextOfLatestToast());
		assertNotNull(bound = new JSONObject(Stub.http("http://tuita.example/_stub/bindings?sdid=" + me.getSdid())));
		assertFalse(bound.has("sina"));
	}
}
