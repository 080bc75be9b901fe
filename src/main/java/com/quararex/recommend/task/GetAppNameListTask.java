/*
 * Fetches a list of package names and adds each one to DataCenter's listPkgNames. It also persists
 * all of them joined by "|" through PrefUtil, together with a cache time. A malformed body, a
 * missing "data" array, or an entry without appPkgName returns a server-packet error.
 */
package com.quararex.recommend.task;

import android.content.Context;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpGetTask;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAppNameListTask extends HttpGetTask {
	public GetAppNameListTask(Context context, ICallBack cbObj) {
		super(context, cbObj);

		nTaskType = 101;
		strUrl = "http://r.appstore.example/api/packagelist";
	}

	@Override
	protected Map<String, Object> parseResponse(String strResponse) {
		Map<String, Object> mapData = new HashMap<String, Object>();

		mapData.put("tasktype", nTaskType);
		mapData.put("errcode", 1);

		JSONObject object = null;
		try {
			object = new JSONObject(strResponse);
		} catch (Exception e) {
			setErr(HttpUtil.ERROR_SERVER_PACKET, mapData);
			return mapData;
		}

		JSONArray dataJson;
		try {
			dataJson = object.getJSONArray("data");
		} catch (JSONException e1) {
			setErr(HttpUtil.ERROR_SERVER_PACKET, mapData);
			return mapData;
		}

		// 包名以"|"分隔拼接
		StringBuffer sb = new StringBuffer();
		JSONObject jo;
		try {
			// One bad entry aborts the loop; names added to listPkgNames before it stay in memory
			// but are not persisted.
			for (int i = 0; i < dataJson.length(); i++) {
				jo = dataJson.getJSONObject(i);
				if (jo != null) {
					String strPkgName = jo.getString("appPkgName");

					// The separator goes before every name except the first, so "a" and "b" become
					// "a|b".
					if (sb.length() > 0) {
						sb.append("|");
					}
					sb.append(strPkgName);

					DataCenter.getInstance().listPkgNames.add(strPkgName);
				}
			}

		} catch (JSONException e) {
			setErr(HttpUtil.ERROR_SERVER_PACKET, mapData);
			return mapData;
		}

		// An empty array writes neither the names nor the cache time, yet still reports success.
		if (sb.length() > 0) {
			PrefUtil.writeAppNameList(context, sb.toString());
			PrefUtil.setAppNameListCacheTime(context);
		}

		setErr(HttpUtil.ERROR_SUCCESS, mapData);
		return mapData;
	}
}
