/*
 * Shows the detail page of one recommended app, chosen by the "appid" intent extra, and lets the
 * user download, update or install it. onCreate looks the app up in DataCenter's in-memory list,
 * falls back to the database, and then fillView writes its text fields, icon and screenshot
 * gallery into views that are found by resource name. The download button queues a
 * DownloadAppFileTask through TaskManager with this activity as its callback. doCallBack receives
 * the task results and routes them, directly or through processDownloadFile, to uiHandler, which
 * installs the APK or shows a toast on the main thread. getInstance exposes the instance set in
 * onCreate, which onDestroy clears only while it still points to that same activity.
 */
package com.quararex.recommend.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.lib.http.HttpUtil;
import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.lib.util.ApkHelper;
import com.quararex.lib.util.MiscHelper;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.util.Map;

public class AppDetailActivity extends Activity implements ICallBack {

    private AppInfo                mAppInfo;
    private View.OnClickListener   mDownloadBtnOnClickListener;
    /**
     * The most recently created detail activity. onDestroy clears it only when it still refers to
     * the instance being destroyed, so a newer detail activity that replaced it is not wiped out.
     */
    private static AppDetailActivity mInstance = null;

    public static AppDetailActivity getInstance() {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if they are
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(MiscUtil.getLayoutResIDByName(this, "sdw_recommend_soft_detail"));
        mInstance = this;

        long nBeginTime = System.currentTimeMillis();

        // The download listener reads mAppInfo only at click time, so it is fine that mAppInfo is
        // still null when the listeners are wired here.
        initView();
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        else {
            String strAppId = getIntent().getStringExtra("appid");
            String strTitle = getIntent().getStringExtra("appname");
            TextView mTitleTv = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "titleNameView"));
            if (mTitleTv != null)
                mTitleTv.setText(strTitle);
            
            // The in-memory list is tried first. On a miss, the database row is merged into that
            // list with updateAppInfo and the lookup is repeated, so later lookups in the list
            // also find this app.
            mAppInfo = DataCenter.getInstance().listAppInfo.getAppInfo(strAppId);
            if (mAppInfo == null) {
                // not in memory yet, load it from the database
                DataCenter.getInstance().listAppInfo
                        .updateAppInfo(DataCenter.getInstance().getDB().getAppInfo(strAppId));
                mAppInfo = DataCenter.getInstance().listAppInfo.getAppInfo(strAppId);
            }
            // When neither memory nor the database knows this appid, the activity closes before
            // fillView, which would dereference the missing AppInfo.
            if (mAppInfo == null) {
                finish();
                return;
            }
            fillView(mAppInfo);

            StatAgent.onEvent(getApplicationContext(), "into_detailActivity");
            StatAgent.onEvent(getApplicationContext(), "into_whichDetail", mAppInfo.appId);

            // Elapsed milliseconds from before initView to after fillView, sent as a string with
            // the "detail_loadtime" event.
            long nLoadingTime = System.currentTimeMillis() - nBeginTime;
            StatAgent.onEvent(getApplicationContext(), "detail_loadtime", String.valueOf(nLoadingTime));
            
        }
    }

    @Override
    protected void onDestroy() {
        if (mInstance == this)
            mInstance = null;
        super.onDestroy();
    }

    private void initView() {
        Button backbutton = (Button) findViewById(MiscUtil.getIdResIDByName(this, "back"));
        backbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The listener is kept in a field because refreshDownloadBtn detaches it for installed
        // apps and reattaches this same object otherwise.
        mDownloadBtnOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAppInfo != null) {
                    // The activity is passed both as the context and as the ICallBack, so every
                    // result of this task comes back through doCallBack.
                    DownloadAppFileTask downloadTask = new DownloadAppFileTask(AppDetailActivity.this, AppDetailActivity.this);
                    downloadTask.setUrl(mAppInfo.downloadUrl);
                    downloadTask.setSavePath(Settings.getAppDownloadPath(AppDetailActivity.this));
                    downloadTask.setAppKey(mAppInfo.appId, mAppInfo.name);
                    downloadTask.setAppBitmap(mAppInfo.iconBitmap);

                    // An existing download entry with the same URL makes the task resume under
                    // that entry's cookie through continueTask; otherwise a fresh task is added.
                    DownloadInfo dInfo = null;
                    DownloadInfoList downloadList = DataCenter.getInstance().listDownload;
                    if (downloadList != null)
                        dInfo = downloadList.getDownloadInfoByUrl(mAppInfo.downloadUrl);

                    // "appid" carries the host app's id from DataCenter, and "appreco" carries the
                    // id of the recommended app being downloaded.
                    Bundle params = new Bundle();
                    params.putString("appid", DataCenter.getInstance().getAppId());
                    params.putString("appreco", mAppInfo.appId);
                    if (dInfo != null)
                        TaskManager.continueTask(dInfo.nCookie, downloadTask, params, false);
                    else
                        TaskManager.addTask(downloadTask, params, false);
                }
            }
        };
        Button downloadbutton = (Button) findViewById(MiscUtil.getIdResIDByName(this, "downloadButton"));
        downloadbutton.setOnClickListener(mDownloadBtnOnClickListener);
    }

    /**
     * Each view is looked up by name and null-checked, so a layout that lacks one of these ids
     * simply leaves that field out instead of failing.
     */
    private void fillView(AppInfo appInfo) {
        TextView appNameTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appNameTextView"));
        if (appNameTV != null)
            appNameTV.setText(appInfo.name);
        TextView appauthorTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appauthorTextView"));
        if (appauthorTV != null)
            appauthorTV.setText(appInfo.author);
        TextView appDownNumTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appDownNumTextView"));
        if (appDownNumTV != null)
            appDownNumTV.setText("下载数量:" + appInfo.downloadNum);
        TextView appDescTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appDescTextView"));
        // Carriage returns and line feeds are removed rather than turned into spaces, so
        // "line1\r\nline2" is shown as "line1line2".
        if (appDescTV != null)
            appDescTV.setText(appInfo.desc.replaceAll("\r", "").replaceAll("\n", ""));
        TextView appCreateTimeTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appCreateTimeTextView"));
        if (appCreateTimeTV != null)
            appCreateTimeTV.setText(appInfo.createTime);
        TextView appVersionTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appVersionTextView"));
        if (appVersionTV != null)
            appVersionTV.setText(appInfo.pkgVersionName);
        TextView appSizeTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appSizeTextView"));
        if (appSizeTV != null)
            appSizeTV.setText(appInfo.pkgSize);
        TextView appLanguageTV = (TextView) findViewById(MiscUtil.getIdResIDByName(this, "appLanguageTextView"));
        if (appLanguageTV != null)
            appLanguageTV.setText(appInfo.language);

        final ImageView conIV = (ImageView) findViewById(MiscUtil.getIdResIDByName(this, "appIconImageView"));
        // The placeholder background is set only when the AppInfo holds no icon bitmap; a bitmap
        // loaded later is drawn as the image on top of it.
        if (appInfo.iconBitmap == null && conIV != null)
            conIV.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_recommend_icon_backimg"));
        
        //异步载入icon图片
        Bitmap bitmap = AsyncImageLoader.loadImage(this, "http://res.recommend.example" + appInfo.iconUrl, new AsyncImageLoader.Callback() {
            @Override
            public void imageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null && conIV != null) {
                    conIV.setImageBitmap(bitmap);
                }
            }
        });
        if (bitmap != null && conIV != null) {
            conIV.setImageBitmap(bitmap);
        }

        // The button's look and listener depend on the install state, so this runs after the text
        // fields are filled.
        refreshDownloadBtn();

        //fill ImageAdapter
        Gallery gallery = (Gallery) findViewById(MiscUtil.getIdResIDByName(this, "gallery"));
        if (gallery != null) {
            // The screenshot field is a semicolon-separated list. For example, "a.png;b.png;c.png"
            // gives 3 items and initially selects index 3/2 = 1, the middle one; 4 items select
            // index 2.
            String[] pathArray = appInfo.screenShotUrl.split(";");
            gallery.setAdapter(new ImageAdapter(this, pathArray));
            gallery.setSelection(pathArray.length / 2);
        }
    }

    //根据安装状态更新下载按钮
    public void refreshDownloadBtn() {    
        // setInstallStatus recomputes installStatus first. Status 1 shows download and 0 shows
        // update, and both keep the download listener; 2 shows a gray "installed" button with no
        // listener. Any other value leaves the button's look unchanged and removes its listener.
        if (mAppInfo != null) {
            mAppInfo.setInstallStatus(this, null);
            int installStatus = mAppInfo.installStatus;
            Button downloadBtn = (Button) findViewById(MiscUtil.getIdResIDByName(this, "downloadButton"));
            if (downloadBtn != null) {
                if (installStatus == 1) {
                    downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_recommend_btn_download_style"));
                    downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
                    downloadBtn.setText(MiscUtil.getStringResIDByName(this, "rc_download"));
                } else if (installStatus == 2) {
                    downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_recommend_btn_background_gray_normal"));
                    downloadBtn.setTextColor(Const.INSTALLED_TEXT_COLOR);
                    downloadBtn.setText(MiscUtil.getStringResIDByName(this, "rc_installed"));
                } else if (installStatus == 0) {
                    downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(this, "sdw_recommend_btn_update_style"));
                    downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
                    downloadBtn.setText(MiscUtil.getStringResIDByName(this, "rc_update"));
                }    
                if (installStatus == 1 || installStatus == 0) {
                    downloadBtn.setOnClickListener(mDownloadBtnOnClickListener);
                }
                else {
                    downloadBtn.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Reached from doCallBack only for tasktype 104 with errcode 110. In that case it posts
     * message 0 with the file path so uiHandler installs it, and logs a direct-install event that
     * depends on whether the app was new (1) or an update (0).
     */
    private void processDownloadFile(Map<String, Object> mapData) {
        Integer nError = (Integer) mapData.get("errcode");
        if (nError == null || nError.intValue() != 1) {
            if (nError.intValue() == 110) {
                //安装apk
                Message message = new Message();
                message.what = 0;
                message.obj = mapData.get("path");
                uiHandler.sendMessage(message);

                if (mAppInfo.installStatus == 1) {
                    StatAgent.onEvent(this, "download_install_direct", mAppInfo.appId);
                }
                else if (mAppInfo.installStatus == 0) {
                    StatAgent.onEvent(this, "update_install_direct", mAppInfo.appId);
                }
            }
            else {
                // For other error codes, the matching download entry is set to status 3 and a
                // failure toast (message 1) is posted; the early return skips the trailing
                // message.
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

        // Message 3 falls into the handler's default branch, which does nothing.
        Message message = new Message();
        message.what = 3;
        uiHandler.sendMessage(message);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread, so installs and toasts posted here run on the UI thread. The codes are 0
     * to install the APK at msg.obj, 1 for the network-failure toast, and 2 for the
     * download-started toast.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0: {
                        String strApkPath = (String) msg.obj;
                        ApkHelper.installApk(AppDetailActivity.this, strApkPath);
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

    @Override
    public void doCallBack(Map<String, Object> mapData) {
        // errcode 1 counts as success. On success, tasktype 104 installs the downloaded file and
        // 107 only checks its path. On failure, only 104 is handled: code 110 (already downloaded)
        // goes to processDownloadFile, and any other code shows HttpUtil's description as a toast.
        Integer msgType = (Integer) mapData.get("tasktype"); //type of this callback msg
        if (msgType != null) {
            Integer nError = (Integer)mapData.get("errcode");
            if (nError != null && nError.intValue() == 1) {

                //direct download and install
                if (msgType.intValue() == 104) {
                    String strPath = (String) mapData.get("path");
                    // A null path, an empty path or a path made only of whitespace is just logged,
                    // and no install is attempted.
                    if (strPath == null || strPath.trim().equalsIgnoreCase("")) {
                        Log.d("Rmd1.0.3", "invalid download path");
                    }
                    else {
                        ApkHelper.installApk(AppDetailActivity.this, strPath);
                    }
                }

                else if (msgType.intValue() == 107) {
                    String strPath = (String) mapData.get("path");
                    if (strPath == null || strPath.trim().equalsIgnoreCase("")) {
                        Log.d("Rmd1.0.3", "invalid download path");
                    }
                }
            }
            else {
                if (msgType.intValue() == 104) {
                    if (nError.intValue() == 110) {  //直接已经下载完成了
                        processDownloadFile(mapData);
                    }
                    else {
                        MiscHelper.showToast(this, HttpUtil.getErrorDesc(nError));
                    }
                }
            }
        }
    }

    /**
     * Supplies the gallery with one ImageView per screenshot path. Each image is 140
     * density-independent units wide, converted to pixels with the screen density, and its height
     * wraps to the content.
     */
    private class ImageAdapter extends BaseAdapter {

        private final int WIDTH = 140;
        private Context   mContext;
        private String[]  mPicturePaths;
        /**
         * Pixels per dp from DisplayMetrics; at density 1.5 the 140 width becomes 210 px.
         */
        private float     scale;

        ImageAdapter(Context context, String[] picturePaths) {
            mContext = context;
            mPicturePaths = picturePaths;

            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            scale = displayMetrics.density;
        }

        @Override
        public int getCount() {
            return mPicturePaths.length;
        }

        @Override
        public Object getItem(int position) {
            return mPicturePaths[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A new ImageView is built on every call, and convertView is not used.
            ImageView pictureIv = new ImageView(mContext);

            final String picturePath = mPicturePaths[position];
            // The tag is the full image URL. The async callback uses it to find the view again
            // with parent.findViewWithTag.
            pictureIv.setTag("http://res.recommend.example" + picturePath);

            if (picturePath != null && !"".equals(picturePath)) {

                //异步载入screenshot图片
                pictureIv.setTag("http://res.recommend.example" + picturePath);
                Bitmap bitmap = AsyncImageLoader.loadImage(mContext, "http://res.recommend.example" + picturePath, new AsyncImageLoader.Callback() {

                    @Override
                    public void imageLoaded(Bitmap bitmap, String imageUrl) {
                        if (bitmap != null) {
                            // The view is looked up by URL when the image arrives. If no child of
                            // the gallery carries that tag any more, the bitmap is dropped rather
                            // than drawn into an unrelated view.
                            ImageView iv = (ImageView) parent.findViewWithTag(imageUrl);
                            if (iv != null)
                                iv.setImageBitmap(bitmap);
                        }
                    }
                });
                if (bitmap != null) {
                    pictureIv.setImageBitmap(bitmap);
                } else {
                    // The image is cleared while the screenshot is still loading, and for an empty
                    // path segment such as the one produced by "a.png;;b.png".
                    pictureIv.setImageDrawable(null);
                }
            }
            else {
                pictureIv.setImageDrawable(null);
            }

            pictureIv.setAdjustViewBounds(true);
            pictureIv.setScaleType(ImageView.ScaleType.FIT_XY);
            // For example, WIDTH 140 at density 2.0 gives a fixed width of 280 px, with the height
            // left to WRAP_CONTENT.
            pictureIv.setLayoutParams(new Gallery.LayoutParams((int) (WIDTH * scale), ViewGroup.LayoutParams.WRAP_CONTENT));

            return pictureIv;
        }
    }
}
