package com.quararex.recommend.model;

import java.util.ArrayList;

/**
 * Ordered list of recommended apps, looked up by app id. One entry per id.
 */
public class AppInfoList {
	private ArrayList<AppInfo> listAppInfo = new ArrayList<AppInfo>();

	public int getSize() {
		return listAppInfo.size();
	}

	public AppInfo getAt(int i) {
		return listAppInfo.get(i);
	}

	/**
	 * Null is ignored, and so is an app whose id is already listed.
	 */
	public void addAppInfo(AppInfo appInfo) {
		if (appInfo == null || getAppInfo(appInfo.appId) != null) {
			return;
		}
		listAppInfo.add(appInfo);
	}

	/**
	 * Replaces the entry with the same id in place, or appends the app. Null is ignored.
	 */
	public void updateAppInfo(AppInfo appInfo) {
		if (appInfo == null) {
			return;
		}
		for (int i = 0; i < listAppInfo.size(); i++) {
			if (appInfo.appId != null && appInfo.appId.equals(listAppInfo.get(i).appId)) {
				listAppInfo.set(i, appInfo);
				return;
			}
		}
		listAppInfo.add(appInfo);
	}

	public AppInfo getAppInfo(String strAppId) {
		if (strAppId == null) {
			return null;
		}
		for (AppInfo appInfo : listAppInfo) {
			if (strAppId.equals(appInfo.appId)) {
				return appInfo;
			}
		}
		return null;
	}

	public void deleteAppInfoById(String strAppId) {
		for (int i = listAppInfo.size() - 1; i >= 0; i--) {
			if (listAppInfo.get(i).appId != null && listAppInfo.get(i).appId.equals(strAppId)) {
				listAppInfo.remove(i);
			}
		}
	}

	public void clear() {
		listAppInfo.clear();
	}

	/**
	 * The list itself, not a copy: callers sort it in place.
	 */
	public ArrayList<AppInfo> getListArrayData() {
		return listAppInfo;
	}
}
