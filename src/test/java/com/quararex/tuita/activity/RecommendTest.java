package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.UserSettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Users recommended for a tag, followed and unfollowed from the list. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

	/** The recommend screen for the tag (the first of the stored tag order); its first row. */
	private static View firstRow(String tag) throws Exception {
		UserSettingManager.setRecomendTagOrder(new String[] { tag, "电影" });
		RecommendListActivity act = Robolectric.buildActivity(RecommendListActivity.class).setup().get();
		final ListView list = (ListView) act.findViewById(R.id.list_recommend);
		Stub.waitFor("recommended users", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		assertEquals("喜欢" + tag + "?他们是你的同好哦，加个关注，方便交流",
				((TextView) act.findViewById(R.id.title)).getText().toString());
		return list.getAdapter().getView(0, null, list);
	}

	private static void waitForText(final Button b, final String text) throws Exception {
		Stub.waitFor(text, 20000, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(b.getText().toString());
			}
		});
	}

	@Test
	public void followFromTheList() throws Exception {
		String tag = "rtag" + System.nanoTime() % 100000;
		Social.User bob = Social.user("rbob");
		Social.post(bob, "posted with the tag", tag);
		Social.User ann = Social.user("rann");

		View row = firstRow(tag);
		// the one who posted with the tag comes first; a nickname over ten characters keeps ten
		assertEquals(bob.name.substring(0, 10), ((TextView) row.findViewById(R.id.text_blog_title)).getText().toString());
		assertEquals("暂无描述", ((TextView) row.findViewById(R.id.text_description)).getText().toString());
		Button follow = (Button) row.findViewById(R.id.btn_follow);
		assertEquals("加关注", follow.getText().toString());
		follow.performClick();
		waitForText(follow, "已关注");
		assertEquals("[\"" + bob.sdid + "\"]", Social.admin("follows", ann.sdid).toString());
		follow.performClick();
		waitForText(follow, "加关注");
		assertEquals("[]", Social.admin("follows", ann.sdid).toString());
	}

	/** Whitespace goes from nicknames and descriptions; the description comes HTML-escaped and is shown plain. */
	@Test
	public void nicknameAndDescription() throws Exception {
		String tag = "rtag" + System.nanoTime() % 100000;
		String name = "rcy" + System.nanoTime() % 100000;
		String sdid = new org.json.JSONObject(Stub.http("http://oa-server.example/_stub/account", "name", name,
				"password", Session.PASSWORD, "nickname", "Tom\tCat")).getString("sdid");
		Stub.http("http://tuita.example/_stub/blogdesc", "sdid", sdid, "desc", "<b>Tom</b> & Jerry");
		Session.login(name, Session.PASSWORD);
		Social.post(Social.userFromLogin(), "posted with the tag", tag);
		Session.loginNewUser("rdan");

		View row = firstRow(tag);
		assertEquals("TomCat", ((TextView) row.findViewById(R.id.text_blog_title)).getText().toString());
		assertEquals("<b>Tom</b>&Jerry", ((TextView) row.findViewById(R.id.text_description)).getText().toString());
	}
}
