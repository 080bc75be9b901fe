/*
 * Queues BaseAsyncTask requests and starts them in batches, tracking each one by an integer
 * cookie. PushTask and ContinueTask set the cookie, record the task id and enqueue the request.
 * ExecuteTaskReq pops up to three requests and executes them. RemoveTask, called on finish or
 * cancel, frees the id so the request can be queued again.
 */
package com.quararex.lib.http;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quararex.lib.task.BaseAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TaskManager {
	
	private static TaskManager manager = new TaskManager();
	
	private Integer nCookie = 0;
	private LinkedList<TaskData> reqList = null;
	private Map<Integer, BaseAsyncTask> mapTask = null; 
	/**
	 * Ids of queued and running tasks; a non-repeatable push whose id is already here is rejected.
	 */
	private List<Long> listId = null;
	/**
	 * Maps each cookie to its id, so RemoveTask can find which listId entry to drop.
	 */
	private Map<Integer, Long> mapId = new HashMap<Integer, Long>();
	
	private TaskManager() {
		reqList = new LinkedList<TaskData>();
		mapTask = new HashMap<Integer, BaseAsyncTask>();	
		listId = new ArrayList<Long>();
	}
	
	public static TaskManager getInstance() {
		return manager;
	}
	
	public void RemoveTask(int nCookie) {
		BaseAsyncTask task = mapTask.get(nCookie);
		
		if (null != task) {

			if (null != task) {
				Long nId = mapId.remove(nCookie);
				if (null != nId) {
					// nId is a Long, so this calls remove(Object), which drops the first equal
					// value rather than the entry at an index.
					listId.remove(nId);
				}
			}
			mapTask.remove(nCookie);
		}
	}
	
	public AsyncTask<Object, Object, Object> getTask(int nCookie) {
		return mapTask.get(nCookie);
	}
	
	public Integer AddCookie() {
		// Pre-increment, so the first cookie is 1 and 0 stays free as the rejected result of
		// PushTask and ContinueTask.
		return ++getInstance().nCookie;
	}
	
	public Integer GetCookie() {
		return getInstance().nCookie;
	}
	
	public Integer PushTask(TaskData reqObj) {
		long nId = Math.abs(reqObj.task.getId());
		if (!reqObj.bAllowRepeated) {
			for (int i = 0; i < listId.size(); i++) {
				if (nId == listId.get(i)) {
					return 0;
				}
			}		
		}

		listId.add(nId);
		int nCookie = AddCookie();
		reqObj.nCookie = nCookie;
		mapId.put(nCookie, nId);
		reqList.offer(reqObj);
		return reqObj.nCookie;
	}
	
	public Integer ContinueTask(int nCookie, TaskData reqObj) {
		long nId = reqObj.task.getId();
		if (!reqObj.bAllowRepeated) {
			for (int i = 0; i < listId.size(); i++) {
				if (nId == listId.get(i)) {
					return 0;
				}
			}		
		}
		
		listId.add(nId);
		// Reuses the caller's cookie instead of drawing a new one, so the counter does not
		// advance.
		reqObj.nCookie = nCookie;
		mapId.put(nCookie, nId);
		reqList.offer(reqObj);
		
		return nCookie;
	}
	
	public TaskData PopTask() {
		TaskData data = reqList.poll();
		if (data == null) {
			return null;
		}
		return data;
	}
	
	
	private void ExecuteTask(TaskData taskData) {
		if (taskData != null) {
			taskData.task.setCookie(taskData.nCookie);
			taskData.task.execute(taskData.params, taskData.nCookie);
			mapTask.put(taskData.nCookie, taskData.task);
			taskData.task = null;
		}
	}
	
	public void ExecuteTaskReq() {
		int nSendNum = 0;
		TaskData taskObj;
		// At most three tasks start per call; with the 20 ms loop that is up to three every tick.
		for (; nSendNum < 3; ++nSendNum) {
			taskObj = PopTask();
			if (taskObj == null) {
				break;
			}
			ExecuteTask(taskObj);
		}

	}
	
	public static void addTask(BaseAsyncTask task, Bundle params, boolean bAllowRepeated) {
		TaskData data = new TaskData(task, params);
		data.bAllowRepeated = bAllowRepeated;
		TaskManager.getInstance().PushTask(data);
	}
	
	public static void continueTask(int nCookie, BaseAsyncTask task, Bundle params, boolean bAllowRepeated) {
		TaskData data = new TaskData(task, params);
		data.bAllowRepeated = bAllowRepeated;
		TaskManager.getInstance().ContinueTask(nCookie, data);
	}
}
