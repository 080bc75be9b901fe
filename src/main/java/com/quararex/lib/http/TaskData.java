package com.quararex.lib.http;

import android.os.Bundle;

import com.quararex.lib.task.BaseAsyncTask;

/**
 * One queued request of TaskManager: the task, the parameters it is executed with, the cookie
 * TaskManager assigns, and whether an equal task may be queued while this one is listed.
 */
public class TaskData {
	public BaseAsyncTask task = null;
	public Bundle params = null;
	public int nCookie = 0;
	public boolean bAllowRepeated = false;

	public TaskData(BaseAsyncTask task, Bundle params) {
		this.task = task;
		this.params = params;
	}
}
