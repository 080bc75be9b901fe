package com.quararex.recommend.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quararex.lib.SNBaseLib;
import com.quararex.lib.util.ApkHelper;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.ui.AppListActivity;
import com.quararex.recommend.util.LogUtil;

/**
 * Public entry points of the recommendation module. init must succeed before the recommendation
 * list can be opened.
 */
public class RecommendAPI {
	
	/**
	 * Needs init(Context) to have run first, because the database helper is only created there.
	 * Null entries are skipped. An entry counts if its install status is 0; otherwise it counts
	 * only if it is flagged isNew.
	 */
	public static int getUpdatenCount(Context context)
	{
		int nCount = 0;
		AppInfoList listAppInfo = DataCenter.getInstance().getDB().getAppInfoList();
		PackageManager pm = context.getPackageManager();
		for (int i = 0; i < listAppInfo.getSize(); i++)
		{
			AppInfo appInfo = listAppInfo.getAt(i);
			if (appInfo != null)
			{
				int status = AppManager.getAppInstallStatus(context, pm, appInfo.pkgName, appInfo.pkgVersionCode);
				
				if (status == 0)
					nCount++;
				else if (appInfo.isNew)
					nCount++;
			}
		}
		
		return nCount;
	}

	/**
	 * 初始化接口
	 * @param context	Context
	 * @param strAppId	string类型，开发者的appId
	 * @param strChannelId	string类型，渠道id
	 * @return true or false
	 */
	public static boolean bInit = false;
	/**
	 * The app id is stored before the channel id is checked. A blank channel id therefore returns
	 * false with the new app id already kept and bInit unchanged. bInit becomes true only after
	 * every step below has run.
	 */
	public static boolean init(Context context, String strAppId, String strChannelId)
	{
		if (context == null)
			return false;
		
		if ((strAppId == null) || (strAppId.trim().equalsIgnoreCase("")))
			return false;
		
		DataCenter.getInstance().strAppId = strAppId;
		
		if ((strChannelId == null) || (strChannelId.trim().equalsIgnoreCase("")))
			return false;
		
		DataCenter.getInstance().strChannelId = strChannelId;
		
		SNBaseLib.getInstance().init();

		// AppManager gets the context before DataCenter.init, and DataCenter.getAppId falls back
		// on that context.
		AppManager.getInstance().setContext(context);
		
		DataCenter.getInstance().init(context);

		bInit = true;
		
		return true;
	}
	
	/**
	 * 设置sdid
	 * @param strSdid	string类型
	 */
	public static void setSdid(String strSdid)
	{
		// Stored as an empty string so the value in DataCenter is never null.
		if (strSdid == null)
			strSdid = "";		
		DataCenter.getInstance().strSdId = strSdid;
	}
	
	/**
	 * 设置phone number
	 * @param strPhoneNum	string类型
	 */
	public static void setPhoneNum(String strPhoneNum)
	{
		// Stored as an empty string so the value in DataCenter is never null.
		if (strPhoneNum == null)
			strPhoneNum = "";		
		DataCenter.getInstance().strPhoneNum = strPhoneNum;
	}
	
	/**
	 * 设置调用者位置，用于统计的目的
	 * @param ctx	Context
	 * @param nFrom	int类型，调用者位置
	 */
	public static void setFromPos(Context ctx, int nFrom)
	{
		// Mode 0 is MODE_PRIVATE. commit writes synchronously before returning.
		SharedPreferences pref = ctx.getSharedPreferences("recommend_stat_prefs", 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("from_pos", nFrom);
		editor.commit();
	}

	/**
	 * 关闭，释放数据库
	 */
	public static void close() {
		
		// Closes the database, but getDB still returns the same helper afterwards.
		DataCenter.getInstance().uninit();			
		
	}
	
	/**
	 * 开始进行推荐
	 * @param context	Context
	 */
	public static void startRecommend(Context context)
	{
		LogUtil.d("Rmd1.0.3", "---startRecommend---");
		// Each call schedules a new set of tasks on the shared timer, including when tasks are
		// already scheduled.
		ServiceManager.startService(context);
	}
	
	/**
	 * 推荐关闭接口
	 * @param context	Context
	 */
	public static void closeRecommend(Context context)
	{
		LogUtil.d("Rmd1.0.3", "----closeRecommend----");
		ServiceManager.stopService(context);
	}
	
	/**
	 * 调用推荐列表页面的方法
	 * @param activity	Activity，父Activity，用于获取相关资源
	 */
	public static boolean openRecommendActivity(Activity activity)
	{
		// Checks run in this order. The first missing activity or permission shows a toast and
		// returns false without opening anything.
		if (!bInit)
		{
			MiscHelper.showToast(activity, "init failed");
			return false;
		}
		
		if (!ApkHelper.existActivity(activity, "com.quararex.recommend.ui.AppListActivity"))
		{
			Log.d("Rmd1.0.3", "com.quararex.recommend.ui.AppListActivity not exist, please add first");
			MiscHelper.showToast(activity, "com.quararex.recommend.ui.AppListActivity not exist, please add first");
			return false;
		}
		
		if (!ApkHelper.existActivity(activity, "com.quararex.recommend.ui.AppDetailActivity"))
		{
			Log.d("Rmd1.0.3", "com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
			MiscHelper.showToast(activity, "com.quararex.recommend.ui.AppDetailActivity not exist, please add first");
			return false;
		}
		
		if (!ApkHelper.existActivity(activity, "com.quararex.recommend.ui.DownloadActivity"))
		{
			Log.d("Rmd1.0.3", "com.quararex.recommend.ui.DownloadActivity not exist, please add first");
			MiscHelper.showToast(activity, "com.quararex.recommend.ui.DownloadActivity not exist, please add first");
			return false;
		}
		
		if (!ApkHelper.existPermission(activity, "android.permission.INTERNET"))
		{
			Log.d("Rmd1.0.3", "android.permission.INTERNET permission not allow, please add first");
			MiscHelper.showToast(activity, "android.permission.INTERNET permission not allow, please add first");
			return false;
		}
		
		if (!ApkHelper.existPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			Log.d("Rmd1.0.3", "android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
			MiscHelper.showToast(activity, "android.permission.WRITE_EXTERNAL_STORAGE permission not allow, please add first");
			return false;
		}
		
		if (!ApkHelper.existPermission(activity, "android.permission.READ_PHONE_STATE"))
		{
			Log.d("Rmd1.0.3", "android.permission.READ_PHONE_STATE permission not allow, please add first");
			MiscHelper.showToast(activity, "android.permission.READ_PHONE_STATE permission not allow, please add first");
			return false;
		}
		
		if (!ApkHelper.existPermission(activity, "android.permission.ACCESS_WIFI_STATE"))
		{
			Log.d("Rmd1.0.3", "android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
			MiscHelper.showToast(activity, "android.permission.ACCESS_WIFI_STATE permission not allow, please add first");
			return false;
		}
		
		if (!ApkHelper.existPermission(activity, "android.permission.ACCESS_NETWORK_STATE"))
		{
			Log.d("Rmd1.0.3", "android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
			MiscHelper.showToast(activity, "android.permission.ACCESS_NETWORK_STATE permission not allow, please add first");
			return false;
		}
		
		Intent i = new Intent(activity, AppListActivity.class);
		activity.startActivity(i);
		
		return true;
	}
}
