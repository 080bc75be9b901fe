package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Post a photo picked from the album or shared by another app, with or without the Lomo effect. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

	/** Takes (or refuses) the Lomo effect the screen offers, then posts; returns the stored post. */
	static JSONObject effectThenPost(PhotoActivity act, boolean lomo, String sdid) throws Exception {
		Pictures.latestAlert().getButton(lomo ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		act.findViewById(R.id.Post).performClick();
		Stub.waitFor("the photo post", 20000, act::isFinishing);
		return Pictures.lastPhotoset(sdid);
	}

	/** From the share grid's photo cell: picks the file from the album, writes caption and tags, posts. */
	private static JSONObject post(UserInfo me, Uri picture, boolean lomo, String caption, String tags)
			throws Exception {
		PhotoActivity act = Robolectric
				.buildActivity(PhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class))
				.setup().get();
		shadowOf(Pictures.latestAlert()).clickOnItem(1);
		Pictures.pick(act, picture);
		((EditText) act.findViewById(R.id.body)).setText(caption);
		act.findViewById(R.id.TAG).performClick();
		Dialog tag = ShadowDialog.getLatestDialog();
		((EditText) tag.findViewById(R.id.tag_text)).setText(tags);
		tag.findViewById(R.id.OK).performClick();
		JSONObject post = effectThenPost(act, lomo, me.getSdid());
		assertEquals(MultiTableActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent()
				.getClassName());
		return post;
	}

	@Test
	public void photoIsPostedWithAndWithoutTheLomoEffect() throws Exception {
		UserInfo me = Session.loginNewUser("pho");
		Uri grey = Pictures.inGallery(400, 300, Color.rgb(128, 128, 128));
		JSONObject plain = post(me, grey, false, "阴天", "天空");
		JSONObject lomo = post(me, grey, true, "阴天 lomo", "天空,,灰,");

		assertEquals("阴天", plain.getJSONArray("content").getJSONObject(0).getString("photo_text"));
		assertTrue(plain.getJSONArray("tags").toString(), plain.getJSONArray("tags").toString().contains("\"天空\""));
		assertTrue(lomo.getJSONArray("tags").toString(), lomo.getJSONArray("tags").toString().contains("\"天空\",\"灰\""));
		Bitmap a = Pictures.photoOf(plain);
		Bitmap b = Pictures.photoOf(lomo);
		assertEquals(Arrays.asList(400, 300), Arrays.asList(b.getWidth(), b.getHeight()));
		// the effect darkens the corners and leaves the grey middle as it was
		int middle = Pictures.grey(a, 190, 140, 20, 20);
		assertTrue("" + middle, Math.abs(middle - 128) < 8);
		assertTrue(Math.abs(Pictures.grey(b, 190, 140, 20, 20) - middle) < 8);
		assertTrue(Math.abs(Pictures.grey(a, 0, 0, 20, 20) - middle) < 8);
		assertTrue("" + Pictures.grey(b, 0, 0, 20, 20), Pictures.grey(b, 0, 0, 20, 20) < middle - 30);
	}

	@Test
	public void photoSharedByAnotherAppIsPostedAndTheScreenCloses() throws Exception {
		UserInfo me = Session.loginNewUser("shr");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Pictures.inGallery(300, 200, Color.BLUE));
		PhotoActivity act = Robolectric.buildActivity(PhotoActivity.class, send).setup().get();
		JSONObject post = effectThenPost(act, false, me.getSdid());
		assertTrue(Pictures.near(Pictures.photoOf(post).getPixel(150, 100), Color.BLUE, 12));
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void captionOfAPostedSharedPhotoIsNotFilledInNextTime() throws Exception {
		UserInfo me = Session.loginNewUser("shc");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Pictures.inGallery(300, 200, Color.GREEN));
		PhotoActivity act = Robolectric.buildActivity(PhotoActivity.class, send).setup().get();
		((EditText) act.findViewById(R.id.body)).setText("湖边");
		JSONObject post = effectThenPost(act, false, me.getSdid());
		assertEquals("湖边", post.getJSONArray("content").getJSONObject(0).getString("photo_text"));
		PhotoActivity next = Robolectric
				.buildActivity(PhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class))
				.setup().get();
		assertEquals("", ((EditText) next.findViewById(R.id.body)).getText().toString());
	}

	@Test
	public void lomoStrengthZeroKeepsThePixelsAndMoreStrengthDarkensTheCornersMore() {
		int w = 41;
		int h = 31;
		int orange = Color.rgb(176, 112, 80);
		int[] none = new int[w * h];
		int[] weak = new int[w * h];
		int[] strong = new int[w * h];
		Arrays.fill(none, orange);
		Arrays.fill(weak, orange);
		Arrays.fill(strong, orange);
		assertEquals(0, PhotoActivity.Lomo(none, w, h, 0f));
		assertEquals(0, PhotoActivity.Lomo(weak, w, h, 0.2f));
		assertEquals(0, PhotoActivity.Lomo(strong, w, h, 0.4f));

		int[] same = new int[w * h];
		Arrays.fill(same, orange);
		assertTrue(Arrays.equals(same, none));
		int middle = (h / 2) * w + w / 2;
		// more contrast and colour in the middle; darker corners, the more so with more strength
		assertTrue(Color.red(weak[middle]) - Color.blue(weak[middle]) > Color.red(orange) - Color.blue(orange));
		assertTrue(Color.red(weak[0]) < Color.red(weak[middle]));
		assertTrue(Color.red(strong[0]) < Color.red(weak[0]));
		assertEquals(0xff, Color.alpha(strong[0]));
	}
}
