/*
 * Wraps one download row view with its app key and finds its child views on demand by the fixed
 * ids DownloadItemListAdapter assigns, keeping each result after the first lookup.
 */
package com.quararex.recommend.listview;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DownloadListViewCache {

    private ImageView imageView;
    private TextView fileNameTextView;
    private TextView processTextView;
    private TextView percentTextView;
    private ProgressBar processBar;
    private TextView timeTextView;
    private View baseView;
    private String strAppKey;

    public DownloadListViewCache(View baseView, String strAppKey) {
        this.baseView = baseView;
        this.strAppKey = strAppKey;
    }

    /**
     * Lets callers match this row to a download's app key without searching its views.
     */
    public String getAppKey() {
        return strAppKey;
    }

    /**
     * Each getter keeps only a non-null result. A view the row lacks, such as the progress bar in
     * a status-2 row or the time view in any other row, is searched again on every call and
     * returns null.
     */
    public ImageView getImageView() {
        if (imageView == null) {
            imageView = (ImageView) baseView.findViewById(DownloadItemListAdapter.LISTVIEWITEM_IMAGE_ID);
        }
        return imageView;
    }

    public TextView getFileNameTextView() {
        if (fileNameTextView == null) {
            fileNameTextView = (TextView) baseView.findViewById(DownloadItemListAdapter.LISTVIEWITEM_FILE_NAME);
        }
        return fileNameTextView;
    }

    public TextView getProcessView() {
        if (processTextView == null) {
            processTextView = (TextView) baseView.findViewById(DownloadItemListAdapter.LISTVIEWITEM_PROCESS);
        }
        return processTextView;
    }

    public TextView getPercentTextView() {
        if (percentTextView == null) {
            percentTextView = (TextView) baseView.findViewById(DownloadItemListAdapter.LISTVIEWITEM_PERCENT);
        }
        return percentTextView;
    }

    public ProgressBar getProgressBar() {
        if (processBar == null) {
            processBar = (ProgressBar) baseView.findViewById(DownloadItemListAdapter.LISTVIEWITEM_PROCESSBAR);
        }
        return processBar;
    }

    public TextView getTimeTextView() {
        if (timeTextView == null) {
            timeTextView = (TextView) baseView.findViewById(DownloadItemListAdapter.LISTVIEWITEM_TIME);
        }
        return timeTextView;
    }
}
