/*
 * Keeps an in-memory list of DownloadInfo records that can be looked up by app key or by file URL,
 * both matched case-insensitively. addDownloadInfo puts a new record at the front and ignores one
 * whose app key is already present, so index 0 holds the newest record. Null entries in the list
 * are skipped by lookup and deletion.
 */
package com.quararex.recommend.model;

import java.util.ArrayList;
import java.util.List;

public class DownloadInfoList {
	private List<DownloadInfo> listDownloadInfo = null;

	public DownloadInfoList() {
		listDownloadInfo = new ArrayList<DownloadInfo>();
	}

	public int getSize() {
		return listDownloadInfo.size();
	}

	public DownloadInfo getAt(int i) {
		return listDownloadInfo.get(i);
	}

	/*
	 * 
	 * strAppKey - AppKey
	 * 
	 * return - If the downloadinfo object exists,return the object; else return
	 * null
	 */
	public DownloadInfo getDownloadInfo(String strAppKey) {
		// A null key returns null at once, without scanning the list.
		if (strAppKey == null) {
			return null;
		}
		for (int i = 0; i < listDownloadInfo.size(); i++) {
			DownloadInfo objData = listDownloadInfo.get(i);

			if (objData != null) {
				// The key comparison ignores case, so "ABC" finds a record stored as "abc".
				if (objData.strAppKey.equalsIgnoreCase(strAppKey)) {
					return objData;
				}
			}
		}

		return null;
	}
	public DownloadInfo getDownloadInfoByUrl(String strUrl) {
		if (strUrl == null) {
			return null;
		}
		for (int i = 0; i < listDownloadInfo.size(); i++) {
			DownloadInfo objData = listDownloadInfo.get(i);

			if (objData != null) {
				if (objData.strFileUrl.equalsIgnoreCase(strUrl)) {
					return objData;
				}
			}
		}

		return null;
	}

	public void addDownloadInfo(DownloadInfo data) {
		if (data == null) {
			return;
		}

		// Because of this lookup, addDownloadInfo never inserts a second record with a key already
		// in the list.
		DownloadInfo dInfo = getDownloadInfo(data.strAppKey);

		if (dInfo == null) {
			// Inserting at index 0 makes getAt(0) return the most recently added record.
			listDownloadInfo.add(0, data);
		}
	}

	/*
	 * 
	 * strAppKey - AppKey
	 */
	public void deleteDownloadInfo(String strAppKey) {
		if (strAppKey == null) {
			return;
		}

		for (int i = 0; i < listDownloadInfo.size(); i++) {
			DownloadInfo objData = listDownloadInfo.get(i);

			if (objData != null) {
				if (objData.strAppKey.equalsIgnoreCase(strAppKey)) {
					listDownloadInfo.remove(i);
				}
			}
		}
	}

	public ArrayList<DownloadInfo> getListArrayData() {
		// Returns the backing list itself rather than a copy, so changes made through it affect
		// this object.
		return (ArrayList<DownloadInfo>) listDownloadInfo;
	}
}
