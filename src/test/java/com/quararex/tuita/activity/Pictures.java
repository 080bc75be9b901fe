package com.quararex.tuita.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.quararex.tuita.Stub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper for the photo screens: picture files on the card, the gallery as the
 * media store's content URIs, and what the stub server stored (uploaded photos, posts).
 */
class Pictures {

	private static final AtomicInteger sCount = new AtomicInteger();

	/** A w x h picture whose left half is left and right half right. */
	static Bitmap halves(int w, int h, int left, int right) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(right);
		int[] row = new int[w / 2];
		Arrays.fill(row, left);
		for (int y = 0; y < h; y++)
			bmp.setPixels(row, 0, row.length, 0, y, row.length, 1);
		return bmp;
	}

	/** Writes the picture to the file as a JPEG of quality 100. */
	static File jpeg(Bitmap bmp, File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return f;
	}

	/**
	 * Puts the picture into the gallery (Robolectric's media store) as a JPEG of quality 100;
	 * returns its content URI, whose DATA column is the file's path.
	 */
	static Uri inGallery(Bitmap bmp) throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "pic" + sCount.incrementAndGet() + ".jpg");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		Cursor c = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		jpeg(bmp, new File(c.getString(0)));
		c.close();
		return uri;
	}

	static Uri inGallery(int w, int h, int color) throws Exception {
		return inGallery(halves(w, h, color, color));
	}

	/** Answers the screen's pending ACTION_GET_CONTENT with the file picked from the gallery. */
	static void pick(Activity act, Uri picture) {
		Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
		assertTrue(Intent.ACTION_GET_CONTENT.equals(picker.getAction()));
		shadowOf(act).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}

	/** The account's posts on the stub, oldest first. */
	static JSONArray posts(String sdid) throws Exception {
		return new JSONArray(Stub.http("http://tuita.example/_stub/posts?sdid=" + sdid));
	}

	/** The account's last post, which must be a photoset. */
	static JSONObject lastPhotoset(String sdid) throws Exception {
		JSONArray posts = posts(sdid);
		JSONObject post = posts.getJSONObject(posts.length() - 1);
		assertTrue(post.toString(), "photoset".equals(post.getString("type")));
		return post;
	}

	/** The picture of a photoset post as the photo host serves it. */
	static Bitmap photoOf(JSONObject post) throws Exception {
		String url = post.getJSONArray("photos").getString(0);
		byte[] data = get(url);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/** The mean grey level (0..255) of the pixels in the rectangle. */
	static int grey(Bitmap bmp, int x, int y, int w, int h) {
		long sum = 0;
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++) {
				int c = bmp.getPixel(i, j);
				sum += (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
			}
		return (int) (sum / (w * h));
	}

	/** True when the pixel is within tolerance of the colour in each channel. */
	static boolean near(int c, int color, int tolerance) {
		return Math.abs(Color.red(c) - Color.red(color)) <= tolerance
				&& Math.abs(Color.green(c) - Color.green(color)) <= tolerance
				&& Math.abs(Color.blue(c) - Color.blue(color)) <= tolerance;
	}
}
