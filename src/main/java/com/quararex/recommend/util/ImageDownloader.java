/*
 * Loads bitmaps by URL through a per-instance soft-reference cache: a cached image is returned at
 * once, and an uncached one is decoded on a background thread. On a miss, loadDrawable starts a
 * thread that calls loadImageFromUrl, stores the bitmap in imageCache and posts a Drawable to a
 * Handler. The Handler's handleMessage hands that Drawable to the caller's ImageCallback.
 * loadImageFromUrl gets its stream from FileProxy, using the URL and a local path, and decodes it.
 */
package com.quararex.recommend.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quararex.lib.proxy.FileProxy;
import com.quararex.lib.util.FileHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageDownloader {

    public Drawable loadDrawable(final String strImageUrl, final String strImagePath,
            final ImageCallback imageCallback) {
        // The garbage collector may clear a soft reference, so a key can still be present with an
        // empty reference; in that case the code falls through and loads the image again.
        if (imageCache.containsKey(strImageUrl)) {
            SoftReference<Bitmap> softReference = imageCache.get(strImageUrl);
            if (softReference != null) {
                Bitmap bmp = softReference.get();
                if (bmp != null) {
                    return new BitmapDrawable(bmp);
                }
            }
        }
        // The no-argument Handler binds to the calling thread's Looper, so the callback runs on
        // that thread and not on the loader thread; the caller therefore needs a Looper.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                imageCallback.imageLoaded((Drawable)msg.obj, strImageUrl);
            }
        };
        
        new Thread() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try {
            	    // An OutOfMemoryError during decoding is logged and leaves bmp null.
            	    bmp = loadImageFromUrl(strImageUrl, strImagePath);
                } catch (OutOfMemoryError e){
                	Log.d("Rmd1.0.3", e.getMessage());
                }
                // With no stream or a failed decode, nothing is cached and the callback is never
                // invoked.
                if (bmp != null) {
                    imageCache.put(strImageUrl, new SoftReference<Bitmap>(bmp));
                    Drawable drawable = new BitmapDrawable(bmp);
                    Message message = handler.obtainMessage(0, drawable);
                    handler.sendMessage(message);
                }
            }
        }.start();

        // Null signals a cache miss; the image, if it loads, arrives later through imageCallback.
        return null;
    }

    /**
     * Returns null when FileProxy yields no stream, otherwise whatever decodeStream returns, which
     * is null for undecodable data; the finally block closes the stream even if decoding throws.
     */
    public static Bitmap loadImageFromUrl(String strImageUrl, String strImagePath) {
        FileProxy proxy = new FileProxy(strImageUrl, strImagePath);
        InputStream is = proxy.getInputStream();
        if (is == null) {
            return null;
        }
    	BufferedInputStream bis = new BufferedInputStream(is);
    	bis.mark(0);
        Bitmap bp;
        try {
            bp = BitmapFactory.decodeStream(is);
        } finally {
            FileHelper.closeQuietly(bis);
        }
        return bp;
    }

    public interface ImageCallback {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }

    /**
     * Keyed by URL alone, so calls with the same URL but different local paths share one entry.
     */
    private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

}
