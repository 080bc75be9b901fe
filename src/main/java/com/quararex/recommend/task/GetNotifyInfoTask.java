/*
 * Queries a notification endpoint. When resultCode is 0, it stores the returned timestamp in
 * preferences and in the file "nt.rc". If both msg and url are non-empty, it also posts a system
 * notification that opens url when tapped. The cache time is written before parsing, so every
 * reply counts as a fetch.
 */
package com.quararex.recommend.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpGetTask;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetNotifyInfoTask extends HttpGetTask {
	public GetNotifyInfoTask(Context context, ICallBack cbObj) {
		super(context, cbObj);

		nTaskType = 108;
		strUrl = "http://r.appstore.example/api/queryNotify";
	}

	@Override
	protected Map<String, Object> parseResponse(String strResponse) {
		Log.d("Rmd1.0.3", this.getClass().getName());
		Log.d("Rmd1.0.3", strResponse);

		Map<String, Object> mapData = new HashMap<String, Object>();
		mapData.put("tasktype", nTaskType);
		mapData.put("errcode", 1);

		// Written before any parsing, so a rejected or malformed reply still updates the cache
		// time.
		PrefUtil.setNotifyCacheTime(context);

		try {
			JSONObject jsonResp = new JSONObject(strResponse);
			// A nonzero resultCode is treated as an error, and the timestamp is not stored.
			if (jsonResp.getInt("resultCode") != 0) {
				setErr(HttpUtil.ERROR_SERVER_PACKET, mapData);
				return mapData;
			}

			// 记录最新的时间戳到SharedPreferences及recovery file中。
			String currentTimestamp = jsonResp.getString("timestamp");
			PrefUtil.setNotifyCacheTimestamp(context, currentTimestamp);
			// 覆盖recovery file。
			MiscUtil.writeFile(currentTimestamp, "nt.rc");

			String msg = jsonResp.getString("msg");
			String url = jsonResp.getString("url");

			// Both strings must be non-empty; otherwise the timestamp is kept and success is
			// returned without any notification.
			if (!MiscHelper.isEmpty(msg) && !MiscHelper.isEmpty(url)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// FLAG_UPDATE_CURRENT updates an existing matching PendingIntent instead of
				// creating a second one.
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				String title = context.getString(MiscUtil
						.getStringResIDByName(context, "rc_sys_notify"));
				Notification notifi = new Notification(MiscUtil
						.getDrawableResIDByName(context,
								"sdw_recommend_notify_icon"), title,
						System.currentTimeMillis());
				notifi.defaults |= Notification.DEFAULT_LIGHTS;
				notifi.flags = Notification.FLAG_AUTO_CANCEL;
				notifi.setLatestEventInfo(context, title, msg, pendingIntent);
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The fixed id 0 makes each new notification replace the previous one instead of
				// stacking.
				nm.notify(0, notifi);
			}
		} catch (Exception e) {
			setErr(HttpUtil.ERROR_SERVER_PACKET, mapData);
			return mapData;
		}
		setErr(HttpUtil.ERROR_SUCCESS, mapData);
		return mapData;
	}
}
