/*
 * Downloads a URL to a file. doInBackground replaces the inherited flow: it checks the params,
 * derives the file name, sends the bundle entries as request params and calls doGetFile. process
 * keeps the saved path only for codes 1 and 110.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadAsyncTask extends HttpGetTask {
	protected String strDownloadFileName = "";
	protected String strSavePath = "";
	protected Boolean bContinue = true;
	
	public DownloadAsyncTask(Context context, ICallBack callback) {
		super(context, callback);
		nTaskType = 1;	
	}
	
	public void setSavePath(String strPath) {
		strSavePath = strPath;
	}
	
	public void setContinue(boolean bContinue) {
		this.bContinue = bContinue;
	}
	
	@Override
	protected Map<String, Object> doInBackground(Object... params) {
		Map<String, Object> map = new HashMap<String, Object>();

		// Same checks as checkParams: there must be exactly two params, the first a Bundle or
		// null; otherwise the code is 102.
		if (params.length != 2) {
			map.put("errcode", 102);
			return process(map);
		}
		//检查参数字符串是否符合要求
		if (params[0] != null && !Bundle.class.isInstance(params[0])) {
			map.put("errcode", 102);
			return process(map);
		}
		
		if (params[1] != null && Integer.class.isInstance(params[1])) {
			nCookie = (Integer)params[1];
		}
		
		int nIndex = strUrl.lastIndexOf('/');
		if (nIndex != -1) {
			strDownloadFileName = strUrl.substring(nIndex + 1);
		}
		else {
			nIndex = strUrl.lastIndexOf('\\');
			if (nIndex != -1) {
				strDownloadFileName = strUrl.substring(nIndex + 1);
			}
		}
		
		// A fresh HttpUtil, with this task as listener, replaces the one made in the constructor.
		httpRequest = new HttpUtil();
		httpRequest.setListener(this);
		
		mParams = (Bundle)params[0];
		if (mParams == null) {
			mParams = new Bundle();
		}
		
		//组装Http请求参数
		Iterator<String> iterator = mParams.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			httpRequest.addParams(key, mParams.getString(key));
		}
		
		map = httpRequest.doGetFile(context, strUrl, strSavePath, strDownloadFileName, bContinue);
		return process(map);
	}
	
	protected Map<String, Object> process(Map<String, Object> map) {
	
		Map<String, Object> mapData = new HashMap<String, Object>();
		
		mapData.put("tasktype", nTaskType);
		Integer nError = (Integer)map.get("errcode");
		
		if (nError == null) {
			setErr(200, mapData);
		}
		else if (nError == 1 ||
			nError == 110) {
			//文件下载完毕
			String strSavePath = (String)map.get("path");
			// A success code without a saved path becomes 201, so the caller never gets success
			// without a path.
			if (strSavePath == null) {
				setErr(201, mapData);
			}
			else {
				setErr(nError, mapData);
				mapData.put("path", strSavePath);
			}
		}
		else {
			setErr(nError, mapData);
		}
		
		return mapData;
	}
}
