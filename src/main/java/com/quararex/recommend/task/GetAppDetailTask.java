/*
 * Defines an HTTP GET task for an app-detail endpoint, plus a helper that maps one JSON object
 * onto an AppInfo. parseResponse only logs the raw body and reports success; it does not read any
 * fields from it. parseJsonForAppInfo is a separate public method that callers invoke on a JSON
 * object themselves.
 */
package com.quararex.recommend.task;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.task.HttpGetTask;
import com.quararex.recommend.model.AppInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAppDetailTask extends HttpGetTask {
    public GetAppDetailTask(Context context, ICallBack cbObj) {
        super(context, cbObj);

        // nTaskType is copied into the "tasktype" entry of the result map, so the map records
        // which task produced it.
        nTaskType = 103;
        strUrl = "http://r.appstore.example/api/appdetail";
    }

    @Override
    protected Map<String, Object> parseResponse(String strResponse) {
        Log.d("Rmd1.0.3", this.getClass().getName());
        Log.d("Rmd1.0.3", strResponse);

        Map<String, Object> mapData = new HashMap<String, Object>();
        mapData.put("tasktype", nTaskType);
        // errcode is seeded with 1, and setErr then receives this same map together with the
        // success code.
        mapData.put("errcode", 1);

        setErr(HttpUtil.ERROR_SUCCESS, mapData);
        return mapData;
    }


    /**
     * getString and getInt throw JSONException on a missing key or a wrong type, so any such field
     * abandons the whole object and returns null. The one exception is the version code.
     */
    public AppInfo parseJsonForAppInfo(JSONObject json) {
        try {
            AppInfo appInfo = new AppInfo();

            appInfo.pkgName = json.getString("appPkgName");
            appInfo.appId = json.getString("appid");

            appInfo.name = json.getString("appName");
            appInfo.desc = json.getString("appDesc");
            appInfo.author = json.getString("appauthor");

            appInfo.iconUrl = json.getString("appIconPath");

            appInfo.screenShotUrl = json.getString("appPicturePath");
            appInfo.downloadNum = json.getInt("appDownNum");
            appInfo.pkgSize = json.getString("appSize");

            // A missing or non-integer appPkgVersionCode becomes 0 instead of discarding the whole
            // app.
            try {
                appInfo.pkgVersionCode = json.getInt("appPkgVersionCode");
            }
            catch(Exception e) {
                appInfo.pkgVersionCode = 0;
            }

            appInfo.pkgVersionName = json.getString("appPkgVersionName");
            appInfo.downloadUrl = json.getString("appDownPath");
            appInfo.language = json.getString("appLanguage");
            appInfo.createTime = json.getString("appCreateTime");
            appInfo.sortNo = json.getInt("appSortNO");

            return appInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
