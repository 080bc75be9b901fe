/*
 * Serves cached WebView responses: a read-only SQLite index maps each URL to a relative file under
 * the app cache folder's webviewCache directory, and the matching file is opened as a stream. One
 * shared instance holds the index database, opened once. Static helpers delete cache files by age
 * and size, or wipe the cache folder together with its index databases.
 */
package com.quararex.webview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class CacheManagerUtil{
	private static CacheManagerUtil sCacheManager;
	SQLiteDatabase mDB;
	Context mCtx;
	String mCacheDir;

	/**
	 * The first caller's context creates the shared instance; later contexts are ignored.
	 */
	public static CacheManagerUtil from(Context context){
		if(sCacheManager == null){
			sCacheManager = new CacheManagerUtil(context);
		}
		return sCacheManager;
	}
	
	CacheManagerUtil(Context context){
		try {
			mCtx = context.getApplicationContext();
			mCacheDir = mCtx.getCacheDir().getAbsolutePath() + "/webviewCache";
			File dbfile = mCtx.getDatabasePath("webviewCache.db");
			// If opening fails, mDB stays null and every lookup returns null.
			mDB = SQLiteDatabase.openDatabase(dbfile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	public String getCacheFile(String url){
		if(mDB == null){
			return null;
		}
		Cursor cursor =  mDB.query("cache", new String[]{"url", "filepath"}, "url=?", new String[]{url}, null, null, null);
		if(cursor == null) return null;
		// The do/while(false) lets each break reach the single close below.
		do{
			if(!cursor.moveToFirst()) break;
			int idx = cursor.getColumnIndex("filepath");
			if(idx == -1){
				break;
			}
			String filepath = cursor.getString(idx);
			cursor.close();
			// A stored path "abc" becomes mCacheDir + "/abc"; a null or empty path counts as a
			// miss.
			return filepath == null || filepath.length()<=0 ? null : mCacheDir + "/" + filepath;
		}while(false);
		cursor.close();
		return null;
	}
	
	/**
	 * The size check uses whole megabytes: a 3.5 MB folder with clearCount 5 gives 3 < 5, so
	 * nothing is deleted. Passing clearCount 1 skips the check.
	 */
	public static int clearCacheFolder(File dir, long numDays, int clearCount) {
		int deletedFiles = 0;
		do{
			// Skip folders below the size threshold (in MB), except for recursive calls
			if (sizeOf(dir)/1024/1024 < clearCount && clearCount != 1) break;
			if (dir!= null && dir.isDirectory()) {
	            try {
					for (File child:dir.listFiles()) {
					    long modified = child.lastModified();
					    // Recursing first empties a subfolder so its own delete below can succeed.
					    if (child.isDirectory()) {
					        deletedFiles += clearCacheFolder(child, numDays, 1);
					    }
					    if (modified < numDays) {
					        if (child.delete()) {
					            deletedFiles++;
					        }
					    }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}while(false);
		return deletedFiles;
	}
	
	/**
	 * The bytes of the files under dir, subfolders included (a folder's own length() is not).
	 */
	static long sizeOf(File dir) {
		long size = 0;
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				size += child.isDirectory() ? sizeOf(child) : child.length();
			}
		}
		return size;
	}

	public static void cleanCache(File cacheFolder, Context context){
		//Clean All Cache Files
		if(cacheFolder != null && cacheFolder.exists() && cacheFolder.isDirectory()){
			for(File file : cacheFolder.listFiles()){
				// Long.MAX_VALUE is above any lastModified, so every nested entry is deleted.
				if(file.isDirectory()) clearCacheFolder(file, Long.MAX_VALUE, 1);
				file.delete();
			}
			cacheFolder.delete();
		}
		//Clean Cache DB (Cache Index)
		context.deleteDatabase("webview.db");
		context.deleteDatabase("webviewCache.db");
	}

	/**
	 * Returns null on a miss or when the file cannot be opened; the caller closes the stream.
	 */
	public InputStream getCacheInputStream(String url) {
		String filePath = getCacheFile(url);
		if (filePath == null)
			return null;

		FileInputStream is = null;
		try {
			File file = new File(filePath);
			is = new FileInputStream(file);
		} catch (FileNotFoundException fileNotFoundException) {
			fileNotFoundException.printStackTrace();
		} catch (SecurityException se) {
			se.printStackTrace();
		}
		return is;
	}
}
