/*
 * Base for background tasks. doInBackground reads the cookie, seeds a success code, runs the
 * doTask hook, and process turns the raw map into one with tasktype, errcode and errmsg.
 * onPostExecute hands that map to the callback, then releases the task.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BaseAsyncTask extends AsyncTask<Object, Object, Object> {
	protected Context context;
	protected int nCookie = 0;
	protected Bundle	  mParams	  = null;		
	protected ICallBack objCallBack = null;
	protected int nTaskType = -1;
	protected long nId;
	
	public BaseAsyncTask(Context context, ICallBack callback) {
		this.context = context;
		objCallBack = callback;
	}
	
	public void cancelTask() {
		this.cancel(true);
		// cancel(true) keeps AsyncTask from calling onPostExecute, so this RemoveTask is what
		// frees the cookie and id of a cancelled task.
		TaskManager.getInstance().RemoveTask(nCookie);
	}
	
	/** TaskManager gives the cookie before the task runs, so cancelTask frees a task still pending. */
	public void setCookie(int nCookie) {
		this.nCookie = nCookie;
	}
	
	/**
	 * Draws a new random value on each call, so base tasks almost never match a listed id in
	 * TaskManager's duplicate check.
	 */
	public long getId() {
		Random r = new Random();
		nId = Math.abs(r.nextLong());
		return nId;
	}
	
	/* doInBackground 提供一个doTask方法给子类进行处理,
	 * 子类如果需要对返回前台的数据进行特殊处理需要重写 process 方法. */
	@Override
	protected Map<String, Object> doInBackground(Object... params) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The second argument is the cookie that ExecuteTask passes to execute.
		if (params.length > 1 && params[1] instanceof Integer)
			nCookie = (Integer)params[1];
		// Seeded first so that a doTask returning the map untouched reports success.
		setErr(HttpUtil.ERROR_SUCCESS, map);				
		map = doTask(params, map); 
		return process(map);
	}
	
	protected Map<String, Object> doTask(Object[] params, Map<String, Object> map) {
		return map;
	}
	
	protected String getCustomErrMsg(int nError) {
		return null;
	}
	
	protected Map<String, Object> checkResponse(Map<String, Object> map) {
		//检查下载下来的response是否有效
		Map<String, Object> mapData = new HashMap<String, Object>();
		setErr(HttpUtil.ERROR_SUCCESS, mapData);
		
		mapData.put("tasktype", nTaskType);
		
		// A missing errcode is reported as ERROR_UNKNOWN.
		Integer nError = (Integer)map.get("errcode");
		
		if (nError == null) {
			nError = HttpUtil.ERROR_UNKNOWN;
		}
		
		if (nError != HttpUtil.ERROR_SUCCESS) {
			setErr(nError, mapData);
		}

		return mapData;
	}
	
	protected Map<String, Object> process(Map<String, Object> map) {
		return checkResponse(map);
	}

	protected void setErr(int nError, Map<String, Object> mapData) {
		mapData.put("errcode", nError);
		String errmsg = HttpUtil.getErrorDesc(nError);
		// Codes that HttpUtil has no text for fall back to the getCustomErrMsg hook, which returns
		// null here.
		if (errmsg == null || errmsg.equals("")) {
			errmsg = getCustomErrMsg(nError);
		}
		mapData.put("errmsg", errmsg);
	}
	
	@Override  
    protected void onPostExecute(Object result) { 
		//回调数据给调用者前台UI, 并从任务链表中移除当前已执行完毕的任务
		if (objCallBack != null) objCallBack.doCallBack((Map<String, Object>)result);
		TaskManager.getInstance().RemoveTask(nCookie);
    }
}
