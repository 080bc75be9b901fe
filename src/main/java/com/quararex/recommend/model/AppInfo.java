/*
 * Holds one recommended app's download and detail data in public fields, plus an install status
 * that setInstallStatus fills from AppManager using the package name and version code. Apps sort
 * by install status first and sortNo second, so the order depends on setInstallStatus having been
 * called. clone gives a shallow copy that shares the strings and the icon bitmap.
 */
package com.quararex.recommend.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.quararex.recommend.AppManager;

public final class AppInfo implements Comparable<AppInfo>,
		Cloneable {
	/**
	 * 1. 下载相关信息
	 */
	public String appId;
	public int sortNo;
	public String name;/* app 信息名称 */
	public String pkgName;
	public String pkgSize;
	public int pkgVersionCode;
	public String pkgVersionName;
	public String createTime;/*创建时间 */
	public String desc;
	public String iconUrl;
	public Bitmap iconBitmap;
	public String downloadUrl;
	public String author;/*开发者 */
	public String language;/*语言*/
	public boolean isNew = false;/* 最新推荐标记   */
	/* 取值为下面的 INSTALL_STATUS_* 常量，默认为未安装 */
	public int installStatus = 1;
	
	public static final int INSTALL_STATUS_UNUPDATE = 0;
	public static final int INSTALL_STATUS_UNINSTALL = 1;
	public static final int INSTALL_STATUS_INSTALLED = 2;
	/**
	 * 2. 详情显示信息
	 */
	public String screenShotUrl;
	public int downloadNum=0;
	
	public void setInstallStatus(Context context, PackageManager pkg) {
		// pkgName and pkgVersionCode are passed to AppManager, so both must be set before this
		// call.
		installStatus = AppManager.getAppInstallStatus(context, pkg, pkgName, pkgVersionCode);
	}
	

	@Override
	public int compareTo(AppInfo another) {
		// Status 0 sorts before 1, and 1 before 2. Ties fall back to sortNo: two uninstalled apps
		// with sortNo 3 and 7 give 3-7 = -4, so the first comes first.
		return (this.installStatus == another.installStatus)?this.sortNo-another.sortNo:this.installStatus-another.installStatus;
	}
	
	@Override
    public AppInfo clone() {
                AppInfo o = null;
                try {
                        // The class is Cloneable, so super.clone does not throw here and the catch
                        // is never reached.
                        o = (AppInfo)super.clone();
                } catch(CloneNotSupportedException e) {
                }
                return o;
    }
}
