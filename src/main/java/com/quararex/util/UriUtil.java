package com.quararex.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * UriUtil <br>
 * 
 * 
 */
public class UriUtil {

	/**
	 * Uri Scheme
	 * 
	 */
	public static class Scheme {
		/** file io */
		public static final String FILE = "file";
		/** content provider */
		public static final String CONTENT = "content";
	}

	public static final String FILE_PREFIX = "file://";

	/**
	 * 获取文件路径
	 * 
	 * @param uri
	 * @param context
	 * @return null if cannot get the file path from the uri
	 */
	public static String getFile(Uri uri, Activity context) {
		String path = null;
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();

		if (scheme.equalsIgnoreCase(Scheme.FILE)) {
			path = uri.getPath();
		} else if (scheme.equalsIgnoreCase(Scheme.CONTENT)) {
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				// Only providers exposing the media DATA column give a path; others throw and the
				// result stays null.
				Cursor cursor = context.managedQuery(uri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// An empty cursor leaves path null.
				if (cursor.moveToFirst()) {
					path = cursor.getString(column_index);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}

}
