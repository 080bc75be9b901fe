/*
 * Tracks one app package download through the DownloadFileTask callbacks: OnBeginTask posts a
 * custom progress notification and adds or revives the app's record in the shared download list,
 * OnNotifyProcess refreshes that notification and records progress, OnFinishedTask turns it into
 * an install prompt and persists the record, and OnFailed logs why it failed. setAppKey should be
 * called before the download begins, since it fills strAppId and the AppInfo that naming, record
 * lookups and all statistics use; without an AppInfo the file name is shown and no events are
 * logged. process shapes the raw result map handed to the caller's callback.
 */
package com.quararex.recommend.task;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.DownloadFileTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.ui.DownloadActivity;
import com.quararex.recommend.util.MiscUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DownloadAppFileTask extends DownloadFileTask {

    public static final String APK_DOWNLOAD_KEY_APPKEY = "appkey";
    public static final String APK_DOWNLOAD_KEY_TITLE = "title";
    public static final String APK_DOWNLOAD_KEY_BITMAP = "bitmap";

    protected String strAppId = "";
    protected String strTitle = "";
    protected Bitmap logoBitmap = null;
    /**
     * Size last written to the database; it starts at 0 even for a resumed download, so the first
     * progress report of a resume past 10 KB is written at once.
     */
    protected long nCurrentFinishedSize = 0;

    protected AppInfo appInfo = null;

    /**
     * Percent last drawn on the progress bar, kept apart from nCurrentPercent so the bar moves
     * only in steps of at least 3 points.
     */
    protected int nCurrentNotifyProcessPercent = 0;

    public DownloadAppFileTask(Context context, ICallBack backCall) {
        super(context, backCall);
        // nTaskType is echoed as "tasktype" in the maps built by process and OnAlreadyDownload.
        nTaskType = 104;
    }

    public void setAppKey(String strAppId, String strTitle) {
        this.strAppId = strAppId;
        this.strTitle = strTitle;

        // Null when the id is not in the app list; every later use of appInfo checks for that.
        appInfo = DataCenter.getInstance().listAppInfo.getAppInfo(this.strAppId);

        Intent actIntent = new Intent(context, DownloadActivity.class);
        setPendingIntent(actIntent);
    }

    public void setAppBitmap(Bitmap bmp) {
        logoBitmap = bmp;
    }

    private String getShowText() {
        String strShowText = appInfo != null ? appInfo.name : null;
        // A missing or blank app name falls back to strDownloadFileName.
        if (strShowText == null || strShowText.trim().equalsIgnoreCase("")) {
            strShowText = strDownloadFileName;
        }
        return strShowText;
    }

    @Override
    public void OnBeginTask(String strDownloadUrl, long nFinishedSize, String strSavePath) {
        // Removes any notification already posted under this task's cookie before a fresh one is
        // built.
        updateNotificationManager.cancel(nCookie);

        // 在状态条里显示
        updateNotification.icon = android.R.drawable.stat_sys_download;
        updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
        updateNotification.tickerText = "正在下载" + getShowText();

        // 自定义Notification View
        RemoteViews mRemoteViews = new RemoteViews(context.getPackageName(), MiscUtil.getLayoutResIDByName(
                context, "sdw_recommend_notification"));
        updateNotification.contentView = mRemoteViews;
        // Multiplying before dividing keeps the percent exact in long arithmetic: 5,000 of 20,000
        // bytes gives 500,000 / 20,000 = 25. nTotalSize must be non-zero here, or the division
        // throws.
        int nPercent = (int) (nFinishedSize * 100 / nTotalSize);

        // A fresh download shows only the title; a resumed one starts with the bar and percent
        // text at its saved position.
        if (nPercent == 0) {
            updateNotification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_title"),
                    getShowText());
        } else {
            updateNotification.contentView.setProgressBar(MiscUtil.getIdResIDByName(context, "rc_progress_bar"), 100,
                    nPercent, false);
            updateNotification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_progress_text"),
                    new StringBuilder(String.valueOf(nPercent)).append("%").toString());
        }

        Intent it = new Intent(context, DownloadActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using nCookie as the request code gives each download its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes an existing one's intent rather than keeping the old one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, nCookie, it,
                PendingIntent.FLAG_UPDATE_CURRENT);
        updateNotification.contentIntent = contentIntent;
        updateNotificationManager.notify(nCookie, updateNotification);

        // installStatus 1 is counted as a download and 0 as an update, here and in each statistic
        // below; other values log nothing.
        if(appInfo != null){
            if (appInfo.installStatus == 1) {
                StatAgent.onEvent(context.getApplicationContext(), "click_download", strAppId);
            } else if (appInfo.installStatus == 0) {
                StatAgent.onEvent(context.getApplicationContext(), "click_update", strAppId);
            }
        }
        // A non-zero starting size means a resumed download, counted separately from the click
        // event.
        if (nFinishedSize > 0 && appInfo != null) {
            if (appInfo.installStatus == 1) {
                StatAgent.onEvent(context, "download_continue");
            } else if (appInfo.installStatus == 0) {
                StatAgent.onEvent(context, "update_continue");
            }
        }

        DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
        if (downloadList != null) {
            DownloadInfo d = downloadList.getDownloadInfoByUrl(strDownloadUrl);
            // A record with this URL already exists, so only its status is reset to 0 and no
            // duplicate is added; its saved sizes stay as they were.
            if (d != null) {
                d.nStatus = 0;
                return;
            }
        }

        // The new record starts with status 0; OnFinishedTask later sets 2 and persists it.
        DownloadInfo data = new DownloadInfo();
        data.nCookie = nCookie;
        data.strAppKey = strAppId;
        data.nStatus = 0;
        data.strFileName = strDownloadFileName;
        data.nFileSize = nTotalSize;
        data.nFileDownloadedSize = nFinishedSize;
        data.nDownloadTime = System.currentTimeMillis();
        data.strFileUrl = strDownloadUrl;
        if (strSavePath == null) {
            data.strLocalPath = "";
        } else {
            data.strLocalPath = strSavePath;
        }
        data.strFileTitle = strTitle;
        data.bitmap = logoBitmap;

        if (downloadList != null) {
            downloadList.addDownloadInfo(data);
        }
    }

    @Override
    public void OnNotifyProcess(long nFinishedSize) {
        int nPercent = (int) (nFinishedSize * 100 / nTotalSize);

        // Work happens only when the whole percent changes, so several reports within one percent
        // cost nothing.
        if (nPercent != nCurrentPercent) {
            // Last drawn at 10, a report at 12 updates just the text while one at 13 moves the
            // bar; title and percent text refresh on every percent change.
            if (nPercent - nCurrentNotifyProcessPercent >= 3) {
                updateNotification.contentView.setProgressBar(
                        MiscUtil.getIdResIDByName(context, "rc_progress_bar"), 100, nPercent, false);
                nCurrentNotifyProcessPercent = nPercent;
            }
            updateNotification.contentView.setTextViewText(MiscUtil.getIdResIDByName(context, "rc_title"),
                    getShowText());
            updateNotification.contentView.setTextViewText(
                    MiscUtil.getIdResIDByName(context, "rc_progress_text"), new StringBuilder(
                            String.valueOf(nPercent)).append("%").toString());
            updateNotificationManager.notify(nCookie, updateNotification);

            nCurrentPercent = nPercent;

            // Found by app id here, unlike the URL lookup in OnBeginTask; only the in-memory size
            // is updated each percent.
            DownloadInfo data = DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
            if (data != null) {
                data.nFileDownloadedSize = nFinishedSize;
            }

            // 大于10K才写一次数据库
            if (nFinishedSize - nCurrentFinishedSize > 1024 * 10) {
                // The database is written only once more than 10,240 bytes arrived since the last
                // write: after a write at 12,000, a report at 20,000 is skipped and one at 23,000
                // is written.
                DataCenter.getInstance().getDB().updateDownloadInfo(strAppId, nFinishedSize);
                nCurrentFinishedSize = nFinishedSize;
            }
        }
    }

    @Override
    public void OnFinishedTask(String strSavePath) {
        // The base class runs first, so the notification changes below override whatever it
        // posted.
        super.OnFinishedTask(strSavePath);

        // 修改通知，当用户点击通知时状态栏可安装APK
        File file = new File(strSavePath);
        Uri uri = Uri.fromFile(file);
        Intent updateIntent = new Intent(Intent.ACTION_VIEW);
        updateIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        // ACTION_VIEW with the package-archive MIME type makes a tap hand the saved file to the
        // system installer.
        PendingIntent updatePendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);

        // The title falls back to the file name; if both are blank the notification is re-posted
        // with its progress content unchanged.
        if (strTitle != null && !strTitle.equalsIgnoreCase("")) {
            updateNotification.setLatestEventInfo(context, strTitle,
                    "下载完成，点击安装", updatePendingIntent);
        } else if (strDownloadFileName != null && !strDownloadFileName.equalsIgnoreCase("")) {
            updateNotification.setLatestEventInfo(context, strDownloadFileName,
                    "下载完成，点击安装", updatePendingIntent);
        }

        updateNotificationManager.notify(nCookie, updateNotification);

        // Marks the record finished, status 2, with its final path, and stores it through
        // addDownloadInfo.
        DownloadInfo data = DataCenter.getInstance().listDownload.getDownloadInfo(strAppId);
        if (data != null) {
            data.nStatus = 2;
            data.strLocalPath = strSavePath;

            DataCenter.getInstance().getDB().addDownloadInfo(data);
        }

        // The key is the current hour as "yyyy-MM-dd-HH|", then "download_app_success-" or
        // "update_app_success-", then the app id, so each app has one flag per hour: 1 here, while
        // OnFailed writes 0 under the same key, so the last result within that hour wins.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH");
        StringBuilder strTimeBuilder = new StringBuilder(format.format(new Date())).append('|');
        String strKey = strTimeBuilder.toString();
        SharedPreferences preferences = context.getSharedPreferences(
                "recommend_stat_prefs", Context.MODE_PRIVATE);
        if(appInfo != null){
            // 统计下载成功的应用
            if (appInfo.installStatus == 1) {
                StatAgent.onEvent(context, "download_success", strAppId);
                // 将下载成功的应用ID和成功次数写入SharePreference
                preferences.edit().putInt(
                        strKey + "download_app_success" + "-" + appInfo.appId, 1).commit();
            } else if (appInfo.installStatus == 0) {
                StatAgent.onEvent(context, "update_success", strAppId);
                // 将更新成功的应用ID和成功次数写入SharePreference
                preferences.edit().putInt(
                        strKey + "update_app_success" + "-" + appInfo.appId, 1).commit();
            }
        }
    }

    @Override
    public void OnFailed(int nErrorCode) {
        super.OnFailed(nErrorCode);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH");
        StringBuilder strTimeBuilder = new StringBuilder(format.format(new Date())).append('|');
        String strKey = strTimeBuilder.toString();
        // recordState and the failure flag are only reached with a known AppInfo and an
        // installStatus of 0 or 1.
        if(appInfo != null){
            if (appInfo.installStatus == 1) {
                StatAgent.onEvent(context, "download_fail", strAppId);
                // 统计失败原因
                recordState(true, nErrorCode);
                // 将失败的下载记录写入SharePreference
                SharedPreferences preferences = context.getSharedPreferences(
                        "recommend_stat_prefs", Context.MODE_PRIVATE);
                preferences.edit().putInt(
                        strKey + "download_app_success" + "-" + appInfo.appId, 0).commit();
            } else if (appInfo.installStatus == 0) {
                StatAgent.onEvent(context, "update_fail", strAppId);
                // 统计失败原因
                recordState(false, nErrorCode);
                SharedPreferences preferences = context.getSharedPreferences(
                        "recommend_stat_prefs", Context.MODE_PRIVATE);
                preferences.edit().putInt(
                        strKey + "update_app_success" + "-" + appInfo.appId, 0).commit();
            }
        }
    }

    private void recordState(boolean bDownlaod, int nErrorCode) {
        if (bDownlaod) {
            // Codes 103 and 105 share the no-network event and 109 and 104 the no-space event; any
            // code not listed logs no reason. Both branches map the same codes, bDownlaod only
            // choosing the download_ or update_ event names.
            if (nErrorCode == 103 || nErrorCode == 105) {
                StatAgent.onEvent(context, "download_failed_no_network");
            } else if (nErrorCode == 109 || nErrorCode == 104) {
                StatAgent.onEvent(context, "download_failed_no_space");
            } else if (nErrorCode == 2) {
                StatAgent.onEvent(context, "download_failed_cancel");
            } else if(nErrorCode == 107){
                StatAgent.onEvent(context, "download_no_file");
            } else if(nErrorCode == 202){
                StatAgent.onEvent(context, "download_server_error");
            }
        } else {
            if (nErrorCode == 103 || nErrorCode == 105) {
                StatAgent.onEvent(context, "update_failed_no_network");
            } else if (nErrorCode == 109 || nErrorCode == 104) {
                StatAgent.onEvent(context, "update_failed_no_space");
            } else if (nErrorCode == 2) {
                StatAgent.onEvent(context, "update_failed_cancel");
            } else if(nErrorCode == 107){
                StatAgent.onEvent(context, "update_no_file");
            } else if(nErrorCode == 202){
                StatAgent.onEvent(context, "update_server_error");
            }
        }
    }

    @Override
    public void OnAlreadyDownload(String strSavePath) {
        // The base class handles the existing file first; the caller then receives errcode 110
        // tagged with this task type.
        super.OnAlreadyDownload(strSavePath);

        if (objCallBack != null) {
            Map<String, Object> out = new HashMap<String, Object>();

            out.put("tasktype", nTaskType);
            out.put("errcode", 110);

            objCallBack.doCallBack(out);
        }
    }

    @Override
    protected Map<String, Object> process(Map<String, Object> in) {
        Map<String, Object> out = new HashMap<String, Object>();
        out.put("tasktype", nTaskType);
        out.put("appkey", strAppId);

        // A missing errcode becomes ERROR_UNKNOWN; success and already-exists pass through only
        // with a save path, otherwise they become ERROR_INVALID_SAVE_PATH; any other code passes
        // through unchanged. "appkey" is set on every output so the callback can tell which app
        // the result belongs to.
        Integer nErrCode = (Integer) in.get("errcode");
        if (nErrCode == null) {
            setErr(HttpUtil.ERROR_UNKNOWN, out);
        } else {
            if (nErrCode == HttpUtil.ERROR_SUCCESS || nErrCode == HttpUtil.ERROR_ALREADY_EXIST) {
                String strSavePath = (String) in.get("path");
                if (strSavePath == null) {
                    setErr(HttpUtil.ERROR_INVALID_SAVE_PATH, out);
                } else {
                    setErr(nErrCode, out);
                    out.put("path", strSavePath);
                }
            } else {
                setErr(nErrCode, out);
            }
        }

        return out;
    }
}
