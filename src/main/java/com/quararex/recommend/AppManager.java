package com.quararex.recommend;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskData;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.task.HttpPostTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.phoneinfo.DeviceInfo;
import com.quararex.recommend.model.phoneinfo.NetInfo;
import com.quararex.recommend.task.GetAppListTask;
import com.quararex.recommend.task.GetAppNameListTask;
import com.quararex.recommend.task.GetNotifyInfoTask;
import com.quararex.recommend.util.LogUtil;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import org.json.JSONObject;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Coordinator of the recommendation module. It holds the context given at init, queues the
 * app-store requests on TaskManager with the parameters MiscUtil builds, and answers install
 * status questions.
 */
public class AppManager {

	private static final String TAG = LogUtil.makeLogTag(AppManager.class);

	public static final String URL_UPLOAD_ACTION_LOG = "http://r.appstore.example/api/uploadactionlog";
	public static final String URL_UPLOAD_APP_INFO = "http://r.appstore.example/api/uploadappinfo";

	private static AppManager appManager = new AppManager();

	/**
	 * Weak, so a stored activity can still be collected; get() is then null.
	 */
	public Reference<Context> contextReference = new WeakReference<Context>(null);

	private AppManager() {
	}

	public static AppManager getInstance() {
		return appManager;
	}

	/**
	 * Also keeps the app id RecommendAPI.init has just set, so getAppId finds it in a later run.
	 */
	public void setContext(Context context) {
		contextReference = new WeakReference<Context>(context);
		String strAppId = DataCenter.getInstance().strAppId;
		if (context != null && strAppId != null && !strAppId.trim().equals("")) {
			context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE).edit()
					.putString("appid", strAppId).commit();
		}
	}

	public Context getContext() {
		return contextReference.get();
	}

	/**
	 * The app id last given to RecommendAPI.init, or "" if none is stored or context is null.
	 */
	public static String getAppId(Context context) {
		if (context == null) {
			return "";
		}
		return context.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE).getString("appid", "");
	}

	/**
	 * 0 when an older version is installed, 1 when the package is not installed, 2 when it is
	 * installed at nVersionCode or later. pm may be null.
	 */
	public static int getAppInstallStatus(Context context, PackageManager pm, String strPkgName, int nVersionCode) {
		if (strPkgName == null) {
			return AppInfo.INSTALL_STATUS_UNINSTALL;
		}
		if (pm == null) {
			pm = context.getPackageManager();
		}
		try {
			int nInstalledCode = pm.getPackageInfo(strPkgName, 0).versionCode;
			return nInstalledCode < nVersionCode ? AppInfo.INSTALL_STATUS_UNUPDATE : AppInfo.INSTALL_STATUS_INSTALLED;
		} catch (PackageManager.NameNotFoundException e) {
			return AppInfo.INSTALL_STATUS_UNINSTALL;
		}
	}

	/**
	 * Queues GetAppListTask (type 102), which refreshes listAppInfo and the database.
	 */
	public static void updateAppListCache(Context context, ICallBack callback) {
		LogUtil.d(TAG, "updateAppListCache");
		TaskManager.addTask(new GetAppListTask(context, callback), MiscUtil.getAppListParams(context), false);
	}

	/**
	 * Queues GetAppNameListTask (type 101), which stores the package names the store serves.
	 */
	public static void updateAppNameCache(Context context, ICallBack callback) {
		LogUtil.d(TAG, "updateAppNameCache");
		TaskManager.addTask(new GetAppNameListTask(context, callback), MiscUtil.getCommonParams(context), false);
	}

	/**
	 * Queues GetNotifyInfoTask (type 108), which may show a system notification.
	 */
	public static void checkNotify(Context context, ICallBack callback) {
		LogUtil.d(TAG, "checkNotify");
		TaskManager.addTask(new GetNotifyInfoTask(context, callback), MiscUtil.getNotifyParams(context), false);
	}

	/**
	 * Posts the StatAgent counters (keys "yyyy-MM-dd-HH|tag[-label]") as a JSON object in "log",
	 * with "from_pos" and the common parameters. Nothing is sent when there are no counters. Once
	 * the server answers 200, the sent counts are taken off the stored ones.
	 */
	public static void uploadActionLog(Context context, ICallBack callback) {
		SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
		Map<String, Integer> mapLog = new HashMap<String, Integer>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey().indexOf('|') != -1 && entry.getValue() instanceof Integer) {
				mapLog.put(entry.getKey(), (Integer) entry.getValue());
			}
		}
		LogUtil.d(TAG, "uploadActionLog: " + mapLog.size());
		if (mapLog.isEmpty()) {
			return;
		}

		Bundle params = MiscUtil.getCommonParams(context);
		params.putString("from_pos", String.valueOf(prefs.getInt("from_pos", 0)));
		params.putString("log", new JSONObject(mapLog).toString());
		TaskManager.addTask(new UploadActionLogTask(context, callback, mapLog), params, false);
	}

	/**
	 * Posts device and network facts and the installed store packages, at most once per calendar
	 * week. Returns true when the upload was queued or this week's upload is already done, false
	 * when the queue refused it.
	 */
	public static boolean uploadAppInfo(Context context, ICallBack callback) {
		long nLastTime = PrefUtil.getCacheTime(context, "time_uploadappinfo");
		if (nLastTime != 0 && MiscUtil.isSameWeek(nLastTime, System.currentTimeMillis())) {
			LogUtil.d(TAG, "uploadAppInfo: already done this week");
			return true;
		}

		Bundle params = MiscUtil.getCommonParams(context);
		DeviceInfo deviceInfo = DeviceInfo.getInstance();
		params.putString("brand", deviceInfo.getBrand());
		params.putString("model", deviceInfo.getModel());
		params.putString("osver", deviceInfo.getAndroidOSVer());
		params.putString("sdkver", deviceInfo.getSDKVer());
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		params.putString("screen", dm.widthPixels + "x" + dm.heightPixels);
		NetInfo netInfo = NetInfo.getInstance();
		params.putString("nettype", netInfo.getNetworkName());
		params.putString("operator", netInfo.getOperatorName());
		params.putString("paknames", PrefUtil.getRmdAppPkgNames(context));

		TaskData data = new TaskData(new UploadAppInfoTask(context, callback), params);
		int nCookie = TaskManager.getInstance().PushTask(data);
		LogUtil.d(TAG, "uploadAppInfo: cookie " + nCookie);
		return nCookie != 0;
	}

	/**
	 * Type 109. Any 200 answer counts as accepted; its body is not read.
	 */
	private static class UploadActionLogTask extends HttpPostTask {
		private Map<String, Integer> mapLog;

		UploadActionLogTask(Context context, ICallBack callback, Map<String, Integer> mapLog) {
			super(context, callback);
			nTaskType = 109;
			strUrl = URL_UPLOAD_ACTION_LOG;
			this.mapLog = mapLog;
		}

		@Override
		protected Map<String, Object> parseResponse(String strResponse) {
			// Counts added while the request ran stay; a counter down to 0 is removed.
			SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			for (Map.Entry<String, Integer> entry : mapLog.entrySet()) {
				int nLeft = prefs.getInt(entry.getKey(), 0) - entry.getValue();
				if (nLeft > 0) {
					editor.putInt(entry.getKey(), nLeft);
				} else {
					editor.remove(entry.getKey());
				}
			}
			editor.commit();
			PrefUtil.setActionLogCacheTime(context);
			MiscUtil.writeFile(String.valueOf(System.currentTimeMillis()), "tj.rc");
			Map<String, Object> mapData = new HashMap<String, Object>();
			mapData.put("tasktype", nTaskType);
			setErr(HttpUtil.ERROR_SUCCESS, mapData);
			return mapData;
		}
	}

	/**
	 * Type 113. A 200 answer records the upload time that uploadAppInfo checks.
	 */
	private static class UploadAppInfoTask extends HttpPostTask {

		UploadAppInfoTask(Context context, ICallBack callback) {
			super(context, callback);
			nTaskType = 113;
			strUrl = URL_UPLOAD_APP_INFO;
		}

		@Override
		protected Map<String, Object> parseResponse(String strResponse) {
			PrefUtil.writeCacheTime(context, "time_uploadappinfo");
			Map<String, Object> mapData = new HashMap<String, Object>();
			mapData.put("tasktype", nTaskType);
			setErr(HttpUtil.ERROR_SUCCESS, mapData);
			return mapData;
		}
	}
}
