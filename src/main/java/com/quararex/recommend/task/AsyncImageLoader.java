/*
 * Returns an image for a URL from the first of three tiers that has it: a memory cache of soft
 * references keyed by the URL's last path segment, a file of that name in the SD image folder, or
 * a background download. A non-null return means the image was ready at once. Null means a
 * download was started or joined and the result will reach the callback, or that there is no
 * active network, in which case no callback follows. loadingTask links each running download to
 * the callers waiting on it until that download's onPostExecute clears it.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.quararex.recommend.util.MiscUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AsyncImageLoader {
	
	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure; a cleared
	 * entry stays in the map and makes loadImage fall through to the SD copy.
	 */
	private static ConcurrentMap<String, SoftReference<Bitmap>> bmpCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	// 防止反复启动对同一图片的下载线程
	// and, for each name, the callbacks (with their URLs) of callers that asked for it while it downloads
	private static Map<String, Map<Callback, String>> loadingTask = new HashMap<String, Map<Callback, String>>();
	
	public static Bitmap loadImage(final Context context, final String imageUrl, final Callback callback){
		
		// The key is everything after the last slash, so ".../a/icon.png" and ".../b/icon.png"
		// share one entry and one file; with no slash, lastIndexOf gives -1 and the whole URL
		// becomes the name.
		final String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
		if(bmpCache.containsKey(fileName)){
			SoftReference<Bitmap> softReference = bmpCache.get(fileName);
			Bitmap bmp = softReference.get();
			if(bmp != null){
				return bmp;
			}
		}
		
		// A file that exists but fails to decode falls through to a fresh download.
		if(MiscUtil.judgeFileExist(context, "/sdcard/snda/rmd/image", fileName)){
			Bitmap bitmap = loadBitmapFromSD(context, "/sdcard/snda/rmd/image", fileName);
			if(bitmap != null){
				bmpCache.put(fileName, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			}
		}
		
		// A download for this name is already running; its result also goes to this caller's callback.
		if(loadingTask.containsKey(fileName)){
			// Waiters are keyed by callback, so a callback that asks twice is notified once, with
			// the URL of its latest request.
			if(callback != null)
				loadingTask.get(fileName).put(callback, imageUrl);
			return null;
		}
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Returns before anything is registered, so with no network nothing is pending and the
		// callback is never called.
		if(ni == null){
			return null;
		}
		
		// Registering before execute makes later callers for the same name join this download
		// instead of starting another; LinkedHashMap keeps them in arrival order.
		loadingTask.put(fileName, new LinkedHashMap<Callback, String>());
		
		AsyncTask<String, Integer, Bitmap> asyncLoadImageTask = new AsyncTask<String, Integer, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				Bitmap bmp = null;
                // 保存到SD上
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // The image is written to a file before being decoded, so a later loadImage
                    // finds it on SD even after the memory entry is reclaimed.
                    bmp = downloadImageToSD(context, imageUrl, "/sdcard/snda/rmd/image", fileName);
                // 保存到内存里
                } else {
                    // Without mounted external storage the bitmap is decoded straight from the
                    // network and kept only in memory.
                    bmp = downloadBitmap(context, imageUrl);
                }
                
                if(bmp != null)
					bmpCache.put(fileName, new SoftReference<Bitmap>(bmp));
                
                return bmp;
			}
			
			// Runs on the UI thread: the starting caller is told first, then each waiter with its
			// own URL; the result is null on failure. remove both yields the waiters and frees the
			// name for a new download.
			protected void onPostExecute(Bitmap result) {
				if(callback != null)
					callback.imageLoaded(result, imageUrl);
				for (Map.Entry<Callback, String> waiter : loadingTask.remove(fileName).entrySet())
					waiter.getKey().imageLoaded(result, waiter.getValue());
			};
		};
		asyncLoadImageTask.execute();
		return null;
	}
	
    private static Bitmap downloadImageToSD(Context context, String imageUrl, String path, String fileName) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        HttpURLConnection conn = null;
        
        try {
        	URL url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            bis = new BufferedInputStream(conn.getInputStream());
            File file = new File(path, fileName);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            int len = -1;
            byte[] buff = new byte[1024];
            while ((len = bis.read(buff)) > 0) {
                bos.write(buff, 0, len);
            }
    	} catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // The partial file is deleted so the SD tier never finds a truncated image.
            new File(path, fileName).delete();
            return null;
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
                if (conn != null) conn.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    	
        // The finally block above has already closed and flushed the output stream, so the file
        // read here is complete.
        FileInputStream fis = null;
        try {
        	fis = new FileInputStream(new File(path, fileName)); 
        	return loadBitmap(context, fis);
    	} catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
        	try {
                if (fis != null) {
                	fis.close();
                	fis = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
	private static Bitmap downloadBitmap(Context context, String imageUrl) {
	    URL url;
	    InputStream is = null;
	
	    try {
	    	url = new URL(imageUrl);
	        is = url.openStream();
	        return loadBitmap(context, is);
	    } catch (MalformedURLException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (is != null) is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }  
	    }
	
	    return null;
	}
	
	private static Bitmap loadBitmap(Context context, InputStream is){
        BitmapFactory.Options opts = new BitmapFactory.Options();  
        // RGB_565 stores two bytes per pixel instead of four and drops alpha; decodeStream returns
        // null for data it cannot decode.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;  
        return BitmapFactory.decodeStream(is, null, opts);
    } 
    
	private static Bitmap loadBitmapFromSD(Context context, String path, String fileName){
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(path, fileName)); 
			return loadBitmap(context, fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally{
			try {
				if(fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public interface Callback { 
		public void imageLoaded(Bitmap imageBitmap, String imageUrl); 
	}
}
