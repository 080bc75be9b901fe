/*
 * Holds screen dimensions in a shared instance refreshed on each getInstance call. The context
 * held by AppManager is cast to an Activity to reach its window manager. The size and metrics
 * strings join two values with "x", so 1080 and 1920 give "1080x1920". Before any read the fields
 * are null, and both strings give "nullxnull".
 */
package com.quararex.recommend.model.phoneinfo;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.quararex.recommend.AppManager;

public class ScreenInfo {
	private Integer nHorizontalSize;

	private Integer nVerticalSize;

	private Integer nWidthPixels;

	private Integer nHeightPixels;

	private Integer nColorBits;

	private static ScreenInfo screenInfo = new ScreenInfo();

	/**
	 * 获取ScreenInfo类的单例
	 * 
	 * @return
	 */
	public static ScreenInfo getInstance() {
		screenInfo.initValue();
		return screenInfo;
	}

	private ScreenInfo() {
	}

	public void initValue() {
		// Unlike DeviceInfo and NetInfo, this class checks for a missing reference and then leaves
		// the fields untouched.
		if (AppManager.getInstance().contextReference == null) {
			return;
		}
		Context ctx = AppManager.getInstance().contextReference.get();
		if (ctx != null) {
			Activity activity;
			activity = (Activity) ctx;
			// The sizes come straight from the Display's width and height, apart from the
			// DisplayMetrics values read below.
			nHorizontalSize = activity.getWindowManager().getDefaultDisplay()
					.getWidth();
			nVerticalSize = activity.getWindowManager().getDefaultDisplay()
					.getHeight();
			// getMetrics fills the passed object in place, so width and height are read from dm
			// after the call.
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			nWidthPixels = dm.widthPixels;
			nHeightPixels = dm.heightPixels;
		}
	}

	public String getSizeString() {
		return nHorizontalSize + "x" + nVerticalSize;
	}

	public String getMetricsString() {
		return nWidthPixels + "x" + nHeightPixels;
	}

	public Integer getHorizontalSize() {
		return nHorizontalSize;
	}

	public Integer getVerticalSize() {
		return nVerticalSize;
	}

	public Integer getColorBits() {
		return nColorBits;
	}
}
