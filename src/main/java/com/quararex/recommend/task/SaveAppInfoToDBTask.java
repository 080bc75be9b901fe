/*
 * Adds one AppInfo record to the database. GetAppListTask.saveAppList queues it for apps that are
 * not yet stored. Without setAppInfo it does nothing.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;

import java.util.Map;

public class SaveAppInfoToDBTask extends BaseAsyncTask {
	private AppInfo appInfo = null;

	public SaveAppInfoToDBTask(Context context, ICallBack cbObj) {
		super(context, cbObj);
		nTaskType = 111;

	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	@Override
	public long getId() {
		// The class-name prefix makes the hashed string differ from SaveAppIconToDBTask's string
		// for the same appId. Without an AppInfo the id is 0.
		return appInfo != null ? ("SaveAppInfoToDBTask" + appInfo.appId).hashCode()
				: 0;
	}

	@Override
	protected Map<String, Object> doTask(Object[] objParam,
			Map<String, Object> mapData) {

		if (appInfo != null) {
			DataCenter.getInstance().getDB().addAppInfo(appInfo);
		}
		return mapData;
	}

}
