package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** The friends tab lists whom I follow; unfollow and follow again, a private letter, the blog. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

	private static GridView friends(MultiTableActivity tabs, final int count) throws Exception {
		tabs.findViewById(R.id.btn_friend).performClick();
		final GridView grid = (GridView) tabs.getLocalActivityManager().getActivity("Settting").findViewById(R.id.gridview);
		cells(grid, count);
		return grid;
	}

	private static void cells(final GridView grid, final int count) throws Exception {
		Stub.waitFor(count + " friends", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
			}
		});
	}

	private static void waitForFollows(final String sdid, final String follows) throws Exception {
		Stub.waitFor("follows " + follows, 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Social.admin("follows", sdid).toString().equals(follows);
			}
		});
	}

	@Test
	public void friendsTab() throws Exception {
		Social.User bob = Social.user("fbob");
		String cy = Social.account("fcy", "C y\tz");
		Social.User ann = Social.user("fann");
		Social.api(ann, "Friend/follow", "target_sdid", bob.sdid + "," + cy);
		GridView grid = friends(Session.openTabs(new Intent().putExtra("mod", "dash")), 2);

		View cell = grid.getAdapter().getView(0, null, grid);
		// a nickname over ten characters shows its first six
		assertEquals(bob.name.substring(0, 6), ((TextView) cell.findViewById(R.id.title)).getText().toString());
		// and no whitespace
		assertEquals("Cyz", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.title)).getText());
		TextView care = (TextView) cell.findViewById(R.id.care_btn);
		assertEquals("已关注", care.getText().toString());
		care.performClick();
		assertEquals("加关注", care.getText().toString());
		waitForFollows(ann.sdid, "[\"" + cy + "\"]");
		care.performClick();
		waitForFollows(ann.sdid, "[\"" + cy + "\",\"" + bob.sdid + "\"]");

		// the avatar opens the blog page
		cell.findViewById(R.id.ItemImage_lay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		WebPageActivity blog = Social.next(WebPageActivity.class);
		assertEquals("file:///android_asset/webview/blog.html#blog-" + bob.sdid, blog.getIntent().getStringExtra("url"));

		// a private letter, then the letters tab
		cell.findViewById(R.id.add_btn).performClick();
		final PrivateLetterActivity letter = Social.next(PrivateLetterActivity.class);
		((EditText) letter.findViewById(R.id.body)).setText("hi bob");
		letter.findViewById(R.id.Post).performClick();
		Stub.waitFor("letter sent", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return letter.isFinishing();
			}
		});
		Intent next = shadowOf(letter).getNextStartedActivity();
		assertEquals("message", next.getStringExtra("mod"));
		assertEquals("private", next.getStringExtra(MessageActivity.Param.MOD));
		JSONArray letters = Social.admin("letters", bob.sdid);
		assertEquals("hi bob", letters.getJSONObject(0).getString("content"));
		assertEquals(ann.sdid, letters.getJSONObject(0).getString("from"));
	}

	/**
	 * Pages of nine as the grid is scrolled to its end. When the server fails (here the session is
	 * gone), the rows stored by earlier pages are shown, each once.
	 */
	@Test
	public void pagesAndStoredRows() throws Exception {
		Social.User ann = Social.user("fdan");
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < 11; i++)
			all.append(i > 0 ? "," : "").append(Social.account("fx", null));
		Social.api(ann, "Friend/follow", "target_sdid", all.toString());
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		GridView grid = friends(tabs, 9);

		RPC.setToken("expired");
		scrollToEnd(grid);
		Stub.waitFor("failure", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return "获取好友列表失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(9, grid.getAdapter().getCount());

		RPC.setToken(LoginController.getToken());
		scrollToEnd(grid);
		cells(grid, 11);
		scrollToEnd(grid);
		assertEquals("没有更多关注好友", ShadowToast.getTextOfLatestToast());

		// the tab opened again without a session shows all stored rows
		RPC.setToken("expired");
		tabs.findViewById(R.id.btn_home).performClick();
		friends(tabs, 11);
		RPC.setToken(LoginController.getToken());
	}

	/** The user lets the grid rest at its last cell. */
	private static void scrollToEnd(GridView grid) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 4000);
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(grid, "mOnScrollListener");
		l.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}
}
