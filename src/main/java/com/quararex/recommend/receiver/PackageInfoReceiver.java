package com.quararex.recommend.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.quararex.lib.http.ICallBack;
import com.quararex.recommend.db.DataCenter;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.stat.StatAgent;
import com.quararex.recommend.ui.AppDetailActivity;
import com.quararex.recommend.ui.AppListActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches packages being installed and removed. For a recommended app it updates the install
 * status, counts install_success or uninstall_success, and refreshes the open list and detail
 * screens.
 */
public class PackageInfoReceiver extends BroadcastReceiver {

	private static PackageInfoReceiver receiver = null;
	private ICallBack objCallBack = null;

	/**
	 * Registers once per process, on the application context so no activity is held. The
	 * callback, if any, gets "action" and "pkgname" for every package event.
	 */
	public static void registerReceiver(Context context, ICallBack callback) {
		if (receiver != null) {
			return;
		}
		receiver = new PackageInfoReceiver();
		receiver.objCallBack = callback;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() == null) {
			return;
		}
		String strPkgName = intent.getData().getSchemeSpecificPart();
		boolean bAdded = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
		// An update sends REMOVED then ADDED, both replacing; only the ADDED counts.
		if (!bAdded && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			return;
		}

		AppInfoList listAppInfo = DataCenter.getInstance().listAppInfo;
		PackageManager pm = context.getPackageManager();
		for (int i = 0; i < listAppInfo.getSize(); i++) {
			AppInfo appInfo = listAppInfo.getAt(i);
			if (appInfo != null && strPkgName.equals(appInfo.pkgName)) {
				appInfo.setInstallStatus(context, pm);
				StatAgent.onEvent(context, bAdded ? "install_success" : "uninstall_success", appInfo.appId);
			}
		}

		if (AppListActivity.getInstance() != null) {
			AppListActivity.getInstance().refreshListView();
		}
		if (AppDetailActivity.getInstance() != null) {
			AppDetailActivity.getInstance().refreshDownloadBtn();
		}
		if (objCallBack != null) {
			Map<String, Object> mapData = new HashMap<String, Object>();
			mapData.put("action", intent.getAction());
			mapData.put("pkgname", strPkgName);
			objCallBack.doCallBack(mapData);
		}
	}
}
