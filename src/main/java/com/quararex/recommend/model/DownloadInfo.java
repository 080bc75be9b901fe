package com.quararex.recommend.model;

import android.graphics.Bitmap;

/**
 * One APK download as the download screen and the database keep it.
 */
public class DownloadInfo {
	/** TaskManager cookie of the task, also the notification id. */
	public int nCookie = 0;
	/** 0 downloading, 1 cancelled, 2 finished, 3 paused or failed. */
	public int nStatus = 0;
	/** App id the download belongs to. */
	public String strAppKey = "";
	public String strFileTitle = "";
	public String strFileName = "";
	public String strFileUrl = "";
	public String strLocalPath = "";
	public long nFileSize = 0;
	public long nFileDownloadedSize = 0;
	/** Start time in milliseconds since the epoch. */
	public long nDownloadTime = 0;
	public Bitmap bitmap = null;
}
