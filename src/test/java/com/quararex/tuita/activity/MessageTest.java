package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.UserSettingManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Unread replies and letters show on the message tab with a reminder; the two pages clear their own counts. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * bob replies to a post of ann's and writes her a letter; ann, who last saw her replies a minute
	 * ago, stays logged in.
	 */
	private Social.User bobWritesToAnn() throws Exception {
		Social.User bob = Social.user("mbob");
		Social.User ann = Social.user("mann");
		UserSettingManager.setNewReplyTime(System.currentTimeMillis() / 1000 - 60);
		long id = Social.post(ann, "ann's post", "");
		Social.api(bob, "Reply/add", "post_id", String.valueOf(id), "content", "nice post");
		Social.api(bob, "Message/addMessage", "sdid", ann.sdid, "content", "hello ann");
		return bob;
	}

	/** The tab screen's first check of new replies and letters, 10 ms after it starts. */
	private static Button checked(MultiTableActivity tabs, final String count) throws Exception {
		final Button badge = (Button) tabs.findViewById(R.id.messageCunt);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Stub.waitFor("badge " + count, 20000, new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE && count.equals(badge.getText().toString());
			}
		});
		return badge;
	}

	private static MessageActivity messages(MultiTableActivity tabs) {
		return (MessageActivity) tabs.getLocalActivityManager().getActivity("Message");
	}

	@Test
	public void unreadCounts() throws Exception {
		bobWritesToAnn();
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		Button badge = checked(tabs, "2");
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());

		// the message tab opens on the replies, which are then seen
		tabs.findViewById(R.id.btn_message).performClick();
		assertEquals("1", badge.getText().toString());
		WebView replies = (WebView) messages(tabs).findViewById(R.id.shortMsg_web_public);
		assertEquals("javascript: tuita.page.theme.background(\"#c83c3c\")", shadowOf(replies).getLastLoadedUrl());
		JSONObject reply = Social.page(replies, "Reply", "list", "{}");
		assertEquals("nice post", reply.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("content"));

		// the letters: listing them on their page marks them read
		messages(tabs).findViewById(R.id.shortMsg_btn_private).performClick();
		assertEquals(View.INVISIBLE, badge.getVisibility());
		WebView letters = (WebView) messages(tabs).findViewById(R.id.shortMsg_web_private);
		reply = Social.page(letters, "Message", "list", "{}");
		assertEquals("hello ann", reply.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("content"));
		assertEquals(0, Social.page(letters, "Message", "getCount", "{}").getInt("data"));
	}

	/** Each tab clears its own count: opened on the letters (as after sending one), then the replies. */
	@Test
	public void eachTabClearsItsOwnCount() throws Exception {
		Social.User bob = bobWritesToAnn();
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		Button badge = checked(tabs, "2");

		tabs.onNewIntent(new Intent().putExtra("mod", "message").putExtra(MessageActivity.Param.MOD, "private"));
		assertEquals("1", badge.getText().toString());
		WebView letters = (WebView) messages(tabs).findViewById(R.id.shortMsg_web_private);
		Social.page(letters, "Message", "list", "{}");
		messages(tabs).findViewById(R.id.shortMsg_btn_public).performClick();
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// the next check finds a new letter while the letters are shown; refreshing them clears it
		messages(tabs).findViewById(R.id.shortMsg_btn_private).performClick();
		Social.api(bob, "Message/addMessage", "sdid", LoginController.getUserInfo().getSdid(), "content", "one more");
		TuitaNewChecker.check();
		Stub.waitFor("the check", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return TuitaNewChecker.mMessageTask == null && TuitaNewChecker.mReplyTask == null;
			}
		});
		assertEquals("1", badge.getText().toString());
		messages(tabs).findViewById(R.id.shortMsg_btn_refresh).performClick();
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}
}
