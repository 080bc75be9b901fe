package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.menu.DefaultMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab's page shows my posts and those of whom I follow; refresh and power save reach the page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void homeTimeline() throws Exception {
		Social.User bob = Social.user("hbob");
		Social.post(bob, "bob says hi", "");
		Social.User ann = Social.user("hann");
		Social.api(ann, "Friend/follow", "target_sdid", bob.sdid);
		Social.post(ann, "ann says hello", "");

		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		tabs.findViewById(R.id.btn_home).performClick();
		HomeActivity home = (HomeActivity) tabs.getLocalActivityManager().getActivity("Home");
		WebView web = (WebView) home.findViewById(R.id.webview);
		assertEquals("file:///android_asset/webview/index.html", shadowOf(web).getLastLoadedUrl());

		// what index.html asks for: my posts and bob's, newest first
		JSONObject reply = Social.page(web, "Post", "list", "{\"type\":\"home\"}");
		assertEquals(2, reply.getJSONObject("data").getInt("total"));
		assertEquals("ann says hello", reply.getJSONObject("data").getJSONArray("list").getJSONObject(0)
				.getJSONObject("content").getString("body"));
		assertEquals(bob.name, reply.getJSONObject("data").getJSONArray("list").getJSONObject(1).getString("blog_title"));

		// the menu's refresh reloads the page and tells it to skip its cache
		shadowOf(tabs).clickMenuItem(DefaultMenu.MenuItem.REFRESH);
		assertEquals("file:///android_asset/webview/index.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(JSInterface.getWebViewRefresh());

		TuitaCommand.setSaveMode(true);
		assertEquals("javascript:tuita.page.theme.savePower()", shadowOf(web).getLastLoadedUrl());
		TuitaCommand.setSaveMode(false);
		assertEquals("javascript:tuita.page.theme.defaultMode()", shadowOf(web).getLastLoadedUrl());
	}
}
