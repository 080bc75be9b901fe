package com.quararex.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Package queries about this app and others, and the hand-off of an APK to the installer.
 */
public class ApkHelper {

	/**
	 * True when this app's manifest declares the activity (full class name).
	 */
	public static boolean existActivity(Context context, String strClassName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (info.activities != null) {
				for (ActivityInfo activity : info.activities) {
					if (activity.name.equals(strClassName)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * True when this app's manifest requests the permission.
	 */
	public static boolean existPermission(Context context, String strPermission) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String strName : info.requestedPermissions) {
					if (strName.equals(strPermission)) {
						return true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Returns -1 when the package is not installed.
	 */
	public static int getAppVersionCode(Context context, String strPkgName) {
		try {
			return context.getPackageManager().getPackageInfo(strPkgName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/**
	 * Opens the package installer on the APK file. A null path does nothing.
	 */
	public static void installApk(Context context, String strApkPath) {
		if (strApkPath == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(strApkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
