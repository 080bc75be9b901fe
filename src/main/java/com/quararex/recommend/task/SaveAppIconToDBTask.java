/*
 * Writes one app's icon Bitmap into the database image table, keyed by the resource host prefix
 * plus iconUrl, which is the key GetAppListTask reads. setAppInfo must be called before the task
 * runs; otherwise doTask does nothing.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;

import java.util.Map;

/**
 * @description 保存应用图标image
 */
public class SaveAppIconToDBTask extends BaseAsyncTask {
	private AppInfo appInfo;

	public SaveAppIconToDBTask(Context context, ICallBack cbObj) {
		super(context, cbObj);
		nTaskType = 112;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	@Override
	public long getId() {
		// The id ties the task to one app: appId "42" hashes the string "SaveAppIconToDBTask42".
		// Without an AppInfo the id is 0.
		return appInfo != null ? ("SaveAppIconToDBTask" + appInfo.appId).hashCode()
				: 0;
	}

	@Override
	protected Map<String, Object> doTask(Object[] objParam,
			Map<String, Object> mapData) {

		if (appInfo != null) {
			DataCenter.getInstance().getDB()
					.updateImageInfo("http://res.m.appstore.example" + appInfo.iconUrl, appInfo.iconBitmap);
		}
		return mapData;
	}
}
