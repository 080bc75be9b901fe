/*
 * Binds a list of AppInfo entries to recycled list rows. Each row shows a name, description,
 * author, a new-marker, an icon and a download button. refresh() re-reads each app's install
 * status from the PackageManager, sorts the shared list in place and redraws. getView then picks
 * the button's look and click behaviour from that status. Icons load through AsyncImageLoader,
 * with the ImageView tagged by its URL so the late callback can find the right view. A click
 * starts a DownloadAppFileTask through TaskManager, resuming the entry in DataCenter's download
 * list whose URL matches, if there is one.
 */
package com.quararex.recommend.listview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.lib.http.ICallBack;
import com.quararex.lib.http.TaskManager;
import com.quararex.recommend.Const;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.task.DownloadAppFileTask;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.Settings;

import java.util.Collections;
import java.util.List;

public final class AppListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Passed unchanged to every DownloadAppFileTask created on a button click.
     */
    private ICallBack cb;

    /**
     * Held by reference: refresh() sorts this very list, so the caller's list order changes too.
     */
    private List<AppInfo> mAppList;

    public AppListAdapter(Context c, List<AppInfo> appList, ICallBack cb) {
        super();
        this.mContext = c;
        this.mInflater = LayoutInflater.from(c);
        this.mAppList = appList;
        this.cb = cb;
    }

    /**
     * Swaps the backing list and asks the attached list view to rebind its rows.
     */
    public void setAppList(List<AppInfo> appList) {
        mAppList = appList;
        notifyDataSetChanged();
    }

    /**
     * Statuses are updated before sorting so that both the sort, which uses AppInfo's natural
     * ordering, and the rebind see current values.
     */
    public void refresh() {
        List<AppInfo> appList = this.mAppList;
        PackageManager pm = this.mContext.getPackageManager();
        for (AppInfo appInfo : appList) {
            appInfo.setInstallStatus(mContext, pm);
        }
        Collections.sort(appList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift whenever refresh() reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        AppItemHolder holder;

        // A row is inflated only when no recycled view is offered. Its holder is stored as the tag
        // so that reuse skips the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(MiscUtil.getLayoutResIDByName(mContext, "sdw_recommend_soft_item"), null);
            holder = new AppItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AppItemHolder) convertView.getTag();
        }

        // Odd positions get background1 and even ones background2, e.g. position 3 gets
        // background1 and position 4 gets background2, giving alternating stripes.
        if ((position % 2) == 1) {
            convertView.setBackgroundResource(MiscUtil.getDrawableResIDByName(mContext, "sdw_recommend_softlist_item_background1"));
        } else {
            convertView.setBackgroundResource(MiscUtil.getDrawableResIDByName(mContext, "sdw_recommend_softlist_item_background2"));
        }
        
        final AppInfo appInfo = mAppList.get(position);
        
        holder.nameTv.setText(appInfo.name);
        holder.descTv.setText(appInfo.desc);
        holder.authorTv.setText(appInfo.author);

        // Visibility is set in both branches because a recycled row may still carry the previous
        // app's state.
        if (appInfo.isNew) {
            holder.newTv.setVisibility(View.VISIBLE);
        }
        else {
            holder.newTv.setVisibility(View.GONE);
        }
        
        if (appInfo.iconUrl != null && !"".equals(appInfo.iconUrl)) {
            Bitmap bitmap = null;
            // The URL tag lets the callback locate this ImageView through parent.findViewWithTag.
            // If the row has been rebound to another app by then, the lookup fails and the late
            // bitmap is dropped.
            holder.iconIv.setTag("http://images.example" + appInfo.iconUrl);
            bitmap = AsyncImageLoader.loadImage(mContext, "http://images.example" + appInfo.iconUrl, new AsyncImageLoader.Callback() {
                @Override
                public void imageLoaded(Bitmap bitmap, String imageUrl) {
                    View v = parent.findViewWithTag(imageUrl);
                    if (v != null && v instanceof ImageView && bitmap != null) {
                        ((ImageView) v).setImageBitmap(bitmap);
                    }
                }
            });
            // A non-null return is shown at once. Otherwise the default icon stays until the
            // callback fills it in.
            if (bitmap != null) {
                holder.iconIv.setImageBitmap(bitmap);
            } else {
                holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(mContext, "sdw_recommend_icon"));
            }
        } else {
            holder.iconIv.setImageResource(MiscUtil.getDrawableResIDByName(mContext, "sdw_recommend_icon"));
        }


        // Statuses 1, 2 and 0 each pick their own background, text colour and string resource. The
        // same values decide below whether the button gets a click handler.
        if (appInfo.installStatus == 1) {
            holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(
                    mContext, "sdw_recommend_btn_download_style"));
            holder.downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
            holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mContext, "rc_download"));
        } else if (appInfo.installStatus == 2) {
            holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(
                    mContext, "sdw_recommend_btn_background_gray_normal"));
            holder.downloadBtn.setTextColor(Const.INSTALLED_TEXT_COLOR);
            holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mContext, "rc_installed"));
        } else if (appInfo.installStatus == 0) {
            holder.downloadBtn.setBackgroundResource(MiscUtil.getDrawableResIDByName(
                    mContext, "sdw_recommend_btn_update_style"));
            holder.downloadBtn.setTextColor(Const.DOWNLOAD_TEXT_COLOR);
            holder.downloadBtn.setText(MiscUtil.getStringResIDByName(mContext, "rc_update"));
        }


        if (appInfo.installStatus == 1
                || appInfo.installStatus == 0) {
            holder.downloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click creates a fresh task set up with the app's URL, the configured
                    // download folder, continuation enabled, the app key and its cached icon
                    // bitmap.
                    String strDownloadUrl = appInfo.downloadUrl;
                    DownloadAppFileTask downloadTask = new DownloadAppFileTask(mContext, cb);
                    downloadTask.setUrl(appInfo.downloadUrl);
                    downloadTask.setSavePath(Settings.getAppDownloadPath(mContext));
                    downloadTask.setContinue(true);
                    downloadTask.setAppKey(appInfo.appId, appInfo.name);
                    downloadTask.setAppBitmap(appInfo.iconBitmap);

                    // DataCenter's shared download list is matched by URL. A hit resumes through
                    // its stored cookie, while a miss or an absent list queues a new task.
                    DownloadInfoList listDinfo = DataCenter.getInstance().listDownload;
                    DownloadInfo dInfo = null;
                    if (listDinfo != null) {
                        dInfo = listDinfo.getDownloadInfoByUrl(strDownloadUrl);
                    }
                    if (dInfo != null) {
                        TaskManager.continueTask(dInfo.nCookie, downloadTask, null, false);
                    } else {
                        TaskManager.addTask(downloadTask, null, false);
                    }
                }
            });
        } else {
            // Clearing the listener stops a recycled row from keeping a download handler bound to
            // an earlier app.
            holder.downloadBtn.setOnClickListener(null);
        }

        return convertView;
    }

    /**
     * Caches the six child views of one inflated row, resolving each id by resource name at
     * runtime through MiscUtil.
     */
    private class AppItemHolder {

        TextView nameTv;
        TextView descTv;
        TextView authorTv;
        ImageView iconIv;
        Button downloadBtn;
        TextView newTv;

        AppItemHolder(View baseView) {
            this.nameTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_name"));
            this.descTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_desc"));
            this.authorTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_author"));
            this.iconIv = (ImageView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_icon"));
            this.downloadBtn = (Button) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_download"));
            this.newTv = (TextView) baseView.findViewById(MiscUtil.getIdResIDByName(mContext, "app_new"));
        }
    }
}
