/*
 * Loads the stored app list from the database and replaces DataCenter's in-memory listAppInfo with
 * it. The result map passes through unchanged.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.BaseAsyncTask;
import com.quararex.recommend.db.DataCenter;

import java.util.Map;

public class LoadAppListTask extends BaseAsyncTask {
	public LoadAppListTask(Context context, ICallBack cbObj) {
		super(context, cbObj);
		nTaskType = 106;
	}

	@Override
	public long getId() {
		// The id comes from the class name, so every instance shares it. Math.abs keeps it
		// non-negative unless the hash equals Integer.MIN_VALUE.
		return Math.abs(LoadAppListTask.class.getName().hashCode());
	}

	@Override
	protected Map<String, Object> doTask(Object[] objParam,
			Map<String, Object> mapData) {
		// 从数据库加载应用列表
		DataCenter.getInstance().listAppInfo = DataCenter.getInstance().getDB()
				.getAppInfoList();

		return mapData;
	}
}
