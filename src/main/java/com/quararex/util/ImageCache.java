/*
 * Loads file images scaled toward 200x320 and caches them by path as soft references, so memory
 * can be reclaimed and the file decoded again later. A bounds-only decode sizes each image before
 * the real, subsampled decode.
 */
package com.quararex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageCache {
	public static final int MAX_WIDTH = 200;
	public static final int MAX_HEIGHT = 320;

	public static class ImageParam {
		int mWidth = 200;
		int mHeight = 320;
		String mPath;

		public ImageParam(String path, int w, int h) {
			mPath = path;
			mWidth = w;
			mHeight = h;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImageParam))
				return false;
			ImageParam ipo = (ImageParam) o;
			return mPath.equals(ipo.mPath) && mWidth == ipo.mWidth
					&& mHeight == ipo.mHeight;
		}
	}

	private Map<String, SoftReference<Bitmap>> mPathBitmapMap;

	public ImageCache() {
		mPathBitmapMap = new HashMap<String, SoftReference<Bitmap>>();
	}

	public BitmapDrawable get(String path) {
		if (mPathBitmapMap.containsKey(path)) {
			SoftReference<Bitmap> r = mPathBitmapMap.get(path);
			// A cleared reference falls through to a fresh decode, and the put below overwrites
			// the stale entry.
			Bitmap bmp = r.get();
			if (bmp != null) {
				return new BitmapDrawable(bmp);
			}
		}
		File f = new File(path);
		if (!(f.exists() && f.isFile()))
			return null;
		Options opt = new Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int w = opt.outWidth;
		int h = opt.outHeight;

		if (w > MAX_WIDTH || h > MAX_HEIGHT) {
			// Cross-multiplication compares aspect ratios: images wider than 200:320 are bounded
			// by width. Example: 400x320 takes this branch, giving 200x160.
			if (w * MAX_HEIGHT > h * MAX_WIDTH) {
				opt.outWidth = w * MAX_WIDTH / w;
				opt.outHeight = h * MAX_WIDTH / w;
			} else {
				opt.outWidth = w * MAX_HEIGHT / h;
				opt.outHeight = h * MAX_HEIGHT / h;
			}
		}
		Options optNew = new Options();
		float radio = (float) w / opt.outWidth;
		// Continuing the example, a ratio of 2.0 gives an inSampleSize of 3; an image already
		// within bounds has a ratio of 1 and gets 2.
		optNew.inSampleSize = (int) radio + 1;
		// 重新读取图片，注意此时已经把 options.inJustDecodeBounds 设回 false 了
		optNew.inJustDecodeBounds = false;
		optNew.outWidth = opt.outWidth;
		optNew.outHeight = opt.outHeight;

		Bitmap bmp = BitmapFactory.decodeFile(path, optNew);
		if (bmp != null) {
			mPathBitmapMap.put(path, new SoftReference<Bitmap>(bmp));
			BitmapDrawable pi = new BitmapDrawable(bmp);
			return pi;
		} else
			return null;
	}
}
