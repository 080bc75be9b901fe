/*
 * Static image utilities: synchronous fetch and decode through FileProxy, a cache-backed
 * asynchronous fetch, loading from classpath resources, and conversions between Bitmap, Drawable
 * and PNG bytes. anyscFetchImage delegates to the shared ImageDownloader and passes the resulting
 * Drawable through drawable2Bitmap, so every result is a freshly drawn copy rather than the cached
 * bitmap itself.
 */
package com.quararex.recommend.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quararex.lib.proxy.FileProxy;
import com.quararex.lib.util.FileHelper;
import com.quararex.lib.util.MiscHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageHelper {

    /** Shared by every anyscFetchImage call, so its cache holds the images fetched before. */
    private static final ImageDownloader cachedDownloader = new ImageDownloader();

    /**
     * Any Exception while opening or decoding yields null; the stream is closed on every path once
     * it has been obtained.
     */
    public static Bitmap fetchImage(String strUrl, String strLocalPath) {
        try {
            FileProxy proxy = new FileProxy(strUrl, strLocalPath);
            InputStream is = proxy.getInputStream();
            if (is == null) {
                return null;
            }
            try {
    		BufferedInputStream bis = new BufferedInputStream(is);
    		bis.mark(0);
                return BitmapFactory.decodeStream(is);
            } finally {
                FileHelper.closeQuietly(is);
            }
        } catch(Exception e) {
        }
        return null;
    }
    
    /**
     * Records the Drawable passed to imageLoaded so it can be read back later through getDrawable;
     * it holds null until then.
     */
    private static class ImageLoadedCallback implements ImageDownloader.ImageCallback {
        private Drawable dw;
        
        public Drawable getDrawable() {
            return dw;
        }
        
        @Override
        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
             dw = imageDrawable;
        }
    }
    
    /**
     * 异步加载网络图片
     * @return 缓存中已有的图片对应的bitmap；未命中缓存且尚未加载完成时为null
     */
    public static Bitmap anyscFetchImage(String strImageUrl, String strImagePath) {
        // loadDrawable delivers through a Handler on this thread's Looper, which cannot run while
        // this method is still executing; on a miss, getDrawable therefore still holds null here.
        ImageLoadedCallback callback = new ImageLoadedCallback();
        Drawable drawable = cachedDownloader.loadDrawable(strImageUrl, strImagePath, callback);
        return drawable2Bitmap(drawable == null ? callback.getDrawable() : drawable);
    }
    
    public static Drawable getResourceDrawable(String strPath) {
        // Class.getResourceAsStream resolves a name without a leading slash relative to
        // MiscHelper's package, and a name with one from the classpath root.
        InputStream is = MiscHelper.class.getResourceAsStream(strPath);
        try {
            return Drawable.createFromStream(is, "src");
        } finally {
            FileHelper.closeQuietly(is);
        }
    }

    public static Bitmap getResourceBitmap(String strPath) {
        InputStream is = MiscHelper.class.getResourceAsStream(strPath);
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            FileHelper.closeQuietly(is);
        }
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect; a null bitmap gives null.
     */
    public static byte[] bitmap2Bytes(Bitmap bm) {
        if (bm == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
        return baos.toByteArray();
    }
    
    /**
     * b must be non-null; the result is null when the bytes are not a decodable image.
     */
    public static Bitmap bytes2Bitmap(byte[] b) { 
    	Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length); 
    	return bmp;
    } 
    
    public static Drawable bitmap2Drawable(Bitmap bm) {
        Drawable d = new BitmapDrawable(bm);
        return d;
    }

	/**
	 * Redraws the drawable into a new bitmap of its intrinsic size; for example, an opaque 40x30
	 * drawable gives a 40x30 RGB_565 bitmap, and a translucent one gives ARGB_8888. createBitmap
	 * rejects sizes of zero or less, so the drawable needs a positive intrinsic width and height.
	 */
	public static Bitmap drawable2Bitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// A drawable draws within its bounds, which are empty by default, so without this call
		// nothing would be drawn.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

}
