package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.menu.DefaultMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Feedback from the menu goes out as a post with the device's details; the secret phrase opens the easter egg. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	private static FeedBackActivity openFeedback(MultiTableActivity tabs) {
		shadowOf(tabs).clickMenuItem(DefaultMenu.MenuItem.FEEDBACK);
		return Social.next(FeedBackActivity.class);
	}

	@Test
	public void sendFeedback() throws Exception {
		String sdid = Session.loginNewUser("bann").getSdid();
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		final FeedBackActivity fb = openFeedback(tabs);
		EditText body = (EditText) fb.findViewById(R.id.body);
		assertEquals("#android端用户反馈\n", body.getText().toString());
		((EditText) fb.findViewById(R.id.title)).setText("crash");
		body.append("it stops at start");
		fb.findViewById(R.id.Post).performClick();
		Stub.waitFor("feedback sent", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return fb.isFinishing();
			}
		});
		JSONObject p = Social.admin("posts", sdid).getJSONObject(0);
		assertEquals("blog", p.getString("type"));
		assertEquals("crash", p.getString("title"));
		String text = p.getJSONObject("content").getString("body");
		assertTrue(text, text.startsWith("#android端用户反馈\nit stops at start\nandroid版本："));
		assertTrue(text, text.contains("\n推他版本：") && text.contains("\n手机型号："));

		// what was sent is no draft of the next feedback
		assertEquals("", ((EditText) openFeedback(tabs).findViewById(R.id.title)).getText().toString());
	}

	/** The tags given to a sent feedback do not go out with the next one. */
	@Test
	public void tagsGoWithTheirFeedbackOnly() throws Exception {
		String sdid = Session.loginNewUser("btag").getSdid();
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		for (String tags : new String[] { "bug", "" }) {
			final FeedBackActivity fb = openFeedback(tabs);
			if (!tags.isEmpty()) {
				fb.findViewById(R.id.TAG).performClick();
				Dialog tag = ShadowDialog.getLatestDialog();
				((EditText) tag.findViewById(R.id.tag_text)).setText(tags);
				tag.findViewById(R.id.OK).performClick();
			}
			((EditText) fb.findViewById(R.id.title)).setText("crash " + tags);
			fb.findViewById(R.id.Post).performClick();
			Stub.waitFor("feedback sent", 20000, fb::isFinishing);
		}
		assertEquals("[\"bug\",\"Android\"]", Social.admin("posts", sdid).getJSONObject(0).getJSONArray("tags").toString());
		assertEquals("[\"Android\"]", Social.admin("posts", sdid).getJSONObject(1).getJSONArray("tags").toString());
	}

	@Test
	public void easterEgg() throws Exception {
		String sdid = Session.loginNewUser("bbob").getSdid();
		FeedBackActivity fb = openFeedback(Session.openTabs(new Intent().putExtra("mod", "dash")));
		((EditText) fb.findViewById(R.id.title)).setText(" 推他芝麻开门 ");
		fb.findViewById(R.id.Post).performClick();
		EggShellActivity egg = Social.next(EggShellActivity.class);
		assertTrue(fb.isFinishing());
		// a tap anywhere closes it
		((ViewGroup) egg.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(egg.isFinishing());
		assertEquals(0, Social.admin("posts", sdid).length());
	}
}
