package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.UserSettingManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The discover tab gives its page the tag order, and the page shows the posts of a tag. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

	private static WebView discoverPage(MultiTableActivity tabs) {
		return (WebView) tabs.getLocalActivityManager().getActivity("Discover").findViewById(R.id.webview);
	}

	@Test
	public void discoverTab() throws Exception {
		String tag = "tag" + System.nanoTime() % 100000;
		Social.User bob = Social.user("dbob");
		Social.post(bob, "a post about " + tag, tag + ",电影");
		Session.loginNewUser("dann");
		// the order DiscoverOrderActivity keeps
		UserSettingManager.setDiscoverTagOrder(new String[] { tag, "电影" });

		// a user who follows nobody starts on discover
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		assertEquals(3, tabs.flipper.getDisplayedChild());
		WebView web = discoverPage(tabs);
		assertEquals("file:///android_asset/webview/explore.html", shadowOf(web).getLastLoadedUrl());
		JSInterface jsUse = (JSInterface) shadowOf(web).getJavascriptInterface("jsUse");
		assertEquals("[\"" + tag + "\",\"电影\"]", jsUse.getHtmlParam());

		// what explore.html asks for its first tag
		JSONObject reply = Social.page(web, "Post", "list", "{\"type\":\"tag\",\"tag\":\"" + tag + "\"}");
		assertEquals(1, reply.getJSONObject("data").getInt("total"));
		assertEquals(bob.sdid, reply.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("sdid"));

		// a second tap on the tab asks the page to refresh; coming from another tab does not
		tabs.findViewById(R.id.btn_find).performClick();
		assertTrue(JSInterface.getWebViewRefresh());
		tabs.findViewById(R.id.btn_share).performClick();
		tabs.findViewById(R.id.btn_find).performClick();
		assertFalse(JSInterface.getWebViewRefresh());
	}

	/** Once the user has friends, the tab screen opens on the tab it is asked for. */
	@Test
	public void tabChoice() throws Exception {
		Session.loginNewUser("deve");
		assertEquals(3, Session.openTabs(new Intent().putExtra("mod", "dash")).flipper.getDisplayedChild());
		// that start counted as having friends for the next start
		assertEquals(1, UserSettingManager.getFriendCount());
		assertEquals(0, Session.openTabs(new Intent().putExtra("mod", "dash")).flipper.getDisplayedChild());
		assertEquals(2, Session.openTabs(new Intent().putExtra("mod", "post")).flipper.getDisplayedChild());
		assertEquals(4, Session.openTabs(new Intent().putExtra("mod", "set")).flipper.getDisplayedChild());
	}
}
