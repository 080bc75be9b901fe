/*
 * Shows the list of recommended apps and opens AppDetailActivity for the row the user taps.
 * onCreate shows the list DataCenter already holds in memory. When memory is empty, it loads the
 * list from the database, shows it if it is non-empty, and starts the AppManager jobs and the
 * package receiver, with this activity as the callback. doCallBack rebuilds the list on a list
 * update (102), installs or reports direct downloads (104), and puts an error text on the loading
 * view when a load fails (101 or 102). processDownloadFile and uiHandler mirror the detail page's
 * install and toast handling.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.util.ApkHelper;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.AppManager;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.listview.AppListAdapter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.receiver.PackageInfoReceiver;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.util.MiscUtil;

import java.util.ArrayList;
import java.util.Map;

public class AppListActivity extends Activity implements ICallBack, AdapterView.OnItemClickListener {

    private ListView                 mAppListView        = null;
    private ArrayList<AppInfo>       mAppListItems       = null;
    private AppListAdapter           mAppListAdapter     = null;
    private static AppListActivity   mInstance           = null;
    /**
     * Set at the start of onCreate; list_loadtime reports the milliseconds elapsed from this
     * moment.
     */
    private long                     nBeginTime          = 0;
    /**
     * Becomes true once the list has been shown from memory or from the database cache. After
     * that, refreshListView stops sending list_loadtime.
     */
    private boolean                  bHasCached          = false;
    private View                     mLoadingView;

    public static AppListActivity getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_list"));

        nBeginTime = System.currentTimeMillis();
        initView();
        mInstance = this;

        //先读取缓存
        AppInfoList listAppInfo = DataCenter.getInstance().listAppInfo;
        // A non-empty in-memory list means it was already loaded earlier. In that case it is shown
        // at once and none of the background jobs below are started.
        if (listAppInfo.getSize() > 0) {  //direct show ui
            bHasCached = true;
            refreshListView();
        }
        else {  //first read db to memory
            // The database list replaces the in-memory list before loadCacheListView reads it back
            // through DataCenter.
            DataCenter.getInstance().listAppInfo = DataCenter.getInstance().getDB().getAppInfoList();
            listAppInfo = DataCenter.getInstance().listAppInfo;

            loadCacheListView();

            // These jobs start after any cached rows are shown, and their results arrive later
            // through doCallBack; a 102 result refreshes the list.
            AppManager.updateAppListCache(this, this);
            AppManager.updateAppNameCache(this, this);
            PackageInfoReceiver.registerReceiver(this, null);
            StatAgent.onEvent(getApplicationContext(), "into_listActivity");
            AppManager.uploadActionLog(this, this);
            AppManager.uploadAppInfo(this, this);
            AppManager.checkNotify(this, this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mInstance == this)
            mInstance = null;
    }

    private void initView() {
        Button backbutton = (Button) findViewById(MiscUtil.getIdResIDByName(this, "back"));
        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The loading view stays visible and the list stays hidden until refreshListView or
        // loadCacheListView swaps them.
        mLoadingView = findViewById(MiscUtil.getIdResIDByName(this, "loading"));
        mLoadingView.setVisibility(View.VISIBLE);
        mAppListView = (ListView) findViewById(MiscUtil.getIdResIDByName(this, "app_list"));
        mAppListView.setVisibility(View.GONE);
        mAppListView.setOnItemClickListener(this);
    }

    /**
     * Reached from doCallBack only for tasktype 104 with errcode 110. Because this screen has no
     * single current app, the app used for the install event is looked up by the "appkey" entry in
     * the result map.
     */
    private void processDownloadFile(Map<String, Object> mapData) {
        Integer nError = (Integer) mapData.get("errcode");
        if (nError == null || nError.intValue() != 1) { //error
            if (nError.intValue() == 110) {
                //安装apk
                Message message = new Message();
                message.what = 0;
                message.obj = mapData.get("path");
                uiHandler.sendMessage(message);

                String strAppId = (String) mapData.get("appkey");
                if (strAppId != null) {
                    AppInfo appInfo = DataCenter.getInstance().listAppInfo.getAppInfo(strAppId);
                    if (appInfo != null) {
                        if (appInfo.installStatus == 1) {
                            StatAgent.onEvent(this, "download_install_direct", appInfo.appId);
                        }
                        else if (appInfo.installStatus == 0) {
                            StatAgent.onEvent(this, "update_install_direct", appInfo.appId);
                        }
                    }
                }
            }
            else {
                String strAppKey = (String) mapData.get("appkey");
                DownloadInfo dInfo = DataCenter.getInstance().listDownload.getDownloadInfo(strAppKey);
                if (dInfo != null) {
                    dInfo.nStatus = 3;

                    Message message = new Message();
                    message.what = 1;
                    uiHandler.sendMessage(message);
                }
                return;
            }
        }

        Message message = new Message();
        message.what = 3;
        uiHandler.sendMessage(message);
    }

    /**
     * Same message codes as the detail page: 0 installs the APK at msg.obj, 1 shows the
     * network-failure toast, and 2 shows the download-started toast.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0: {
                        String strPath = (String) msg.obj;
                        ApkHelper.installApk(AppListActivity.this, strPath);
                        break;
                    }

                case 1: {
                        MiscHelper.showToast(getApplicationContext(), "网络连接异常，下载失败");
                        break;
                    }

                case 2: {
                        MiscHelper.showToast(getApplicationContext(), "开始下载");
                        break;
                    }

                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds a new adapter over DataCenter's current list each time, rather than updating the old
     * one. It swaps the loading view for the list even when the list is empty.
     */
    public void refreshListView() {
        mAppListItems = DataCenter.getInstance().getAppInfoList().getListArrayData();
        mAppListAdapter = new AppListAdapter(this, mAppListItems, this);
        mAppListView.setAdapter(mAppListAdapter);

        mLoadingView.setVisibility(View.GONE);
        mAppListView.setVisibility(View.VISIBLE);

        if (bHasCached == false) {
            long nLoadingTime = System.currentTimeMillis() - nBeginTime;
            StatAgent.onEvent(getApplicationContext(), "list_loadtime", String.valueOf(nLoadingTime));
        }
    }

    /**
     * Acts only when the database gave at least one app. Otherwise the loading view stays up until
     * a 102 callback calls refreshListView.
     */
    private void loadCacheListView() {
        mAppListItems = DataCenter.getInstance().getAppInfoList().getListArrayData();
        if (mAppListItems.size() > 0) {
            mAppListAdapter = new AppListAdapter(this, mAppListItems, this);
            mAppListView.setAdapter(mAppListAdapter);

            mLoadingView.setVisibility(View.GONE);
            mAppListView.setVisibility(View.VISIBLE);

            //load cache ok
            bHasCached = true;
            long nLoadingTime = System.currentTimeMillis() - nBeginTime;
            StatAgent.onEvent(getApplicationContext(), "list_loadtime", String.valueOf(nLoadingTime));
        }
    }

    @Override
    public void doCallBack(Map<String, Object> mapData) {
        Integer msgType = (Integer) mapData.get("tasktype"); //type of this callback msg
        if (msgType != null) {
            Integer nError = (Integer)mapData.get("errcode");
            // errcode 1 counts as success. A successful 104 installs from a non-blank path, and a
            // successful 102 means fresh list data is in DataCenter.
            if (nError != null && nError.intValue() == 1) {

                //直接下载后安装
                if (msgType.intValue() == 104) {
                    String strPath = (String) mapData.get("path");
                    if (strPath != null && !strPath.trim().equalsIgnoreCase("")) {
                        ApkHelper.installApk(AppListActivity.this, strPath);
                    }
                }

                //列表异步更新
                else if (msgType.intValue() == 102) {
                    refreshListView();
                }
            }
            else {
              //直接下载失败
                if (msgType.intValue() == 104) {
                    // Code 110 means the file was already fully downloaded, so it is installed
                    // through processDownloadFile; any other code is reported as a toast.
                    if (nError.intValue() == 110) {  //直接已经下载完成了
                        processDownloadFile(mapData);
                    }
                    else {
                        MiscHelper.showToast(this, HttpUtil.getErrorDesc(nError));
                    }
                }

                //加载失败
                else if (msgType.intValue() == 102 || msgType.intValue() == 101) {
                    // On a failed list or name load, the loading text is replaced by HttpUtil's
                    // description of the error code.
                    TextView loadingTx = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "loadingTextView"));
                    if (loadingTx != null) {
                        loadingTx.setText(HttpUtil.getErrorDesc(nError.intValue()));
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // arg2 is the row position, which indexes mAppListItems, the same list that was handed to
        // the adapter.
        AppInfo appInfo = mAppListItems.get(arg2);
        if (appInfo != null) {

            // "appid" and "appname" are the extras that AppDetailActivity reads to choose the app
            // and set its title.
            Intent intent = new Intent(this, AppDetailActivity.class);
            intent.putExtra("appid", appInfo.appId);
            intent.putExtra("appname", appInfo.name);
            startActivity(intent);
        }
    }
}
