package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The share tab's grid opens the post screens, and keeps the user's tags, each opening its discover page. */
@RunWith(RobolectricTestRunner.class)
public class ShareTabTest {

	private static void addTag(GridView grid, String tag) {
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		Dialog tip = ShadowDialog.getLatestDialog();
		((EditText) tip.findViewById(R.id.tag_text)).setText(tag);
		tip.findViewById(R.id.OK).performClick();
	}

	@Test
	public void gridAndTags() throws Exception {
		Session.loginNewUser("sann");
		MultiTableActivity tabs = Session.openTabs(new Intent().putExtra("mod", "dash"));
		tabs.findViewById(R.id.btn_share).performClick();
		ShareActivity share = (ShareActivity) tabs.getLocalActivityManager().getActivity("Share");
		GridView grid = (GridView) share.findViewById(R.id.gridview);
		// six kinds of post, three blanks, music, and the new-tag cell
		assertEquals(11, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Social.next(TextActivity.class);
		grid.performItemClick(null, 9, 0);
		assertEquals(MusicActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

		addTag(grid, "猫咪");
		grid = (GridView) share.findViewById(R.id.gridview);
		assertEquals(12, grid.getAdapter().getCount());
		assertEquals("猫咪", ((TextView) grid.getAdapter().getView(10, null, grid).findViewById(R.id.webName)).getText());
		addTag(grid, "猫咪");
		assertEquals("已经有这个标签了", ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();

		grid.performItemClick(null, 10, 0);
		DiscoverItem item = Social.next(DiscoverItem.class);
		WebView web = (WebView) item.findViewById(R.id.webview);
		assertEquals("file:///android_asset/webview/explore.html#猫咪", shadowOf(web).getLastLoadedUrl());

		// a long press deletes the tag after confirmation
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 10, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11, ((GridView) share.findViewById(R.id.gridview)).getAdapter().getCount());
	}
}
