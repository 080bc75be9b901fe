package com.quararex.tuita.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 多线程下载的进度记录
 * 
 * One row per download segment: source URL (downpath), local file (sdpath), segment id
 * (threadid, 1..n), bytes done (downlength) and status. A status above 0 means the download is
 * running; save and update set it to 1, updateStatus sets the given value. The URL is the key of
 * a download everywhere except the *BySDPath methods. All instances share one open helper, so
 * the segment tasks, the notifier and the music screen write through one connection.
 */
public class FileService {
	static final String DATABASE_NAME = "download.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE = "filedownlog";

	private static DBOpenHelper sOpenHelper;
	private DBOpenHelper openHelper;

	public FileService(Context context) {
		synchronized (FileService.class) {
			if (sOpenHelper == null) {
				sOpenHelper = new DBOpenHelper(context.getApplicationContext());
				// No download survives its process, so a status left at 1 by a killed process is
				// cleared once here; otherwise that URL would count as downloading for ever.
				ContentValues values = new ContentValues();
				values.put("status", 0);
				sOpenHelper.getWritableDatabase().update(TABLE, values, null, null);
			}
			openHelper = sOpenHelper;
		}
	}

	/**
	 * Status of each segment, thread id to the status as a string. The URL is used when it is not
	 * empty, otherwise the local path.
	 */
	public Map<Integer, String> getStatus(String url, String sdPath) {
		Map<Integer, String> status = new HashMap<Integer, String>();
		boolean byUrl = url != null && url.length() > 0;
		Cursor cursor = openHelper.getReadableDatabase().rawQuery(
				"select threadid, status from " + TABLE + (byUrl ? " where downpath=?" : " where sdpath=?"),
				new String[] { byUrl ? url : (sdPath == null ? "" : sdPath) });
		try {
			while (cursor.moveToNext()) {
				status.put(cursor.getInt(0), Integer.toString(cursor.getInt(1)));
			}
		} finally {
			cursor.close();
		}
		return status;
	}

	/**
	 * 获取每条线程已经下载的文件长度: thread id to bytes done. Empty when there is no record.
	 */
	public Map<Integer, Integer> getData(String url) {
		Map<Integer, Integer> data = new HashMap<Integer, Integer>();
		Cursor cursor = openHelper.getReadableDatabase().rawQuery(
				"select threadid, downlength from " + TABLE + " where downpath=?", new String[] { url });
		try {
			while (cursor.moveToNext()) {
				data.put(cursor.getInt(0), cursor.getInt(1));
			}
		} finally {
			cursor.close();
		}
		return data;
	}

	/**
	 * Thread id to the source URL of the download that writes the given local file.
	 */
	public Map<Integer, String> getDataBySDPath(String path) {
		Map<Integer, String> data = new HashMap<Integer, String>();
		Cursor cursor = openHelper.getReadableDatabase().rawQuery(
				"select threadid, downpath from " + TABLE + " where sdpath=?", new String[] { path });
		try {
			while (cursor.moveToNext()) {
				data.put(cursor.getInt(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return data;
	}

	/**
	 * 保存每条线程已经下载的文件长度. Adds one row per segment, marked as running.
	 */
	public void save(String url, String file, Map<Integer, Integer> map) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				ContentValues values = new ContentValues();
				values.put("downpath", url);
				values.put("sdpath", file);
				values.put("threadid", entry.getKey());
				values.put("downlength", entry.getValue());
				values.put("status", 1);
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 实时更新每条线程已经下载的文件长度. Rows that do not exist (deleted meanwhile) stay absent.
	 */
	public void update(String url, String file, Map<Integer, Integer> map) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
				ContentValues values = new ContentValues();
				values.put("sdpath", file);
				values.put("downlength", entry.getValue());
				values.put("status", 1);
				db.update(TABLE, values, "downpath=? and threadid=?",
						new String[] { url, String.valueOf(entry.getKey()) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sets the status of every segment of the URL; 0 marks the download as stopped.
	 */
	public void updateStatus(String url, String file, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		openHelper.getWritableDatabase().update(TABLE, values, "downpath=?", new String[] { url });
	}

	/**
	 * 当文件下载完成后，删除对应的下载记录
	 */
	public void delete(String url) {
		openHelper.getWritableDatabase().delete(TABLE, "downpath=?", new String[] { url });
	}

	public void deleteBySDPath(String path) {
		openHelper.getWritableDatabase().delete(TABLE, "sdpath=?", new String[] { path });
	}

	private static class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
					+ " (id integer primary key autoincrement, downpath varchar(100), sdpath varchar(100),"
					+ " threadid INTEGER, downlength INTEGER, status INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
