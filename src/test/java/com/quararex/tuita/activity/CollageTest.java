package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/** Four pictures from the collage camera screen, merged 2x2 and posted; a retake from the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {

	@Test
	public void fourPicturesAreMergedIntoACollageAndPosted() throws Exception {
		UserInfo me = Session.loginNewUser("col");
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		for (int colour : colours) {
			camera.findViewById(R.id.picSet).performClick();
			Pictures.pick(camera, Pictures.inGallery(320, 240, colour));
		}
		Intent toMove = shadowOf(camera).getNextStartedActivity();
		assertTrue(camera.isFinishing());
		MoveActivity move = Robolectric.buildActivity(MoveActivity.class, toMove).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		move.findViewById(R.id.pic).performClick();
		Intent toPhoto = shadowOf(move).getNextStartedActivity();
		assertTrue(move.isFinishing());

		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, toPhoto).setup().get();
		JSONObject post = PhotoTest.effectThenPost(photo, false, me.getSdid());
		assertTrue(post.getJSONArray("tags").toString().contains("随手拍"));
		Bitmap collage = Pictures.photoOf(post);
		assertEquals(Arrays.asList(640, 480), Arrays.asList(collage.getWidth(), collage.getHeight()));
		for (int i = 0; i < 4; i++)
			assertTrue("cell " + i, Pictures.near(collage.getPixel(160 + 320 * (i % 2), 120 + 240 * (i / 2)), colours[i], 12));
	}

	@Test
	public void retakenShotIsCroppedToTheCentredSquare() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String[] paths = new String[4];
		for (int i = 0; i < 4; i++)
			paths[i] = Pictures.jpeg(Pictures.halves(320, 240, Color.GRAY, Color.GRAY),
					new File(Environment.getExternalStorageDirectory(), "DCIM/grey" + i + ".jpg")).getAbsolutePath();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoveActivity.class)
				.putExtra(MoveActivity.Param.PICTURE_PATH, paths)
				.putExtra(MoveActivity.Param.PICTURE_SOURCE, new int[] { 1, 1, 1, 1 });
		MoveActivity move = Robolectric.buildActivity(MoveActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		move.mButtons[0].performClick();
		Pictures.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent toCamera = shadowOf(move).getNextStartedActivityForResult().intent;

		// the camera delivers a square shot, red on the left half and blue on the right
		TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, toCamera).setup().get();
		ByteArrayOutputStream shot = new ByteArrayOutputStream();
		Pictures.halves(1200, 1200, Color.RED, Color.BLUE).compress(Bitmap.CompressFormat.JPEG, 100, shot);
		camera.mPictureCallback.onPictureTaken(shot.toByteArray(), null);
		assertTrue(camera.isFinishing());
		Intent result = shadowOf(camera).getResultIntent();
		shadowOf(move).receiveResult(toCamera, shadowOf(camera).getResultCode(), result);

		// the square kept is the middle of the shot: the halves meet in its middle
		assertEquals(result.getStringExtra(MoveActivity.Param.PICTURE_PATH), move.mPicturePath[0]);
		Bitmap square = BitmapFactory.decodeFile(move.mPicturePath[0]);
		int side = square.getWidth();
		assertEquals(side, square.getHeight());
		assertTrue(Pictures.near(square.getPixel(side * 45 / 100, side / 2), Color.RED, 40));
		assertTrue(Pictures.near(square.getPixel(side * 55 / 100, side / 2), Color.BLUE, 40));
	}
}
