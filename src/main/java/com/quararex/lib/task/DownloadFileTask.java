package com.quararex.lib.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quararex.lib.http.ICallBack;

/**
 * Downloads a file as DownloadAsyncTask does and keeps a status-bar notification for it, with
 * nCookie as the notification id. Subclasses draw the progress; this base records the total size,
 * shows the finished state and takes the notification down on failure.
 */
public class DownloadFileTask extends DownloadAsyncTask {
	protected long nTotalSize = 0;
	protected int nCurrentPercent = 0;
	protected Notification updateNotification = null;
	protected NotificationManager updateNotificationManager = null;
	protected PendingIntent updatePendingIntent = null;

	public DownloadFileTask(Context context, ICallBack callback) {
		super(context, callback);
		updateNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
	}

	/**
	 * The screen that a tap on the notification opens.
	 */
	public void setPendingIntent(Intent intent) {
		updatePendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		updateNotification.contentIntent = updatePendingIntent;
	}

	@Override
	public void OnGetSize(long nTotalSize) {
		this.nTotalSize = nTotalSize;
	}

	@Override
	public void OnFinishedTask(String strDownloadPath) {
		showFinished();
	}

	@Override
	public void OnAlreadyDownload(String strDownloadPath) {
		showFinished();
	}

	/**
	 * The error itself reaches the caller through the result map.
	 */
	@Override
	public void OnFailed(int nErrorCode) {
		updateNotificationManager.cancel(nCookie);
	}

	private void showFinished() {
		nCurrentPercent = 100;
		updateNotification.icon = android.R.drawable.stat_sys_download_done;
		updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		updateNotification.tickerText = strDownloadFileName + " 下载完成";
		updateNotification.setLatestEventInfo(context, strDownloadFileName, "下载完成", updatePendingIntent);
		updateNotificationManager.notify(nCookie, updateNotification);
	}
}
