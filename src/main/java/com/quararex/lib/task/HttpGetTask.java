/*
 * Sends the request as a GET to strUrl and, on code 1, hands the response content to
 * parseResponse, which subclasses override to build the result.
 */
package com.quararex.lib.task;

import android.content.Context;

import com.quararex.lib.http.ICallBack;

import java.util.Map;

public class HttpGetTask extends HttpAnsycTask {

	public HttpGetTask(Context context, ICallBack callback) {
		super(context, callback);
	}
	
	@Override   
	protected Map<String, Object> doHttpRequest() {
		return httpRequest.doGetRequest(strUrl);
    }
	
	protected Map<String, Object> parseResponse(String strResponse) {	
		//解析返回的内容, 由子类实现
		return null;
	}
	
	@Override
	protected Map<String, Object> process(Map<String, Object> map) {
		Map<String, Object> mapData = checkResponse(map);
		Integer nError = (Integer)map.get("errcode");
		// Other codes return the error map from checkResponse without parsing.
		if (nError != 1) {
			return mapData;
		}
		String strResponse = (String)map.get("content");
		return parseResponse(strResponse);
	}
}
