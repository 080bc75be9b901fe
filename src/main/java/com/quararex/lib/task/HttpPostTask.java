/*
 * Sends the request as a POST, in either the normal form or the single-params form chosen by
 * bSingleParamPost, and on code 1 parses the content with the parseResponse hook.
 */
package com.quararex.lib.task;

import android.content.Context;

import com.quararex.lib.http.ICallBack;

import java.util.HashMap;
import java.util.Map;

public class HttpPostTask extends HttpAnsycTask {

	protected boolean bSingleParamPost = false;

	public HttpPostTask(Context context, ICallBack callback) {
		super(context, callback);
	}
	
	@Override
	protected Map<String, Object> doHttpRequest() {
		Map<String,Object> tmp = new HashMap<String, Object>();
		
		if (!bSingleParamPost) {
			tmp = httpRequest.doPostRequest(strUrl);
		}
		else {
			tmp = httpRequest.doPostRequestWithSingleParams(strUrl);
		}
		
		return tmp;
    }
	
	protected Map<String, Object> parseResponse(String strResponse) {	
		//解析返回的内容, 由子类实现
		return null;
	}
	
	@Override
	protected Map<String, Object> process(Map<String, Object> map) {
		Map<String, Object> mapData = checkResponse(map);

		Integer nError = (Integer)map.get("errcode");
		if (nError != 1) {
			return mapData;
		}
		
		// Only code 1 reaches here; the default parseResponse returns null, so a subclass
		// overrides it to pass data to the callback.
		String strResponse = (String)map.get("content");
		return parseResponse(strResponse);
	}
}
