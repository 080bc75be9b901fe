/*
 * Persists the recommendation module's state in one SQLite file with three tables: download
 * records, cached images stored as PNG blobs, and recommended-app metadata. The constructor opens
 * a single writable handle that every method shares, so the instance must not be used after
 * close(). Each table has insert, update and delete methods. An add method first queries for an
 * existing row by its lookup key and then calls update or insert, so rows stay unique only when
 * writes go through the add methods. Read methods turn cursor rows into model objects, and app
 * rows also pull their icon from the image table. Most methods catch SQLException, print it and
 * return false or null instead of throwing.
 */
package com.quararex.recommend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class AppDBHelper {

	// database
	public static final String DATABASE_NAME = "sn_rmd.db";
	public static final int DATABASE_VERSION = 1;

	// tables
	public static final String TABLE_DOWNLOAD = "r_downloaded";
	public static final String TABLE_IMAGE = "r_image";
	public static final String TABLE_APPINFO = "r_appinfo";
	
	// r_downloaded cols
	public static final String DOWNLOAD_KEY_ID = "id";
	public static final String DOWNLOAD_KEY_APPKEY = "appkey";
	public static final String DOWNLOAD_KEY_APPTITLE = "apptitle";	
	public static final String DOWNLOAD_KEY_FILENAME = "filename";
	public static final String DOWNLOAD_KEY_FILESIZE = "filesize";
	public static final String DOWNLOAD_KEY_DOWNDATE = "downloaddate";
	public static final String DOWNLOAD_KEY_DOWNLOADED_SIZE = "downloadedsize";
	public static final String DOWNLOAD_KEY_FILEURL = "fileurl";
	public static final String DOWNLOAD_KEY_FILEPATH = "filepath";
	public static final String DOWNLOAD_KEY_STATUS = "status";
	
	/**
	 * Projection used by the download queries; getAllDownloadList finds each column by name, so
	 * the order here does not matter.
	 */
	private static final String[] DOWNLOAD_COLS = new String[]{
		DOWNLOAD_KEY_ID,	
		DOWNLOAD_KEY_APPKEY,
		DOWNLOAD_KEY_APPTITLE,
		DOWNLOAD_KEY_FILENAME,
		
		DOWNLOAD_KEY_FILESIZE,
		DOWNLOAD_KEY_DOWNDATE,
		DOWNLOAD_KEY_DOWNLOADED_SIZE,
		
		DOWNLOAD_KEY_FILEURL,
		DOWNLOAD_KEY_FILEPATH,
		DOWNLOAD_KEY_STATUS
	};
	
	public static final String IMAGE_KEY_URL = "imageurl";
	public static final String IMAGE_KEY_SIZE = "imagesize";	
	public static final String IMAGE_KEY_IMAGEBLOB = "imageblob";
	/**
	 * Only the blob column is read back from this projection; the other two let the existence
	 * check in addImageInfo use the same projection.
	 */
	private static final String[] IMAGE_COLS = new String[]{
		IMAGE_KEY_URL,
		IMAGE_KEY_IMAGEBLOB,
		IMAGE_KEY_SIZE
	};
	
	public static final String APPINFO_KEY_ID = "appid";
	public static final String APPINFO_KEY_SIZE = "size";
	public static final String APPINFO_KEY_PKGVERCODE = "pkgversioncode";
	public static final String APPINFO_KEY_PKGNAME = "pkgname";
	public static final String APPINFO_KEY_SORTNO = "sortno";
	public static final String APPINFO_KEY_LANGUAGE = "language";
	public static final String APPINFO_KEY_PKGVERSIONNAME = "pkgversionname";
	public static final String APPINFO_KEY_AUTHOR = "author";
	public static final String APPINFO_KEY_NAME = "name";
	public static final String APPINFO_KEY_DESC = "desc";
	public static final String APPINFO_KEY_DOWNLOADURL = "downurl";
	public static final String APPINFO_KEY_STATUS = "installstatus";
	public static final String APPINFO_KEY_VERSION = "version";
	public static final String APPINFO_KEY_CREATETIME = "createtime";
	public static final String APPINFO_KEY_ICONURL = "iconurl";
	public static final String APPINFO_KEY_SCREENSHOTURL = "screenshoturl";
	public static final String APPINFO_KEY_DOWNLOADNUM = "downnum";
	
	/**
	 * The size column is not in this projection, so getAppInfoFromCursor cannot read it back.
	 */
	private static final String[] APPINFO_COLS = new String[]{
		APPINFO_KEY_ID,	
		APPINFO_KEY_PKGVERCODE,
		APPINFO_KEY_PKGNAME,
		APPINFO_KEY_SORTNO,
		APPINFO_KEY_LANGUAGE,
		APPINFO_KEY_PKGVERSIONNAME,
		APPINFO_KEY_AUTHOR,
		APPINFO_KEY_NAME,
		APPINFO_KEY_DESC,
		APPINFO_KEY_DOWNLOADURL,
		APPINFO_KEY_STATUS,
		APPINFO_KEY_VERSION,
		APPINFO_KEY_CREATETIME,
		APPINFO_KEY_ICONURL,
		APPINFO_KEY_SCREENSHOTURL,
		APPINFO_KEY_DOWNLOADNUM
	};

	/**
	 * Single-column projection for getAppInfoNameList, which returns package names despite its
	 * method name.
	 */
	private static final String[] APPINFO_NAME_COLS = new String[]{
		APPINFO_KEY_PKGNAME
	};
	
	private static final String[] APPINFO_ID_COLS = new String[]{
		APPINFO_KEY_ID
	};

	/**
	 * The id column autoincrements, but lookups and updates use the file name or app key, and
	 * neither has a unique constraint. Uniqueness by file name depends on callers going through
	 * addDownloadInfo.
	 */
	private static final String TABLE_DOWNLOAD_CREATE_SQL = 
	"CREATE TABLE IF NOT EXISTS " + " " + TABLE_DOWNLOAD +"("
	+ " " + DOWNLOAD_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
	+ " " + DOWNLOAD_KEY_APPKEY + " VARCHAR(256) NOT NULL,"
	+ " " + DOWNLOAD_KEY_APPTITLE + " VARCHAR(256) NOT NULL,"	
	+ " " + DOWNLOAD_KEY_FILENAME + " VARCHAR(256) NOT NULL,"
	+ " " + DOWNLOAD_KEY_FILESIZE + " INTEGER,"
	+ " " + DOWNLOAD_KEY_DOWNLOADED_SIZE + " INTEGER,"
	+ " " + DOWNLOAD_KEY_DOWNDATE + " INTEGER,"
	+ " " + DOWNLOAD_KEY_FILEURL + " VARCHAR(256),"
	+ " " + DOWNLOAD_KEY_FILEPATH + " VARCHAR(256),"
	+ DOWNLOAD_KEY_STATUS + " INTEGER)";

	/**
	 * The image table has no primary key; the url is the lookup key, and addImageInfo is what
	 * keeps one row per url.
	 */
	private static final String TABLE_IMAGE_CREATE_SQL = 
	"CREATE TABLE IF NOT EXISTS " + " " + TABLE_IMAGE +"("
	+ " " + IMAGE_KEY_URL + " VARCHAR(1024) NOT NULL,"
	+ " " + IMAGE_KEY_IMAGEBLOB + " BLOB ,"
	+ " " + IMAGE_KEY_SIZE + " INTEGER )";
	
	/**
	 * Every column except the id is nullable, and the id has no unique constraint; addAppInfo's
	 * check-then-write keeps one row per id.
	 */
	private static final String TABLE_APPINFO_CREATE_SQL = 
		"CREATE TABLE IF NOT EXISTS " + " " + TABLE_APPINFO +"("
		+ " " + APPINFO_KEY_ID + " VARCHAR(64) NOT NULL,"
		+ " " + APPINFO_KEY_SIZE + " VARCHAR(64) ,"
		+ " " + APPINFO_KEY_PKGVERCODE + " VARCHAR(64) ,"
		+ " " + APPINFO_KEY_PKGNAME + " VARCHAR(128) ,"
		+ " " + APPINFO_KEY_SORTNO + " INTEGER,"
		+ " " + APPINFO_KEY_LANGUAGE + " VARCHAR(64) ,"
		+ " " + APPINFO_KEY_PKGVERSIONNAME + " VARCHAR(64)  ,"
		+ " " + APPINFO_KEY_AUTHOR + " VARCHAR(256)  ,"
		+ " " + APPINFO_KEY_NAME + " VARCHAR(256)  ,"
		+ " " + APPINFO_KEY_DESC + " VARCHAR(2048)  ,"
		+ " " + APPINFO_KEY_DOWNLOADURL + " VARCHAR(256)  ,"
		+ " " + APPINFO_KEY_STATUS + " INTEGER,"
		+ " " + APPINFO_KEY_VERSION + " INTEGER,"
		+ " " + APPINFO_KEY_CREATETIME + " VARCHAR(64)  ,"
		+ " " + APPINFO_KEY_ICONURL + " VARCHAR(256)  ,"
		+ " " + APPINFO_KEY_SCREENSHOTURL + " VARCHAR(2048)  ,"
		+ " " + APPINFO_KEY_DOWNLOADNUM + " INTEGER )";	

	/**
	 * These DELETE statements clear rows but keep the schema, unlike the DROP statements in
	 * onUpgrade.
	 */
	private static final String DELETE_TABLE_DOWNLOAD = "DELETE FROM " + TABLE_DOWNLOAD;
	private static final String DELETE_TABLE_IMAGE = "DELETE FROM " + TABLE_IMAGE;
	private static final String DELETE_TABLE_APPINFO = "DELETE FROM " + TABLE_APPINFO;
	
	/**
	 * Owns the database file; getWritableDatabase on it creates or upgrades the tables on first
	 * use.
	 */
	private final DBOpenHelper dbOpenHelper;
	/**
	 * Shared writable handle that every query and write in this class uses.
	 */
	private SQLiteDatabase db;	

	public AppDBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		// Opening eagerly means the constructor can block on disk I/O and table creation, so it
		// belongs off the UI thread.
		open();
	}

	public boolean isOpen()
	{
		// After close() this reports false, because db keeps the closed handle rather than being
		// set back to null.
		return db.isOpen();
	}
	
	private void open() {
		// Clearing db first means that if getWritableDatabase throws, the field is not left
		// holding an older handle.
		db = null;
		db = dbOpenHelper.getWritableDatabase();
	}

	public void close() {
		// Guards against a failed open; db itself is not cleared, so a second call closes the same
		// handle again.
		if (db != null) {
			db.close();			
		}
	}

	public void deleteTables() {
		// All three deletes share one try, so if an earlier delete throws, the later tables keep
		// their rows.
		try {
			db.execSQL(DELETE_TABLE_DOWNLOAD);
			db.execSQL(DELETE_TABLE_IMAGE);
			db.execSQL(DELETE_TABLE_APPINFO);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one download row stamped with the current time in epoch milliseconds and returns true
	 * only if SQLite reports a new row id.
	 */
	public boolean insertDownloadInfo(String strAppKey, String strAppTitle, 
			String strFileName, long nFileSize, long nDownSize, 
			String strFileUrl, String strLocalPath, int nStatus) {
		boolean bRet = false;
		ContentValues initialValues = new ContentValues();
		initialValues.put(DOWNLOAD_KEY_APPKEY, strAppKey);
		initialValues.put(DOWNLOAD_KEY_APPTITLE, strAppTitle);
		initialValues.put(DOWNLOAD_KEY_FILENAME, strFileName);
		
		initialValues.put(DOWNLOAD_KEY_FILESIZE, nFileSize);
		initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nDownSize);
		initialValues.put(DOWNLOAD_KEY_DOWNDATE, System.currentTimeMillis());
		
		initialValues.put(DOWNLOAD_KEY_FILEURL, strFileUrl);
		initialValues.put(DOWNLOAD_KEY_FILEPATH, strLocalPath);
		initialValues.put(DOWNLOAD_KEY_STATUS, nStatus);
		
		try {
			// SQLiteDatabase.insert returns -1 on failure, for example when a NOT NULL column such
			// as appkey, apptitle or filename gets null. Row ids start at 1, so any value of 0 or
			// below means nothing was inserted.
			long nRet = db.insert(TABLE_DOWNLOAD, null, initialValues);
			if (nRet <= 0) {
				bRet = false;
			} else {
				bRet = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Removes every row with this app key and returns true if at least one row was deleted. A key
	 * with no rows returns false.
	 */
	public boolean deleteDownloadInfo(String strAppKey) {
		boolean bRet = false;
		try {
			int nRet = db.delete(TABLE_DOWNLOAD, DOWNLOAD_KEY_APPKEY + "=?",
					new String[]{String.valueOf(strAppKey)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Rewrites every column, including the app key and a fresh download date, on all rows whose
	 * file name matches. Renaming a file therefore needs a delete and insert rather than this
	 * method.
	 */
	public boolean updateDownloadInfo(String strAppKey, String strAppTitle,
			String strFileName, long nFileSize, long nDownSize, String strFileUrl,
			String strLocalPath, int nStatus) {
		boolean bRet = false;
		ContentValues initialValues = new ContentValues();
		initialValues.put(DOWNLOAD_KEY_APPKEY, strAppKey);
		initialValues.put(DOWNLOAD_KEY_APPTITLE, strAppTitle);
		initialValues.put(DOWNLOAD_KEY_FILENAME, strFileName);
		
		initialValues.put(DOWNLOAD_KEY_FILESIZE, nFileSize);
		initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nDownSize);	
		initialValues.put(DOWNLOAD_KEY_DOWNDATE, System.currentTimeMillis());
		
		initialValues.put(DOWNLOAD_KEY_FILEURL, strFileUrl);
		initialValues.put(DOWNLOAD_KEY_FILEPATH, strLocalPath);
		initialValues.put(DOWNLOAD_KEY_STATUS, nStatus);
		
		try {
			// The row is matched by file name, the same key addDownloadInfo uses to choose between
			// update and insert.
			int nRet = db.update(TABLE_DOWNLOAD, initialValues,
					DOWNLOAD_KEY_FILENAME + "=?", new String[]{String.valueOf(strFileName)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Progress-only update: it changes just the downloaded size on every row with this app key and
	 * leaves the download date as it was. It returns false when no row matches.
	 */
	public boolean updateDownloadInfo(String strAppKey, long nDownSize) {
		boolean bRet = false;
		ContentValues initialValues = new ContentValues();
		initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nDownSize);
		
		try {
			int nRet = db.update(TABLE_DOWNLOAD, initialValues,
					DOWNLOAD_KEY_APPKEY + "=?", new String[]{String.valueOf(strAppKey)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}	

	/**
	 * Upsert keyed on file name. If any row has this file name, all such rows are rewritten,
	 * otherwise a new row is inserted. The int sizes widen to long for the calls below.
	 */
	public boolean addDownloadInfo(String strAppKey, String strAppTitle, 
			String strFileName, int nFileSize, int nDownSize, 
			String strFileUrl, String strLocalPath, int nStatus) {
		boolean bRet = false;
		Cursor mCursor = null;
		try {
			try {
				mCursor = db.query(TABLE_DOWNLOAD,
						DOWNLOAD_COLS,
						DOWNLOAD_KEY_FILENAME + "=?",
						new String[]{String.valueOf(strFileName)}, null, null, null, null);				
				// Only the row count matters here, so the projection's contents are never read.
				if (mCursor.getCount() > 0) {
					// update record
					bRet = updateDownloadInfo(strAppKey, strAppTitle, strFileName, nFileSize, 
							nDownSize, strFileUrl, strLocalPath, nStatus);
				} else {
					// add new record
					bRet = insertDownloadInfo(strAppKey, strAppTitle, strFileName, nFileSize, 
							nDownSize, strFileUrl, strLocalPath, nStatus);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
		// The cursor is closed after both try blocks on every path, since the catches never
		// rethrow.
		if (mCursor != null && mCursor.isClosed() == false) {
			mCursor.close();
		}
		return bRet;
	}
	
	/**
	 * Same upsert as the overload above, taking its values from a DownloadInfo. The title is
	 * written to the apptitle column and the downloaded size to downloadedsize.
	 */
	public boolean addDownloadInfo(DownloadInfo data) {
		boolean bRet = false;
		Cursor mCursor = null;
		try {
			try {
				mCursor = db.query(TABLE_DOWNLOAD,
						DOWNLOAD_COLS,
						DOWNLOAD_KEY_FILENAME + "=?",
						new String[]{String.valueOf(data.strFileName)}, null, null, null, null);				
				if (mCursor.getCount() > 0) {
					// update record
					bRet = updateDownloadInfo(data.strAppKey, data.strFileTitle, data.strFileName, data.nFileSize, 
							data.nFileDownloadedSize, data.strFileUrl, data.strLocalPath, data.nStatus);
				} else {
					// add new record
					bRet = insertDownloadInfo(data.strAppKey, data.strFileTitle, data.strFileName, data.nFileSize, 
							data.nFileDownloadedSize, data.strFileUrl, data.strLocalPath, data.nStatus);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
		if (mCursor != null && mCursor.isClosed() == false) {
			mCursor.close();
		}
		return bRet;
	}

	/**
	 * Reads every download row in SQLite's natural order into a new list. An empty table gives an
	 * empty list, and a null cursor gives null.
	 */
	public DownloadInfoList getAllDownloadList() {
		Cursor exchangeCur = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS, null, null, null, null,
				null);
		if (exchangeCur == null) {
			return null;
		}
		DownloadInfoList downList = new DownloadInfoList();
		// moveToFirst returns false on an empty cursor, so the do-while body runs only when there
		// is at least one row.
		if (exchangeCur.moveToFirst()) {
			do {
				DownloadInfo data = new DownloadInfo();
				
				int nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_APPKEY);
				data.strAppKey = exchangeCur.getString(nColumn);
				if (data.strAppKey == null)
					data.strAppKey = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_APPTITLE);
				data.strFileTitle = exchangeCur.getString(nColumn);
				if (data.strFileTitle == null)
					data.strFileName = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILENAME);
				data.strFileName = exchangeCur.getString(nColumn);
				if (data.strFileName == null)
					data.strFileName = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILESIZE);
				// Both sizes are read with getInt although they were written as longs.
				data.nFileSize = exchangeCur.getInt(nColumn);
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_DOWNLOADED_SIZE);
				data.nFileDownloadedSize = exchangeCur.getInt(nColumn);
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILEURL);
				data.strFileUrl = exchangeCur.getString(nColumn);
				if (data.strFileUrl == null)
					data.strFileUrl = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILEPATH);
				data.strLocalPath = exchangeCur.getString(nColumn);
				if (data.strLocalPath == null)
					data.strLocalPath = "";
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_DOWNDATE);
				// The date comes back as epoch milliseconds, as written by the insert and full
				// update methods.
				data.nDownloadTime = exchangeCur.getLong(nColumn);
				
				nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_STATUS);
				data.nStatus = exchangeCur.getInt(nColumn);
				// an unset status falls back to 1
				if (data.nStatus == 0 )
					data.nStatus = 1;
				
				downList.addDownloadInfo(data);
			} while (exchangeCur.moveToNext());
		}

		// exchangeCur cannot be null here because of the early return above; the check only guards
		// the close.
		if (exchangeCur != null && exchangeCur.isClosed() == false) {
			exchangeCur.close();
		}
		return downList;
	}
	
	/**
	 * Compresses the bitmap to PNG and stores the bytes together with their length. PNG is
	 * lossless, so the quality argument of 100 has no effect on the output.
	 */
	public boolean insertImageInfo(String strImageUrl, Bitmap bm) {
		boolean bRet = false;
		ByteArrayOutputStream bitmapBlob = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, bitmapBlob);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(IMAGE_KEY_URL, strImageUrl);
		initialValues.put(IMAGE_KEY_IMAGEBLOB, bitmapBlob.toByteArray());
		// The stored size is the compressed byte count, not the bitmap's pixel memory.
		initialValues.put(IMAGE_KEY_SIZE, bitmapBlob.size());
		
		try {
			long nRet = db.insert(TABLE_IMAGE, null, initialValues);
			if (nRet <= 0) {
				bRet = false;
			} else {
				bRet = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Deletes every cached image row for this url; returns false when none existed.
	 */
	public boolean deleteImageInfo(String strUrl) {
		boolean bRet = false;
		try {
			int nRet = db.delete(TABLE_IMAGE, IMAGE_KEY_URL + "=?",
					new String[]{String.valueOf(strUrl)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Replaces the blob and size of every row with this url, re-encoding the bitmap the same way
	 * as insertImageInfo.
	 */
	public boolean updateImageInfo(String strUrl, Bitmap bm) {
		boolean bRet = false;
		ByteArrayOutputStream bitmapBlob = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, bitmapBlob);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(IMAGE_KEY_URL, strUrl);
		initialValues.put(IMAGE_KEY_IMAGEBLOB, bitmapBlob.toByteArray());
		initialValues.put(IMAGE_KEY_SIZE, bitmapBlob.size());
		
		try {
			int nRet = db.update(TABLE_IMAGE, initialValues,
					IMAGE_KEY_URL + "=?", new String[]{String.valueOf(strUrl)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Upsert keyed on url: an existing row is overwritten, otherwise a new one is inserted.
	 * Exceptions are swallowed as in the other add methods, so a failure returns false.
	 */
	public boolean addImageInfo(String strUrl, Bitmap bm) {
		boolean bRet = false;
		Cursor mCursor = null;
		try {
			try {
				mCursor = db.query(TABLE_IMAGE,
						IMAGE_COLS,
						IMAGE_KEY_URL + "=?",
						new String[]{String.valueOf(strUrl)}, null, null, null, null);				
				if (mCursor.getCount() > 0) {
					// update record
					bRet = updateImageInfo(strUrl, bm);
				} else {
					// add new record
					bRet = insertImageInfo(strUrl, bm);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
		if (mCursor != null && mCursor.isClosed() == false) {
			mCursor.close();
		}
		return bRet;
	}
	
	/**
	 * Decodes the first row matching the url. It returns null when nothing matches, and
	 * BitmapFactory also returns null when the bytes are not a decodable image.
	 */
	public Bitmap getImageInfo(String strUrl) {
		Cursor imageCur = db.query(TABLE_IMAGE, IMAGE_COLS,
				IMAGE_KEY_URL + "=?", new String[]{String.valueOf(strUrl)}, null, null, null);
		if (imageCur == null) {
			return null;
		}
		
		Bitmap bmp = null;
		if (imageCur.moveToFirst()) {
			 int nColumn = imageCur.getColumnIndex(IMAGE_KEY_IMAGEBLOB);
			 byte[] blob = imageCur.getBlob(nColumn);
			 // Decoding allocates a new bitmap on every call; nothing here keeps it in memory.
			 bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}

		if (imageCur != null && imageCur.isClosed() == false) {
			imageCur.close();
		}
		return bmp;
	}
	
	/**
	 * A null appInfo returns false before anything is written. The version column is always
	 * written as 0, whatever the object holds.
	 */
	public boolean insertAppInfo(AppInfo appInfo) {
		boolean bRet = false;
		if (appInfo == null) {
			return bRet;
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(APPINFO_KEY_ID, appInfo.appId);
		initialValues.put(APPINFO_KEY_SIZE, appInfo.pkgSize);
		initialValues.put(APPINFO_KEY_PKGVERCODE, appInfo.pkgVersionCode);
		initialValues.put(APPINFO_KEY_PKGNAME, appInfo.pkgName);
		initialValues.put(APPINFO_KEY_SORTNO, appInfo.sortNo);
		initialValues.put(APPINFO_KEY_LANGUAGE, appInfo.language);
		initialValues.put(APPINFO_KEY_PKGVERSIONNAME, appInfo.pkgVersionName);
		initialValues.put(APPINFO_KEY_AUTHOR, appInfo.author);
		initialValues.put(APPINFO_KEY_NAME, appInfo.name);
		initialValues.put(APPINFO_KEY_DESC, appInfo.desc);
		initialValues.put(APPINFO_KEY_DOWNLOADURL, appInfo.downloadUrl);
		initialValues.put(APPINFO_KEY_STATUS, appInfo.installStatus);
		initialValues.put(APPINFO_KEY_VERSION, 0);
		initialValues.put(APPINFO_KEY_CREATETIME, appInfo.createTime);
		initialValues.put(APPINFO_KEY_ICONURL, appInfo.iconUrl);
		initialValues.put(APPINFO_KEY_SCREENSHOTURL, appInfo.screenShotUrl);
		initialValues.put(APPINFO_KEY_DOWNLOADNUM, appInfo.downloadNum);

		try {
			long nRet = db.insert(TABLE_APPINFO, null, initialValues);
			if (nRet <= 0) {
				bRet = false;
			} else {
				bRet = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Removes every app row with this id and returns true if any were deleted.
	 */
	public boolean deleteAppInfoById(String strAppId) {
		boolean bRet = false;
		try {
			int nRet = db.delete(TABLE_APPINFO, APPINFO_KEY_ID + "=?",
					new String[]{String.valueOf(strAppId)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Matches on the display-name column, not the package name; deleteAppInfoByPkgName covers that
	 * case.
	 */
	public boolean deleteAppInfoByName(String strAppName) {
		boolean bRet = false;
		try {
			int nRet = db.delete(TABLE_APPINFO, APPINFO_KEY_NAME + "=?",
					new String[]{String.valueOf(strAppName)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public boolean deleteAppInfoByPkgName(String strAppPkgName) {
		boolean bRet = false;
		try {
			int nRet = db.delete(TABLE_APPINFO, APPINFO_KEY_PKGNAME + "=?",
					new String[]{String.valueOf(strAppPkgName)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}	

	/**
	 * Passing a null where clause deletes all rows. The result is false when the table was already
	 * empty, even though nothing failed.
	 */
	public boolean deleteAllAppInfo() {
		boolean bRet = false;
		try {
			int nRet = db.delete(TABLE_APPINFO, null, null);
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Overwrites every column of the rows whose id matches appInfo.appId; version is reset to 0
	 * just as in insertAppInfo.
	 */
	public boolean updateAppInfo(AppInfo appInfo) {
		boolean bRet = false;
		ContentValues initialValues = new ContentValues();
		initialValues.put(APPINFO_KEY_ID, appInfo.appId);
		initialValues.put(APPINFO_KEY_SIZE, appInfo.pkgSize);
		initialValues.put(APPINFO_KEY_PKGVERCODE, appInfo.pkgVersionCode);
		initialValues.put(APPINFO_KEY_PKGNAME, appInfo.pkgName);
		initialValues.put(APPINFO_KEY_SORTNO, appInfo.sortNo);
		initialValues.put(APPINFO_KEY_LANGUAGE, appInfo.language);
		initialValues.put(APPINFO_KEY_PKGVERSIONNAME, appInfo.pkgVersionName);
		initialValues.put(APPINFO_KEY_AUTHOR, appInfo.author);
		initialValues.put(APPINFO_KEY_NAME, appInfo.name);
		initialValues.put(APPINFO_KEY_DESC, appInfo.desc);
		initialValues.put(APPINFO_KEY_DOWNLOADURL, appInfo.downloadUrl);
		initialValues.put(APPINFO_KEY_STATUS, appInfo.installStatus);
		initialValues.put(APPINFO_KEY_VERSION, 0);
		initialValues.put(APPINFO_KEY_CREATETIME, appInfo.createTime);
		initialValues.put(APPINFO_KEY_ICONURL, appInfo.iconUrl);
		initialValues.put(APPINFO_KEY_SCREENSHOTURL, appInfo.screenShotUrl);
		initialValues.put(APPINFO_KEY_DOWNLOADNUM, appInfo.downloadNum);
		
		try {
			int nRet = db.update(TABLE_APPINFO, initialValues,
					APPINFO_KEY_ID + "=?", new String[]{String.valueOf(appInfo.appId)});
			if (nRet > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Upsert keyed on app id: update if any row has the id, insert otherwise.
	 */
	public boolean addAppInfo(AppInfo appInfo) {
		boolean bRet = false;
		Cursor mCursor = null;
		try {
			try {
				mCursor = db.query(TABLE_APPINFO,
						APPINFO_COLS,
						APPINFO_KEY_ID + "=?",
						new String[]{String.valueOf(appInfo.appId)}, null, null, null, null);				
				if (mCursor.getCount() > 0) {
					// update record
					bRet = updateAppInfo(appInfo);
				} else {
					// add new record
					bRet = insertAppInfo(appInfo);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
		if (mCursor != null && mCursor.isClosed() == false) {
			mCursor.close();
		}
		return bRet;
	}
	
	/**
	 * Maps the cursor's current row to a new AppInfo, so the caller must have positioned the
	 * cursor first. Each row also runs a separate image-table query to load the icon.
	 */
	private AppInfo getAppInfoFromCursor(Cursor appInfoCur) {
		AppInfo appInfo = new AppInfo();
		
		int nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ID);
		// getColumnIndex finds columns by name, which works only because APPINFO_COLS contains
		// every column read here.
		appInfo.appId = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGVERCODE);
		appInfo.pkgVersionCode = appInfoCur.getInt(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGNAME);
		appInfo.pkgName = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_SORTNO);
		appInfo.sortNo = appInfoCur.getInt(nColumn);
			
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_LANGUAGE);
		appInfo.language = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGVERSIONNAME);
		appInfo.pkgVersionName = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_AUTHOR);
		appInfo.author = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_NAME);
		appInfo.name = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_DESC);
		appInfo.desc = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_CREATETIME);
		appInfo.createTime = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_STATUS);
		appInfo.installStatus = appInfoCur.getInt(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ICONURL);
		appInfo.iconUrl = appInfoCur.getString(nColumn);
		// The cache key is a fixed host prefix joined with the stored icon path, so icons must be
		// saved under that same combined url to be found. A miss leaves iconBitmap null.
		appInfo.iconBitmap = this.getImageInfo("http://res.m.example" + appInfo.iconUrl);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_SCREENSHOTURL);
		appInfo.screenShotUrl = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_DOWNLOADURL);
		appInfo.downloadUrl = appInfoCur.getString(nColumn);
		
		nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_DOWNLOADNUM);
		appInfo.downloadNum = appInfoCur.getInt(nColumn);
		
		return appInfo;
	}

	/**
	 * Fills the shared DataCenter list instead of a new one. It clears that list first, so every
	 * holder of the reference sees the old entries replaced by the table's current rows.
	 */
	public AppInfoList getAppInfoList() {
		Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_COLS, null, null, null, null,
				null);
		if (appInfoCur == null) {
			return null;
		}
		// Because the same list instance is returned each time, a later call overwrites the
		// contents a caller may still be iterating.
		AppInfoList appInfoList = DataCenter.getInstance().listAppInfo;
		appInfoList.clear();
		if (appInfoCur.moveToFirst()) {
			do {
				AppInfo appInfo = getAppInfoFromCursor(appInfoCur);
				appInfoList.addAppInfo(appInfo);
			} while (appInfoCur.moveToNext());
		}

		if (appInfoCur != null && appInfoCur.isClosed() == false) {
			appInfoCur.close();
		}
		return appInfoList;
	}	
	
	/**
	 * Collects the pkgname column of every row, in table order, and skips null and whitespace-only
	 * values. Duplicates are kept.
	 */
	public ArrayList<String> getAppInfoNameList() {
		Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_NAME_COLS, null, null, null, null,
				null);
		if (appInfoCur == null) {
			return null;
		}
		ArrayList<String> appInfoNameList = new ArrayList<String>();
		if (appInfoCur.moveToFirst()) {
			do {
				int nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGNAME);
				String strName = appInfoCur.getString(nColumn);
				// Comparing the trimmed value with "" case-insensitively amounts to an emptiness
				// test after trimming, so "  " is dropped.
				if (strName != null && !strName.trim().equalsIgnoreCase(""))
					appInfoNameList.add(strName);
			} while (appInfoCur.moveToNext());
		}

		if (appInfoCur != null && appInfoCur.isClosed() == false) {
			appInfoCur.close();
		}
		return appInfoNameList;
	}	

	/**
	 * Collects every non-blank app id in table order; an empty table gives an empty list rather
	 * than null.
	 */
	public ArrayList<String> getAppInfoIdList() {
		Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_ID_COLS, null, null, null, null,
				null);
		if (appInfoCur == null) {
			return null;
		}
		ArrayList<String> appInfoIdList = new ArrayList<String>();
		if (appInfoCur.moveToFirst()) {
			do {
				int nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ID);
				String strAppId = appInfoCur.getString(nColumn);			
				if (strAppId != null && !strAppId.trim().equalsIgnoreCase("")) {
					appInfoIdList.add(strAppId);
				}
			} while (appInfoCur.moveToNext());
		}

		if (appInfoCur != null && appInfoCur.isClosed() == false) {
			appInfoCur.close();
		}
		return appInfoIdList;
	}
	
	/**
	 * Returns the first row with this id mapped to an AppInfo, including its icon lookup, or null
	 * when no row matches.
	 */
	public AppInfo getAppInfo(String strAppId) {
		Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_COLS,
				APPINFO_KEY_ID + "=?", new String[]{String.valueOf(strAppId)}, null, null, null);
		if (appInfoCur == null) {
			return null;
		}

		AppInfo appInfo = null;
		// The cursor is closed on both branches before returning, because the early return skips
		// the shared close below.
		if (appInfoCur.moveToFirst()) {
			appInfo = getAppInfoFromCursor(appInfoCur);
			
			if (appInfoCur != null && appInfoCur.isClosed() == false) {
				appInfoCur.close();
			}
			
			return appInfo;
		}

		if (appInfoCur != null && appInfoCur.isClosed() == false) {
			appInfoCur.close();
		}
		return null;
	}
	
	/**
	 * Ties the file name and schema version to SQLiteOpenHelper, which calls onCreate for a new
	 * file and onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each CREATE uses IF NOT EXISTS, so rerunning this from onUpgrade or on a partly
			// built file does not fail on tables that already exist.
			try {
				db.execSQL(TABLE_DOWNLOAD_CREATE_SQL);
				db.execSQL(TABLE_IMAGE_CREATE_SQL);
				db.execSQL(TABLE_APPINFO_CREATE_SQL);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			// Adds nothing to the base behaviour; it only passes the call through.
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops all three tables and recreates them empty, so raising
			// DATABASE_VERSION discards every download record, cached image and app row.
			try {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPINFO);
				onCreate(db);
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
