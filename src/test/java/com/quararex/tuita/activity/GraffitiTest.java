package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.model.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** A doodle or handwriting on the themes' lines, posted as a photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraffitiTest {

	@Before
	public void cardIn() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Draws a straight stroke with the finger. */
	static void stroke(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
					y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Posts the picture the drawing screen handed to the photo screen; returns the photo screen. */
	private static PhotoActivity postPicture(GraffitiBaseActivity drawing) throws Exception {
		Intent toPhoto = shadowOf(drawing).getNextStartedActivityForResult().intent;
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, toPhoto).setup().get();
		// a PNG is offered no effect
		photo.findViewById(R.id.Post).performClick();
		Stub.waitFor("the picture's post", 20000, photo::isFinishing);
		shadowOf(drawing).receiveResult(toPhoto, shadowOf(photo).getResultCode(), null);
		return photo;
	}

	@Test
	public void doodleIsPostedAndTheDrawingScreenCloses() throws Exception {
		UserInfo me = Session.loginNewUser("doo");
		GraffitiActivity doodle = Robolectric.buildActivity(GraffitiActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		doodle.findViewById(R.id.color_3).performClick();
		stroke(doodle.mGraffitiCanvas, 40, 100, 280, 100);
		doodle.findViewById(R.id.Post).performClick();
		postPicture(doodle);
		assertTrue(doodle.isFinishing());

		JSONObject post = Pictures.lastPhotoset(me.getSdid());
		assertTrue(post.getJSONArray("tags").toString().contains("涂鸦"));
		Bitmap b = Pictures.photoOf(post);
		assertTrue(Pictures.near(b.getPixel(160, 100), Color.rgb(0, 130, 255), 30));
		assertTrue(Pictures.near(b.getPixel(160, 130), Color.WHITE, 10));
	}

	@Test
	public void handwrittenWordIsPostedCentredInTheFirstCellOfTheTheme() throws Exception {
		UserInfo me = Session.loginNewUser("hwr");
		HandWritingActivity hw = Robolectric.buildActivity(HandWritingActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GraffitiBaseActivity.GraffitiCanvas canvas = hw.mGraffitiCanvas;
		// one word, as wide as high; it is laid on the theme's line a second after the pen lifts
		stroke(canvas, 100, 100, 220, 220);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		hw.findViewById(R.id.hand_writing_tool_Post).performClick();
		postPicture(hw);

		JSONObject post = Pictures.lastPhotoset(me.getSdid());
		assertTrue(post.getJSONArray("tags").toString().contains("手写"));
		Bitmap b = Pictures.photoOf(post);
		// theme1.xml's first row starts at a tenth of the paper across and down; a cell is a tenth
		// of the paper; the word's ink is centred in the row's first cell
		int w = canvas.getCanvasWidth();
		int top = canvas.getCanvasHeight() / 10;
		int minX = w;
		int maxX = -1;
		for (int y = top; y < 2 * top; y++)
			for (int x = w * 9 / 100; x < w / 2; x++)
				if (Pictures.grey(b, x, y, 1, 1) < 80) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
				}
		assertTrue("no ink", maxX > 0);
		assertEquals(w / 10 + w / 20, (minX + maxX) / 2, 3);
	}

	@Test
	public void themeButtonsPickTheirOwnThemes() {
		HandWritingActivity hw = Robolectric.buildActivity(HandWritingActivity.class).setup().get();
		hw.findViewById(R.id.hand_writing_change_notetype).performClick();
		hw.findViewById(R.id.them_third_Image).performClick();
		assertEquals("斜排", ShadowToast.getTextOfLatestToast());
		hw.findViewById(R.id.them_first_Image).performClick();
		assertEquals("信纸", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void penTakesTheInkOfTheLastLineToo() {
		HandWritingActivity hw = Robolectric.buildActivity(HandWritingActivity.class).setup().get();
		// theme1.xml has seven rows; the seventh is written in dark slate grey
		for (int i = 0; i < 6; i++)
			hw.findViewById(R.id.hand_writing_changeline).performClick();
		assertEquals(0xFF2F4F4F, hw.mGraffitiCanvas.paintClor);
	}

	@Test
	public void doodleKeepsItsPenColourWhenAPictureIsInserted() throws Exception {
		GraffitiActivity doodle = Robolectric.buildActivity(GraffitiActivity.class).setup().get();
		doodle.findViewById(R.id.color_4).performClick();
		doodle.findViewById(R.id.butimage).performClick();
		shadowOf(Pictures.latestAlert()).clickOnItem(1);
		Pictures.pick(doodle, Pictures.inGallery(200, 150, Color.GRAY));
		stroke(doodle.mGraffitiCanvas, 40, 60, 200, 60);
		List<GraffitiBaseActivity.GraffitiCanvas.GraffitiPath> paths = doodle.mGraffitiCanvas.getPathList();
		assertEquals(Color.rgb(129, 0, 255), paths.get(paths.size() - 1).mPaint.getColor());
	}
}
