/*
 * Builds storage paths for the app: the context's cache and files directories, and
 * external-storage folders whose names come from the default SharedPreferences, with fallbacks
 * when unset. getAppPath forms the base as external storage + "/snda/" + the rmd_path value, and
 * the image and download paths add a subfolder and a trailing slash. With external storage at
 * /sdcard and no preferences set, the image path is /sdcard/snda/rmd/image/.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class Settings {

	/**
	 * Each pair holds a preference key and the folder name used when that key is unset.
	 */
	private static String OPT_APP_PATH = "rmd_path";
	private static String OPT_APP_PATH_DEF = "rmd";

    private static String OPT_APP_IMAGE_PATH = "image_path";
    private static String OPT_APP_IMAGE_PATH_DEF = "image";
    
    private static String OPT_APP_DOWNLOAD_PATH = "apk_path";
    private static String OPT_APP_DOWNLOAD_PATH_DEF = "apk";
    
    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
    
    public static String getFileDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
    
    public static String getAppPath(Context context) {
        File sdDir = Environment.getExternalStorageDirectory();
        String strPath = sdDir.getAbsolutePath() + "/snda/" + 
            PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_APP_PATH, OPT_APP_PATH_DEF);    
    	return strPath;
    }
    
    public static String getAppImagePath(Context context) {
        String photoPath = PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_APP_IMAGE_PATH, OPT_APP_IMAGE_PATH_DEF);
        // The trailing slash lets callers append a file name directly.
        return getAppPath(context) + "/" + photoPath + "/";
    }

    public static String getAppDownloadPath(Context context) {
        String photoPath = PreferenceManager.getDefaultSharedPreferences(context).getString(OPT_APP_DOWNLOAD_PATH, OPT_APP_DOWNLOAD_PATH_DEF);
        return getAppPath(context) + "/" + photoPath + "/";
    }

   
}
