/*
 * Renders each DownloadInfo as a row built entirely in code: a 60dp icon with a small status
 * overlay, then either a progress section or a finished section. getView creates a new view tree
 * on every call and gives child views the fixed ids declared here, so DownloadListViewCache can
 * later find the name, progress, percent, progress bar and time views. The icon comes from the
 * AppInfo that DataCenter's shared app list returns for the download's app key, loaded through
 * AsyncImageLoader with the URL as the view tag. Status 2 selects a layout with the total size, a
 * red label and a formatted download time. Any other status shows downloaded/total size, a
 * percentage and a horizontal progress bar.
 */
package com.quararex.recommend.listview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.lib.util.FileHelper;
import com.quararex.lib.util.TimeHelper;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.task.AsyncImageLoader;
import com.quararex.recommend.util.ImageHelper;
import com.quararex.recommend.util.MiscUtil;

import java.util.List;

public class DownloadItemListAdapter extends ArrayAdapter<DownloadInfo> {

    /**
     * Ids given to the generated child views. DownloadListViewCache looks views up by these same
     * values, so both classes depend on them staying unchanged.
     */
    public static final int LISTVIEWITEM_IMAGE_ID = 10000;
    public static final int LISTVIEWITEM_FILE_NAME = 10001;
    public static final int LISTVIEWITEM_PROCESS = 10002;
    public static final int LISTVIEWITEM_PERCENT = 10003;
    public static final int LISTVIEWITEM_PROCESSBAR = 10004;
    public static final int LISTVIEWITEM_TIME = 10005;
    public static final int LISTVIEWITEM_STATUS = 10006;

    /**
     * Resource id 0 is passed because getView is overridden and builds each row itself, so
     * ArrayAdapter's own inflation is not used.
     */
    public DownloadItemListAdapter(Activity activity, List<DownloadInfo> downloadItemDatas, ListView listView) {
        super(activity, 0, downloadItemDatas);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Activity activity = (Activity) getContext();

        DownloadInfo dInfo = getItem(position);
        // A null item returns whatever recycled view was offered, which may itself be null.
        if (dInfo == null) {
            Log.d("Rmd1.0.3", "get item is null from list view:" + position);
            return convertView;
        }

        LinearLayout listItemLayout = new LinearLayout(activity.getApplicationContext());
        listItemLayout.setOrientation(LinearLayout.HORIZONTAL);
        // set padding
        listItemLayout.setPadding(
                MiscUtil.dp2px(4),
                MiscUtil.dp2px(1),
                MiscUtil.dp2px(10),
                MiscUtil.dp2px(1));

        // The icon and the status overlay share this RelativeLayout so the overlay can be pinned
        // to its bottom-right corner.
        RelativeLayout imageViewLayout = new RelativeLayout(activity.getApplicationContext());
        listItemLayout.addView(imageViewLayout, new RelativeLayout.LayoutParams(
                MiscUtil.dp2px(60),
                MiscUtil.dp2px(60)));

        // add image view
        ImageView logoImage = new ImageView(activity.getApplicationContext());
        logoImage.setId(LISTVIEWITEM_IMAGE_ID);
        AppInfo appInfo = DataCenter.getInstance().listAppInfo.getAppInfo(dInfo.strAppKey);
        // When no AppInfo matches the app key, the icon view is left with no image at all.
        if (appInfo != null) {
            Bitmap bitmap = null;
            // Tagging with the full URL lets the callback find this view through
            // parent.findViewWithTag once the row is attached. A row no longer on screen misses
            // the late bitmap.
            logoImage.setTag("http://images.example" + appInfo.iconUrl);
            bitmap = AsyncImageLoader.loadImage(activity, "http://images.example" + appInfo.iconUrl, new AsyncImageLoader.Callback() {
                @Override
                public void imageLoaded(Bitmap bitmap, String imageUrl) {
                    View v = parent.findViewWithTag(imageUrl);
                    if (v != null && v instanceof ImageView && bitmap != null) {
                        ((ImageView) v).setImageBitmap(bitmap);
                    }
                }
            });
            // A bitmap returned at once by the loader is shown right away. Otherwise the default
            // icon shows until the callback arrives.
            if (bitmap != null) {
                logoImage.setImageBitmap(bitmap);
            }
            else {
                logoImage.setImageResource(MiscUtil.getDrawableResIDByName(activity, "sdw_recommend_icon"));
            }
        }

        // add padding
        imageViewLayout.setPadding(2, 2, 2, 2);
        imageViewLayout.addView(logoImage, -1, -1);

        // set layout parameters
        RelativeLayout.LayoutParams statusLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bottom and right rules place the status icon in the lower-right corner of the icon
        // area.
        statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        statusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // add download status icon layout
        ImageView statusImage = new ImageView(activity.getApplicationContext());
        statusImage.setId(LISTVIEWITEM_STATUS);

        //for state
        if (dInfo.nStatus == 0) {
            statusImage.setBackgroundDrawable(ImageHelper.getResourceDrawable("/image/play.png"));
        } else if (dInfo.nStatus == 1 || dInfo.nStatus == 3) {
            statusImage.setBackgroundDrawable(ImageHelper.getResourceDrawable("/image/pause.png"));
        } else if (dInfo.nStatus == 2) {
            statusImage.setBackgroundDrawable(ImageHelper.getResourceDrawable("/image/finish.png"));
        }
        //set min size
        statusImage.setMinimumHeight(MiscUtil.dp2px(18));
        statusImage.setMinimumWidth(MiscUtil.dp2px(18));

        // add imageview
        imageViewLayout.addView(statusImage, statusLayoutParams);


        // Status 2 takes the else branch with the finished layout. All other statuses, including
        // unlisted ones, show progress.
        if (dInfo.nStatus != 2) {
            // add right desc info layout
            LinearLayout fileDescLayout = new LinearLayout(activity.getApplicationContext());
            fileDescLayout.setOrientation(LinearLayout.VERTICAL);
            fileDescLayout.setPadding(
                    MiscUtil.dp2px(5),
                    MiscUtil.dp2px(1),
                    MiscUtil.dp2px(5),
                    MiscUtil.dp2px(1));
            // Width -1 is MATCH_PARENT, and the height matches the 60dp icon box.
            listItemLayout.addView(fileDescLayout, new LinearLayout.LayoutParams(
                    -1,
                    MiscUtil.dp2px(60)));

            LinearLayout titleLayout = new LinearLayout(activity.getApplicationContext());
            titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            fileDescLayout.addView(titleLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // add file title layout
            TextView fileNameTxtView = new TextView(activity.getApplicationContext());
            fileNameTxtView.setId(LISTVIEWITEM_FILE_NAME);
            fileNameTxtView.setTextSize(14.0F);
            fileNameTxtView.setTextColor(0xFF666666);
            fileNameTxtView.setText(dInfo.strFileTitle);
            fileNameTxtView.getPaint().setFakeBoldText(true);
            titleLayout.addView(fileNameTxtView, new LinearLayout.LayoutParams(-1, -2));

            RelativeLayout processLayout = new RelativeLayout(activity.getApplicationContext());
            processLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            fileDescLayout.addView(processLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // add download process
            TextView processTxtView = new TextView(activity.getApplicationContext());
            processTxtView.setId(LISTVIEWITEM_PROCESS);
            processTxtView.setTextSize(14.0F);
            processTxtView.setTextColor(Color.BLACK);

            // FileHelper.getSizeDesc formats both byte counts, giving text of the form
            // downloaded/total.
            String strFileProcess = FileHelper.getSizeDesc(dInfo.nFileDownloadedSize) + "/" + FileHelper.getSizeDesc(dInfo.nFileSize);
            processTxtView.setText(strFileProcess);
            processLayout.addView(processTxtView, new RelativeLayout.LayoutParams(-2, -2));

            // add download percent; an unknown file size counts as 0%
            int nPercent = dInfo.nFileSize > 0 ? (int) (dInfo.nFileDownloadedSize * 100L / dInfo.nFileSize) : 0;
            // For nPercent above, 512 of 2048 bytes gives 512 * 100 / 2048 = 25, shown as 25%. The
            // 100L literal makes the product long, so a large size times 100 does not overflow
            // int.
            TextView percentTxtView = new TextView(activity.getApplicationContext());
            percentTxtView.setId(LISTVIEWITEM_PERCENT);
            percentTxtView.setTextSize(14.0F);
            percentTxtView.setTextColor(Color.BLACK);
            percentTxtView.setText(String.valueOf(nPercent) + "%");

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Right alignment puts the percentage at the far end of the line that holds the size
            // text.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            processLayout.addView(percentTxtView, layoutParams);

            // add download progress bar
            ProgressBar processBar = new ProgressBar(activity.getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
            processBar.setId(LISTVIEWITEM_PROCESSBAR);
            // A new bar starts at progress 0, so the update runs whenever nPercent is non-zero.
            int nCurrentPercent = processBar.getProgress();
            if (nCurrentPercent != nPercent) {
                processBar.setProgress(nPercent);
            }
            fileDescLayout.addView(processBar, new RelativeLayout.LayoutParams(-1, -2));
        } else {
            // add right desc info layout
            LinearLayout fileDescLayout = new LinearLayout(activity.getApplicationContext());
            fileDescLayout.setOrientation(LinearLayout.VERTICAL);
            fileDescLayout.setPadding(
                    MiscUtil.dp2px(5),
                    MiscUtil.dp2px(1),
                    MiscUtil.dp2px(5),
                    MiscUtil.dp2px(1));
            listItemLayout.addView(fileDescLayout, new LinearLayout.LayoutParams(
                    -1,
                    MiscUtil.dp2px(60)));

            LinearLayout titleLayout = new LinearLayout(activity.getApplicationContext());
            titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            titleLayout.setOrientation(LinearLayout.HORIZONTAL);
            fileDescLayout.addView(titleLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // add file title layout
            TextView fileNameTxtView = new TextView(activity.getApplicationContext());
            fileNameTxtView.setId(LISTVIEWITEM_FILE_NAME);
            fileNameTxtView.setTextSize(14.0F);
            fileNameTxtView.setTextColor(0xFF666666);
            fileNameTxtView.setText(dInfo.strFileTitle);

            fileNameTxtView.getPaint().setFakeBoldText(true);
            titleLayout.addView(fileNameTxtView, new LinearLayout.LayoutParams(-1, -2));

            // add download file size
            RelativeLayout processLayout = new RelativeLayout(activity.getApplicationContext());
            processLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            fileDescLayout.addView(processLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            // add file size text
            TextView processTxtView = new TextView(activity.getApplicationContext());
            processTxtView.setId(LISTVIEWITEM_PROCESS);
            processTxtView.setTextSize(14.0F);
            processTxtView.setTextColor(Color.BLACK);

            // Only the total size is shown in this branch.
            String strFileProcess = FileHelper.getSizeDesc(dInfo.nFileSize);
            processTxtView.setText(strFileProcess);
            processLayout.addView(processTxtView, new RelativeLayout.LayoutParams(-2, -2));

            // add finished label
            TextView percentTxtView = new TextView(activity.getApplicationContext());
            percentTxtView.setId(LISTVIEWITEM_PERCENT);
            percentTxtView.setTextSize(14.0F);
            percentTxtView.setTextColor(0xFFFF0000);
            // A fixed red label takes the place of the percentage, under the same PERCENT id.
            percentTxtView.setText("已完成");

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            processLayout.addView(percentTxtView, layoutParams);

            // add time layout
            TextView timeTxtView = new TextView(activity.getApplicationContext());
            // The time view exists only in rows with status 2, so a LISTVIEWITEM_TIME lookup finds
            // nothing in other rows.
            timeTxtView.setId(LISTVIEWITEM_TIME);
            timeTxtView.setTextSize(14.0F);
            timeTxtView.setTextColor(Color.BLACK);
            // TimeHelper.intToDate turns the stored download time into a Date, which is then
            // formatted with a year-to-second pattern.
            String strTime = TimeHelper.dateToString(TimeHelper.intToDate(dInfo.nDownloadTime), "yyyy年MM月dd日 HH点:mm分:ss秒");
            timeTxtView.setText(strTime);
            fileDescLayout.addView(timeTxtView, new RelativeLayout.LayoutParams(-2, -2));

        }

        // The freshly built tree is returned in both branches; convertView is not reused.
        return listItemLayout;
    }
}
