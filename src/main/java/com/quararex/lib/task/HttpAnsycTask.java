/*
 * Base for HTTP tasks. The task id is the URL hash. doTask validates the params, copies the bundle
 * into the HttpUtil request and calls the doHttpRequest hook that subclasses fill in. Progress
 * from the ITaskListener callbacks is republished as AsyncTask progress.
 */
package com.quararex.lib.task;

import android.content.Context;
import android.os.Bundle;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.ITaskListener;

import java.util.Iterator;
import java.util.Map;

public class HttpAnsycTask extends BaseAsyncTask implements ITaskListener {

	public HttpAnsycTask(Context context, ICallBack callback) {
		super(context, callback);
		httpRequest = new HttpUtil();
		httpRequest.setListener(this);
		nId = strUrl.hashCode();
	}
	
	protected String strUrl = "";
	protected HttpUtil httpRequest = null;
	
	public void cancelTask() {
		super.cancelTask();
		httpRequest.setExit();
	}
	
	@Override
	public long getId() {
		// Tasks with the same URL share an id, so a non-repeatable task is rejected while another
		// for that URL is queued or running; setUrl must come before addTask, which reads the id.
		nId = Math.abs(strUrl.hashCode());
		return nId;
	}
	
	public String getUrl() {
		return strUrl;
	}
	
	public void setUrl(String strUrl) {
		this.strUrl = strUrl;
	}
	
	protected boolean checkParams(Object[] params) {
		
		if (params.length != 2) {
			return false;
		}
		
		if (params[0] != null && !Bundle.class.isInstance(params[0])) {
			return false;
		}
		
		return true;
	}
	
	protected Map<String, Object> doHttpRequest() {
		return null;
	}
	
	@Override
	protected Map<String, Object> doTask(Object[] params, Map<String, Object> map) {
		if (!checkParams(params)) {
			map.put("errcode", 102);
			return map;
		}
		
		mParams = (Bundle)params[0];
		if (mParams == null) {
			mParams = new Bundle();
		}
		
		//组装Http请求参数
		Iterator<String> iterator = mParams.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// Values are read with getString, so only string entries carry their value.
			httpRequest.addParams(key, mParams.getString(key));
		}
		
		map = doHttpRequest();
		
		return map;
	}
		
	///ITaskListener接口方法实现
    public void OnGetSize(long nTotalSize) {
    	
    }
    
    public void OnBeginTask(String strUrl, long nFinishedSize, String strSavePath) {
    	
    }
    
    public void OnNotifyProcess(long nFinishedSize) {
    	// Sends the finished size as a Long to onProgressUpdate on the UI thread.
    	publishProgress(nFinishedSize);
    }
    
    public void OnFinishedTask(String strDownloadPath) {
    	
    }
    
    public void OnAlreadyDownload(String strDownloadPath) {
    	
    }
    
    public void OnFailed(int nErrorCode) {
    	
    }
}
