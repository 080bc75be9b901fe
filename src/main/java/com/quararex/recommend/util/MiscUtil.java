/*
 * Static helpers for a recommendation client: density conversions, image fetching into the app's
 * image folder, text files in a fixed external-storage folder, gzip, request parameter bundles,
 * cached-image lookup, week comparison and resource-id lookup by name. Methods without a Context
 * argument take one from AppManager's contextReference and return 0 or null once it has been
 * cleared. The parameter bundles all start from getCommonParams, which gathers identifiers from
 * DataCenter, PrefUtil and DeviceInfo and adds a session string encrypted with ThreeDES and
 * hex-encoded; getAppListParams and getNotifyParams then add their own fields.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.widget.ImageView;

import com.quararex.lib.proxy.FileProxy;
import com.quararex.lib.util.ApkHelper;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

public final class MiscUtil {

    private static final String TAG = LogUtil.makeLogTag(MiscUtil.class);

    public static int dp2px(float fDp) {
        Context context = AppManager.getInstance().contextReference.get();
        if (context != null) {
            float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives
            // 4.5 + 0.5 = 5.
            return (int) ((fDp * scale) + 0.5f);
        } else {
            return 0;
        }
    }

    public static int px2dp(float fPx) {
        Context context = AppManager.getInstance().contextReference.get();
        if (context != null) {
            float scale = context.getResources().getDisplayMetrics().density;
            // Same rounding in reverse: 25px at density 1.5 gives 16.67 + 0.5, truncated to 17.
            return (int) ((fPx / scale) + 0.5f);
        } else {
            return 0;
        }
    }
    
    public static Bitmap fetchImage(String strImageUrl) {
        Context context = AppManager.getInstance().contextReference.get();
        // Runs synchronously on the calling thread, with the app image folder from Settings as the
        // local path.
        return context == null ? null : ImageHelper.fetchImage(strImageUrl, Settings.getAppImagePath(context));
    }
    
    public static void setImage(ImageView imageView, String strImageUrl) {
        Bitmap bmp = fetchImage(strImageUrl);
        // When the fetch fails, the view keeps its previous background.
        if (bmp != null) {
            imageView.setBackgroundDrawable(ImageHelper.bitmap2Drawable(bmp));
        }
    }
    
    //判断指定文件是否存在
    public static boolean judgeFileExist(Context context, String path, String strFileName){
    	// As a side effect, creates the directory when it is absent; the result of mkdirs is not
    	// checked, and a missing directory simply means the file is reported as absent.
    	File dir = new File(path);
        if (!dir.exists() ) {
          dir.mkdirs();
        }
        File file = new File(dir, strFileName);
        if (file.exists()) {
        	return true;
        }
    	return false;
    }
    
    //读取文本文件中的内容
    public static String readFile(String strFileName) {
    	 File path = new File("/sdcard/snda/rmd/file/");
         if (!path.exists()) {
             // If the folder cannot be created, null is returned, the same as for a missing file.
             if( !path.mkdirs() ) {
            	 LogUtil.d(TAG, "sdcard no exists!");
            	 return null;
             }
         }
         File file = new File(path, strFileName);
         if (file.exists() == false) {
          	 return null;
         }
        
       BufferedReader reader = null;
       String readTime = null;
		try {
	       reader = new BufferedReader(new FileReader(file));
		   String tempString = null;
		   StringBuffer buff = new StringBuffer();
		   // readLine strips line terminators, so lines are joined with no separator: a file with
		   // "12" and "34" on two lines reads as "1234".
		   while ((tempString = reader.readLine()) != null) {
			   buff.append(tempString);
		   }
		   LogUtil.d(TAG, "read lastTime: " + buff.toString());
		   // readTime is set only after the whole file has been read, so an IOException part-way
		   // through leaves the result null.
		   readTime = buff.toString();
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		} finally {
		    if (reader != null) {
		        try {
			       reader.close();
		        } catch (IOException e) {
			       e.printStackTrace();
		        }
		    }
		}
		
        return readTime;
    }
    
    //向指定文件中写内容
    public static boolean writeFile(String content, String strFileName) {
    	File path = new File("/sdcard/snda/rmd/file/");
        if (!path.exists()) {
            if( !path.mkdirs() ) {
           	 LogUtil.d(TAG, "sdcard no exists!");
           	 return false;
            }
        }
        File file = new File(path, strFileName);
    	
    	BufferedWriter writer = null;
    	try {
    		// FileWriter without the append flag replaces any existing content.
    		writer = new BufferedWriter(new FileWriter(file));
    		writer.write(content);
    		writer.flush();
    		LogUtil.d(TAG, "write lastTime: " + content);
    	} catch (IOException e) {
    		e.printStackTrace();
    		// Returns false on any write failure; an exception while closing is only printed and
    		// still lets true be returned.
    		return false;
    	} finally {
    		if (writer != null) {
    			try {
    			   writer.close();
    			} catch(IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return true;
    }

    public static byte[] gzip(byte[] primByte) throws Exception {
        
        byte[] zipByte = null;
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzos;
        
        try {
            gzos = new GZIPOutputStream(bos);
            gzos.write(primByte);
            // finish writes the gzip trailer; toByteArray still works after ByteArrayOutputStream
            // is closed, because closing it has no effect.
            gzos.finish();
            gzos.close();
            bos.close();
            zipByte = bos.toByteArray();
            
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("gzip failed", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("gzip failed", e);
        }
        
        return zipByte;
    }

    public static Bundle getCommonParams(Context con) {
        Bundle mBundle = new Bundle();
        mBundle.putString("appid", String.valueOf(DataCenter.getInstance().strAppId));
        mBundle.putString("ostype", String.valueOf("0"));
        // PrefUtil already returns these as encrypted hex strings, or as empty strings when the
        // source value is empty.
        mBundle.putString("username", PrefUtil.getPhoneNum(con));
        mBundle.putString("sdid", PrefUtil.getSdid(con));
        mBundle.putString("imei", DeviceInfo.getInstance().getIMEI());
        mBundle.putString("sdk_v", "1.0.3");
        String strSession;
        // Before encryption the session has the form IMEI|IMSI|sdid.
        strSession = DeviceInfo.getInstance().getIMEI()+"|";
        strSession += DeviceInfo.getInstance().getIMSI()+"|";
        strSession += DataCenter.getInstance().strSdId;
        try {
            strSession = ThreeDES.byte2hex(ThreeDES.encrypt("REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), strSession.getBytes("utf-8")));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback to an empty
            // session does not occur in practice.
            strSession = "";
        }
        mBundle.putString("session", strSession);
        return mBundle;
    }
    
    public static Bundle getAppListParams(Context context) {
        Bundle params = getCommonParams(context);
        params.putString("versioncode", String.valueOf(ApkHelper.getAppVersionCode(context, context.getPackageName())));
        String strChannelId = DataCenter.getInstance().strChannelId;
        // strChannelId must be non-null; a blank value counts as no channel, which selects version
        // 1.0 with no channelid field.
        if(strChannelId.trim().equalsIgnoreCase(""))
        	strChannelId = null;
        if(strChannelId == null) {
        	params.putString("v", "1.0");
        }
        else {
        	params.putString("v", "2.0");
        	String strChannelId_encrypt = "";
        	try {
                strChannelId_encrypt = ThreeDES.byte2hex(ThreeDES.encrypt("REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), strChannelId.getBytes("utf-8")));
        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
        	}   
        	// If encoding fails, channelid is sent as an empty string alongside v=2.0.
        	params.putString("channelid", strChannelId_encrypt);
        }
        String strPkgNames = PrefUtil.getRmdAppPkgNames(context);
        // paknames is added only for a non-blank result; getRmdAppPkgNames returns an empty string
        // when nothing matches.
        if (strPkgNames != null && !"".equals(strPkgNames.trim())) {
        	params.putString("paknames", strPkgNames);
        }
        return params;
    }
    
    public static Bundle getNotifyParams(Context con) {
        Bundle params = getCommonParams(con);
        params.putString("v", "1.0");
        params.putString("timestamp", "timestamp");
        return params;
    }

    public static String getImageCachedPath(String strUrl) {
        Context context = AppManager.getInstance().contextReference.get();
        // This is FileProxy's cache location for the URL; the file may not exist yet, which
        // getBitmapFromPath checks.
        return context == null ? null :
            new FileProxy(strUrl, Settings.getAppImagePath(context)).getCachedFile().getAbsolutePath();
    }
    
    public static Bitmap getBitmapFromPath(String strImagePath) {
        File imageFile = new File(strImagePath);
        // A missing file gives null before any stream is opened.
        if (!imageFile.exists()) {
        	return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(imageFile);
        } catch (FileNotFoundException e) {
        	Log.d("Rmd1.0.3", e.getMessage());
        }
        BufferedInputStream bis = new BufferedInputStream(is);
        bis.mark(0);
        Bitmap bp = null;
        try {
            bp = BitmapFactory.decodeStream(is);
        } finally {
            // is stays null when opening fails, so closing is skipped here.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d("Rmd1.0.3", e.getMessage());
                }
            }
        }
    	return bp;
    }
    
    public static Bitmap getImageCachedBitmap(String strUrl) {
        String strImagePath = getImageCachedPath(strUrl);
        return strImagePath == null ? null : getBitmapFromPath(strImagePath);
    }
    
    /**
     * 找出两个时间是否在同一周
     */
    public static boolean isSameWeek(long time1, long time2) {
        // A Time created without a zone uses the device's default time zone, so both instants are
        // read in that zone.
        Time t1 = new Time();
        t1.set(time1);
        int y1 = t1.year;
        int w1 = t1.getWeekNumber();

        t1.set(time2);
        int y2 = t1.year;
        int w2 = t1.getWeekNumber();

        // Both the year and the week number must match.
        return y1 == y2 && w1 == w2;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the context's own
     * package; the sibling methods below differ only in the resource type they pass.
     */
    public static int getLayoutResIDByName(Context context, String strResName){
        return context.getResources().getIdentifier(strResName, "layout", context.getPackageName());
    }

    public static int getIdResIDByName(Context context, String strResName){
        return context.getResources().getIdentifier(strResName, "id", context.getPackageName());
    }

    public static int getStringResIDByName(Context context, String strResName){
        return context.getResources().getIdentifier(strResName, "string", context.getPackageName());
    }

    public static int getDrawableResIDByName(Context context, String strResName){
        return context.getResources().getIdentifier(strResName, "drawable", context.getPackageName());
    }
    
    public static int getRawResIDByName(Context context, String strResName){
        return context.getResources().getIdentifier(strResName, "raw", context.getPackageName());
    }
}
