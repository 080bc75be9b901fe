package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.JSInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Post a text from the share tab; a short one is a tuita, a long one a blog; drafts; the pages' reply box. */
@RunWith(RobolectricTestRunner.class)
public class TextPostTest {

	/** The text screen, opened from the first cell of the share tab. */
	private static TextActivity openText() throws Exception {
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		tabs.findViewById(R.id.btn_share).performClick();
		ShareActivity share = (ShareActivity) tabs.getLocalActivityManager().getActivity("Share");
		((GridView) share.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		return Social.next(TextActivity.class);
	}

	/** Types the title and text and posts them; waits until the screen closes. */
	private static Intent post(final TextActivity text, String title, String body) throws Exception {
		((EditText) text.findViewById(R.id.title)).setText(title);
		((EditText) text.findViewById(R.id.body)).setText(body);
		text.findViewById(R.id.Post).performClick();
		Stub.waitFor("post sent", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return text.isFinishing();
			}
		});
		return shadowOf(text).getNextStartedActivity();
	}

	private static String repeat(String s, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(s);
		return sb.toString();
	}

	@Test
	public void shortTextAndLongText() throws Exception {
		String sdid = Session.loginNewUser("tann").getSdid();
		Intent back = post(openText(), "", "hello tuita");
		assertEquals("dash", back.getStringExtra("mod"));
		JSONObject p = Social.admin("posts", sdid).getJSONObject(0);
		assertEquals("tuita", p.getString("type"));
		assertEquals("hello tuita", p.getJSONObject("content").getString("body"));
		assertEquals("[\"Android\"]", p.getJSONArray("tags").toString());

		// 150 Chinese characters are 300 bytes: a blog titled with the first ten and "..."
		String longText = repeat("长", 150);
		post(openText(), "", longText);
		p = Social.admin("posts", sdid).getJSONObject(1);
		assertEquals("blog", p.getString("type"));
		assertEquals(repeat("长", 10) + "...", p.getString("title"));
		assertEquals(longText, p.getJSONObject("content").getString("body"));

		// 149 are still a tuita
		post(openText(), "", repeat("短", 149));
		assertEquals("tuita", Social.admin("posts", sdid).getJSONObject(2).getString("type"));
	}

	/** The tags given to a sent text do not go out with the next one. */
	@Test
	public void tagsGoWithTheirPostOnly() throws Exception {
		String sdid = Session.loginNewUser("ttag").getSdid();
		TextActivity text = openText();
		text.findViewById(R.id.TAG).performClick();
		Dialog none = ShadowDialog.getLatestDialog();
		none.findViewById(R.id.OK).performClick();
		assertFalse("OK with no tags closes the dialog", none.isShowing());
		text.findViewById(R.id.TAG).performClick();
		Dialog tag = ShadowDialog.getLatestDialog();
		((EditText) tag.findViewById(R.id.tag_text)).setText("晴天");
		tag.findViewById(R.id.OK).performClick();
		post(text, "", "sunny");
		post(openText(), "", "no tags");
		JSONArray posts = Social.admin("posts", sdid);
		assertEquals("[\"晴天\",\"Android\"]", posts.getJSONObject(0).getJSONArray("tags").toString());
		assertEquals("[\"Android\"]", posts.getJSONObject(1).getJSONArray("tags").toString());
	}

	/** Nothing typed is refused on the screen; what is typed stays as a draft when the screen is left. */
	@Test
	public void emptyTextIsRefusedAndDraftsStay() throws Exception {
		String sdid = Session.loginNewUser("tbob").getSdid();
		TextActivity text = openText();
		text.findViewById(R.id.Post).performClick();
		assertEquals("您还没有输入任何内容", ShadowToast.getTextOfLatestToast());
		assertFalse(text.isFinishing());

		((EditText) text.findViewById(R.id.title)).setText("my title");
		((EditText) text.findViewById(R.id.body)).setText("my draft");
		text.findViewById(R.id.cancel).performClick();
		assertEquals("post", shadowOf(text).getNextStartedActivity().getStringExtra("mod"));
		text = openText();
		assertEquals("my title", ((EditText) text.findViewById(R.id.title)).getText().toString());
		assertEquals("my draft", ((EditText) text.findViewById(R.id.body)).getText().toString());

		// a title deleted before leaving does not come back
		((EditText) text.findViewById(R.id.title)).setText("");
		text.findViewById(R.id.cancel).performClick();
		text = openText();
		assertEquals("", ((EditText) text.findViewById(R.id.title)).getText().toString());
		assertEquals("my draft", ((EditText) text.findViewById(R.id.body)).getText().toString());
		assertEquals(0, Social.admin("posts", sdid).length());
	}

	/** A page's reply box (jsUse.doInput): the text typed in it goes back to the page, which sends the reply. */
	@Test
	public void replyBox() throws Exception {
		Social.User bob = Social.user("tcy");
		long id = Social.post(bob, "bob's post", "");
		Session.loginNewUser("tdan");
		Activity blog = Social.browser("file:///android_asset/webview/blog.html#blog-" + bob.sdid);
		WebView web = (WebView) blog.findViewById(R.id.webview);
		((JSInterface) shadowOf(web).getJavascriptInterface("jsUse")).doInput("tuita.inputDone", "anwear_" + id);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult box = shadowOf(blog).getNextStartedActivityForResult();
		InputActivity input = Robolectric.buildActivity(InputActivity.class, box.intent).setup().get();
		assertEquals("请输入您的回复内容", ((EditText) input.findViewById(R.id.body)).getHint().toString());
		((EditText) input.findViewById(R.id.body)).setText("  well said ");
		input.findViewById(R.id.Post).performClick();
		assertTrue(input.isFinishing());
		shadowOf(blog).receiveResult(box.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("javascript:tuita.inputDone(true, \"anwear_" + id + "\", \"well said\");",
				shadowOf(web).getLastLoadedUrl());

		// what tuita.inputDone then asks for
		Social.page(web, "Reply", "add", "{\"post_id\":\"" + id + "\",\"content\":\"well said\"}");
		JSONArray posts = Social.admin("posts", bob.sdid);
		assertEquals(1, posts.getJSONObject(0).getInt("replies"));
	}
}
