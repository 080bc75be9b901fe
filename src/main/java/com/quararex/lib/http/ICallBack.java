package com.quararex.lib.http;

import java.util.Map;

/**
 * Receives a task's result map (keys "tasktype", "errcode", "errmsg" and task-specific ones) on
 * the UI thread, from BaseAsyncTask.onPostExecute.
 */
public interface ICallBack {
	public void doCallBack(Map<String, Object> mapData);
}
