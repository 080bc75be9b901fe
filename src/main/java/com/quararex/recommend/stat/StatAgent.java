/*
 * Counts analytics events locally. Each onEvent call adds an amount to an integer in the private
 * "recommend_stat_prefs" SharedPreferences, stored under a key built from the current hour, the
 * event tag and an optional label. The shorter overloads default the amount to 1 and the label to
 * none, and all of them end in the four-argument form. That form drops the call when the context
 * is null, the tag is empty or the amount is not positive. The tag constants name the events
 * callers pass in, and this class only writes the counts.
 */
package com.quararex.recommend.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quararex.recommend.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 统计代理。
 * 按小时累计各事件的次数，保存在 SharedPreferences 中。
 */
public final class StatAgent {
    
    private static final String TAG = LogUtil.makeLogTag(StatAgent.class);
    
    public static final String EVENT_CLICK_DOWNLOAD_TAG="click_download";
	
	public static final String EVENT_UPDATE_CONTINUE_TAG = "update_continue";

	public static final String EVENT_UPDATE_SUCCESS_TAG = "update_success";

	public static final String EVENT_UPDATE_FAIL_TAG = "update_fail";

	public static final String EVENT_UPDATE_FAIL_CANEL_TAG = "update_failed_cancel";

	public static final String EVENT_UPDATE_INSTALL_DIRECT_TAG = "update_install_direct";

	public static final String EVENT_DOWNLOAD_INSTALL_DIRECT_TAG = "download_install_direct";
    
	public static final String EVENT_INSTALL_TAG = "install_success";

	public static final String EVENT_UNINSTALL_TAG = "uninstall_success";
	
	public static final String EVENT_LIST_LOADING_TAG = "list_loadtime";

	public static final String EVENT_DETAIL_LOADING_TAG = "detail_loadtime";

	public static final String EVENT_INTO_DETAILACTIVITY_TAG = "into_detailActivity";
	
	public static final String EVENT_INTO_LISTACTIVITY_TAG = "into_listActivity";

	public static final String EVENT_INTO_WHICH_DETAIL_TAG = "into_whichDetail";

	public static final String EVENT_CLICK_UPDATE_TAG = "click_update";
    
	public static final String EVENT_DOWNLOAD_NO_NETWORK_TAG = "download_no_network";

	public static final String EVENT_DOWNLOAD_FAIL_TAG = "download_fail";

	public static final String EVENT_DOWNLOAD_FAIL_CANEL_TAG = "download_failed_cancel";
	
	public static final String EVENT_DOWNLOAD_FAIL_NO_SPACE_TAG = "download_failed_no_space";
	
	public static final String EVENT_DOWNLOAD_FAIL_NO_WORK_TAG = "download_failed_no_network";
	
	public static final String EVENT_DOWNLOAD_FAIL_FILENOTEXIST_TAG = "download_no_file";
	
	public static final String EVENT_DOWNLOAD_FAIL_SERVER_ERROR_TAG = "download_server_error";
	
	public static final String EVENT_DOWNLOAD_SUCCESS_TAG = "download_success";

	public static final String EVENT_DOWNLOAD_CONTINUE_TAG = "download_continue";
	
	public static final String EVENT_UPDATE_FAIL_FILENOTEXIST_TAG = "update_no_file";
	
	public static final String EVENT_UPDATE_FAIL_SERVER_ERROR_TAG = "update_server_error";
	
	public static final String EVENT_UPDATE_NO_NETWORK_TAG = "update_no_network";	
	
	public static final String EVENT_UPDATE_FAIL_NO_SPACE_TAG = "update_failed_no_space";
	
	public static final String EVENT_UPDATE_FAIL_NO_WORK_TAG = "update_failed_no_network";
	
	/**
	 * Truncates the time to the hour in the default time zone. All events with one tag in the same
	 * hour add to one counter, and a new hour starts a new key.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH");
	/**
	 * Guards the shared SimpleDateFormat, which is not thread-safe, and the read-add-write on the
	 * preferences. Without it, two concurrent calls could read the same old count and one
	 * increment would be lost.
	 */
	static final Object SYNC_OBJ = new Object();
    
    public static void onEvent(Context context, String tag) {
        // Defaults the amount to 1 and passes no label.
        onEvent(context, tag, 1);
    }
    
    public static void onEvent(Context context, String tag, int acc) {
        // A null label leaves the key as hour and tag only.
        onEvent(context, tag, null, acc);
    }
    
    public static void onEvent(Context context, String tag, String label) {
        onEvent(context, tag, label, 1);
    }
    
    public static void onEvent(Context context, String tag, String label, int nAcc) {
        if (context == null) {
            LogUtil.e(TAG, "upexpected null context");
            return;
        }
        if (TextUtils.isEmpty(tag)) {
            LogUtil.e(TAG, "tag is null or empty");
            return;
        }
        // Zero and negative amounts are rejected, so a stored counter only grows.
        if (nAcc <= 0) {
            LogUtil.e(TAG, "Illegal value of acc");
            return;
        }
        
        synchronized (SYNC_OBJ) {
        // The key is the formatted hour, a '|', the tag, and then '-' and the label if one is
        // given. Tag "download_success" with label "abc" gives a key ending in
        // "|download_success-abc".
        String strKey = format.format(new Date()) + '|' + tag;
        if (!TextUtils.isEmpty(label) && label.length() > 0) {
            strKey += '-' + label;
        }
        
        SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", Context.MODE_PRIVATE);
        
        // A missing key reads as 0, so the first event of an hour stores exactly nAcc. A stored 3
        // followed by onEvent with 2 stores 5.
        int nCurrentAcc = prefs.getInt(strKey, 0);
        // commit writes synchronously inside the lock, so the next caller reads the updated count.
        prefs.edit().putInt(strKey, nCurrentAcc + nAcc).commit();
        }
        
    }
}
