/*
 * Loads an image for a URL as a Drawable, trying a soft-reference memory cache first, then a file
 * in the image cache directory named from the URL's MD5 hash and extension, then a download into
 * that file. Cache hits and directory errors are posted through a static Handler, so the Callback
 * never runs inside get for them. Download results arrive through an adapter that also fills the
 * memory cache.
 */
package com.quararex.tuita.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.quararex.tuita.TuitaApplication;
import com.quararex.util.CryptUtil;
import com.quararex.util.FileUtil;
import com.quararex.util.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ImageManager {

	private static String mCachePath = TuitaApplication.getImageCachePath();

	/**
	 * Keyed by the full URL; the soft references let the VM drop bitmaps under memory pressure,
	 * and get removes entries whose bitmap is gone.
	 */
	private static Map<String, SoftReference<Bitmap>> mUrlBitmapMap = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Created during class initialisation, so it posts to the looper of the thread that first used
	 * this class.
	 */
	private static Handler mHandler = new Handler();

	public static void get(String url, Callback cb) {
		// The hash covers the full URL, query included, and the suffix is whatever getFileExtName
		// returns for the URL with its params trimmed.
		String cacheFilePath = new StringBuilder(mCachePath).append("/").append(CryptUtil.md5String(url))
				.append(FileUtil.getFileExtName(URLUtil.trimParams(url))).toString();
		
		if (mUrlBitmapMap.containsKey(url)) {
			SoftReference<Bitmap> softReference = mUrlBitmapMap.get(url);
			Bitmap bmp = softReference.get();
			if (bmp != null) {
				Drawable drawable = new BitmapDrawable(bmp);
				mHandler.post(new GetDrawableOk(url, cacheFilePath, drawable, cb));
				return;
			} else {
				// A cleared reference falls through to the disk cache rather than failing.
				mUrlBitmapMap.remove(url);
			}
		}
	
		File cacheDir = new File(mCachePath);
		if (!cacheDir.exists()) {
			// If the directory cannot be created, a failure is reported and no download is tried.
			if (!cacheDir.mkdirs()) {
				mHandler.post(new CannotMkdir(mCachePath, cb));
				return;
			}
		}
		
		File cacheFile = new File(cacheFilePath);
		if (cacheFile.exists()) {
			InputStream iStream = null;
			try {
				iStream = new FileInputStream(cacheFile);
				Bitmap bmp = BitmapFactory.decodeStream(iStream);
				// A file that fails to decode, or throws while decoding, falls through to a fresh
				// download into the same path.
				if (bmp != null) {
					mUrlBitmapMap.put(url, new SoftReference<Bitmap>(bmp));
					Drawable drawable = new BitmapDrawable(bmp);
					mHandler.post(new GetDrawableOk(url, cacheFilePath, drawable, cb));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (iStream != null) {
					try {
						iStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} 
		}
		
		// Adapts the download controller's callback to this class's Callback, adding successful
		// bitmaps to the memory cache.
		class DownloadCallback implements FileDownloadController.Callback {
			private Callback mCb = null;
			
			public DownloadCallback(Callback cb) {
				mCb = cb;
			}
			
			@Override
			public void onCancelled() {
				if (mCb != null)
					mCb.onCancelled();
			}

			@Override
			public void onFailure(String msg) {
				if (mCb != null)
					mCb.onFailure(msg);
			}

			
			@Override
			public void onSuccess(String url, String file, Bitmap bmp) {
				// A download without a decoded bitmap counts as a failure even if the file was
				// saved.
				if (bmp == null) {
					if (mCb != null)
						mCb.onFailure("download bitmap error");
				} else {
					mUrlBitmapMap.put(url, new SoftReference<Bitmap>(bmp));	
					if (mCb != null) {
						mCb.onSuccess(url, file, new BitmapDrawable(bmp));
					}
				}
			}

			@Override
			public void onProgress(long curr, long total) {
				
			}
			
		}
		
		// The only path whose callbacks are not posted through mHandler; they run wherever the
		// download controller invokes them.
		FileDownloadController.download(url, cacheFilePath, true, new DownloadCallback(cb));
	}
	

	public static interface Callback {
		void onFailure(String msg);

		void onCancelled();

		void onSuccess(String url, String file, Drawable bmp);
	}

	/**
	 * Delivers a cache hit through the handler, so the caller receives it asynchronously, just as
	 * it would a download.
	 */
	static class GetDrawableOk implements Runnable {
		private String mUrl;
		private String mFile;
		private Drawable mDrawable;
		private Callback mCb;

		public GetDrawableOk(String url, String file, Drawable drawable, Callback c) {
			mUrl = url;
			mFile = file;
			mDrawable = drawable;
			mCb = c;
		}

		@Override
		public void run() {
			if (mCb != null)
				mCb.onSuccess(mUrl, mFile, mDrawable);
		}
	}

	static class CannotMkdir implements Runnable {
		private Callback mCb = null;
		private String mDir;

		public CannotMkdir(String dir, Callback cb) {
			mDir = dir;
			mCb = cb;
		}

		@Override
		public void run() {
			if (mCb != null)
				mCb.onFailure("Can't make dir:" + mDir);

		}
	}
}
