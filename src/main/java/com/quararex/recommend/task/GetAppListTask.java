/*
 * Posts to a list endpoint and parses the "topData" and "others" arrays, in that order, into one
 * AppInfoList. Each parsed AppInfo gets its install status from PackageManager and an icon Bitmap
 * read from the database image table. saveAppList then queues database saves for apps not yet
 * stored and deletes stored apps that the server no longer lists. It finally replaces DataCenter's
 * listAppInfo, after which the cache time is recorded. A malformed body or array aborts with
 * ERROR_SERVER_PACKET before anything is saved.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.task.HttpPostTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.util.PrefUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 获取应用列表
 */
public class GetAppListTask extends HttpPostTask {

	public GetAppListTask(Context context, ICallBack cbObj) {
		super(context, cbObj);

		nTaskType = 102;
		strUrl = "http://r.appstore.example/api/toplistupdatelist";
	}

	@Override
	protected Map<String, Object> parseResponse(String strResponse) {
		Map<String, Object> mapData = new HashMap<String, Object>();
		mapData.put("tasktype", nTaskType);
		mapData.put("errcode", 1);

		JSONObject jsonResp;
		try {
			// An unparsable body returns the map with a server-packet error before any AppInfo is
			// built.
			jsonResp = new JSONObject(strResponse);
		} catch (Exception ex) {
			setErr(HttpUtil.ERROR_SERVER_PACKET, mapData);
			return mapData;
		}
		AppInfoList appList = new AppInfoList();
		PackageManager pm = context.getPackageManager();

		JSONArray topDataJA = null;
		try {
			// getJSONArray throws when the key is absent or is not an array, so a reply without
			// "topData" fails the whole task.
			topDataJA = jsonResp.getJSONArray("topData");

			if (topDataJA != null) {
				int count = topDataJA.length();
				for (int i = 0; i < count; i++) {
					JSONObject jo = topDataJA.getJSONObject(i);
					AppInfo appInfo = parseJsonForAppInfo(jo);
					// An entry that fails to parse is skipped on its own; the rest of the list is
					// still kept.
					if (appInfo != null) {
						appInfo.setInstallStatus(context, pm);
						appList.addAppInfo(appInfo);
					}
				}
			}

		} catch (JSONException e) {
			Log.d("Rmd1.0.3", e.getMessage());
			setErr(HttpUtil.ERROR_SERVER_PACKET, mapData);
			return mapData;
		}

		JSONArray otherJA = null;
		try {
			// The same rules as for "topData" apply; these entries are appended after the top
			// entries.
			otherJA = jsonResp.getJSONArray("others");
			if (otherJA != null) {
				int count = otherJA.length();
				for (int i = 0; i < count; i++) {
					JSONObject jo = otherJA.getJSONObject(i);
					AppInfo appInfo = parseJsonForAppInfo(jo);
					if (appInfo != null) {
						appInfo.setInstallStatus(context, pm);
						appList.addAppInfo(appInfo);
					}
				}
			}
		} catch (JSONException e) {
			Log.d("Rmd1.0.3", e.getMessage());
			setErr(HttpUtil.ERROR_SERVER_PACKET, mapData);
			return mapData;
		}

		// 保存应用列表
		saveAppList(appList);

		// The cache time is written only on the success path, after the list has been merged.
		PrefUtil.setAppListCacheTime(context);

		setErr(HttpUtil.ERROR_SUCCESS, mapData);
		return mapData;
	}

	/**
	 * Accepts a null json and returns null for it. It also fills iconBitmap from the database
	 * image cache, using the same key that SaveAppIconToDBTask writes. Any required field that is
	 * missing makes the result null, while a missing version code becomes 0.
	 */
	public AppInfo parseJsonForAppInfo(JSONObject json) {
		AppInfo appInfo = null;
		if (json != null) {
			try {
				appInfo = new AppInfo();

				appInfo.pkgName = json.getString("appPkgName");
				appInfo.appId = json.getString("appid");

				appInfo.name = json.getString("appName");
				appInfo.desc = json.getString("appDesc");
				appInfo.author = json.getString("appauthor");

				appInfo.iconUrl = json.getString("appIconPath");
				// The key is the resource host prefix joined with the relative iconUrl;
				// SaveAppIconToDBTask must build exactly the same string.
				appInfo.iconBitmap = DataCenter.getInstance().getDB()
						.getImageInfo("http://res.m.appstore.example" + appInfo.iconUrl);

				appInfo.screenShotUrl = json.getString("appPicturePath");
				appInfo.downloadNum = json.getInt("appDownNum");
				appInfo.pkgSize = json.getString("appSize");

				try {
					appInfo.pkgVersionCode = json.getInt("appPkgVersionCode");
				} catch (Exception e) {
					appInfo.pkgVersionCode = 0;
				}

				appInfo.pkgVersionName = json.getString("appPkgVersionName");
				appInfo.downloadUrl = json.getString("appDownPath");
				appInfo.language = json.getString("appLanguage");
				appInfo.createTime = json.getString("appCreateTime");
				appInfo.sortNo = json.getInt("appSortNO");

			} catch (JSONException e) {
				Log.d("Rmd1.0.3", e.getMessage());
				// Drops the partly filled object so that the caller skips this entry.
				appInfo = null;
			}
		}
		return appInfo;
	}

	/**
	 * 保存应用列表到数据库，并更新到listAppInfo
	 * 
	 * @param appInfoList
	 */
	@SuppressWarnings("unchecked")
	private void saveAppList(AppInfoList appInfoList) {
		// An empty list leaves both the database and the in-memory list untouched, so an empty
		// reply does not wipe the stored apps.
		if (appInfoList == null || appInfoList.getSize() == 0) {
			return;
		}
		// 获取数据库中已存应用列表
		ArrayList<String> oldAppList = DataCenter.getInstance().getDB()
				.getAppInfoIdList();
		PackageManager pm = context.getPackageManager();

		// With an empty database, every app is saved and none is flagged new, since there is
		// nothing to compare against.
		if (oldAppList.size() == 0) {
			// 数据库中暂时没有应用列表
			for (int i = 0; i < appInfoList.getSize(); i++) {
				AppInfo appInfo = appInfoList.getAt(i);
				if (appInfo != null) {
					appInfo.isNew = false;
					appInfo.setInstallStatus(context, pm);

					SaveAppInfoToDBTask task = new SaveAppInfoToDBTask(context,
							null);
					task.setAppInfo(appInfo);
					// Each save is handed to TaskManager as its own SaveAppInfoToDBTask with no
					// callback.
					TaskManager.addTask(task, null, false);
				}
			}
		} else {
			for (int i = 0; i < appInfoList.getSize(); i++) {
				AppInfo appInfo = appInfoList.getAt(i);
				if (appInfo != null) {
					// Only ids not already in the database are written; existing records are not
					// rewritten with the newer server data.
					if (oldAppList.contains(appInfo.appId)) {
						// 数据库中原有该应用
						appInfo.isNew = false;
					} else {
						// 数据库中原无该应用记录，则是新增应用
						appInfo.isNew = true;
						SaveAppInfoToDBTask task = new SaveAppInfoToDBTask(
								context, null);
						task.setAppInfo(appInfo);
						TaskManager.addTask(task, null, false);
					}
					// 从临时列表中删除该项
					oldAppList.remove(appInfo.appId);
				}
			}
		}

		// Leftover ids are removed both from the new list and from the database.
		for (int i = 0; i < oldAppList.size(); i++) {
			// 此列表项已被服务器端禁用，从应用列表及数据库中删除
			appInfoList.deleteAppInfoById(oldAppList.get(i));
			DataCenter.getInstance().getDB()
					.deleteAppInfoById(oldAppList.get(i));
		}

		// 更新到内存中
		DataCenter.getInstance().listAppInfo = appInfoList;
	}
}
