package com.quararex.recommend.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfoList;
import com.quararex.recommend.util.MiscUtil;
import com.quararex.recommend.util.PrefUtil;

import java.util.ArrayList;
import java.util.Collections;

public class DataCenter 
{
	private static DataCenter dataCenter = null;
	
	public String strAppId = "";
	public String strPhoneNum = "";
	public String strChannelId = "";
	public String strSdId = "";
	
	public boolean bFirstOpen = false;
	
	public ArrayList<String> listPkgNames = null;
	public AppInfoList listAppInfo = null;
	public DownloadInfoList listDownload;
	
	private DataCenter()
	{}
	
	/**
	 * The first call creates the instance and fills the lists, so they are non-null after this
	 * returns.
	 */
	public static DataCenter getInstance()
	{
		if (dataCenter == null)
		{
			dataCenter = new DataCenter();
			dataCenter.init();
		}
		
		return dataCenter;
	}
	
	private void init()
	{		
		if (listPkgNames == null)
			listPkgNames = new ArrayList<String>();
		
		if (listAppInfo == null)
			listAppInfo = new AppInfoList();
		
		if (listDownload == null)
			listDownload = new DownloadInfoList();			
	}
	
	public void init(Context ctx)
	{
		// A helper is kept until close(); later contexts are ignored while it is open.
		if (db == null || !db.isOpen())
			db = new AppDBHelper(ctx);
		
		if (listDownload.getSize() == 0)
			listDownload = db.getAllDownloadList();

		SharedPreferences pref = ctx.getSharedPreferences("recommend_pref", 0);
		String strFirstOpen = pref.getString("first_open", "");
		// Runs only on the first launch. It marks first_open, records the action-log cache time
		// and writes the current time to tj.rc.
		if ((strFirstOpen.trim().equalsIgnoreCase("")) || (strFirstOpen == null))
		{
			bFirstOpen = true;
			pref.edit().putString("first_open", "1").commit();
			PrefUtil.setActionLogCacheTime(ctx);
			
			long nCurrentTime = System.currentTimeMillis();
			MiscUtil.writeFile(String.valueOf(nCurrentTime), "tj.rc");
		}
	}		
	
	public void uninit()
	{
		if (db != null && db.isOpen())
			db.close();
	}
	
	public AppDBHelper db = null;
	public AppDBHelper getDB()
	{
		return db;	
	}
	
	public String getAppId()
	{
		// A blank app id falls back to the value AppManager derives from its stored context.
		if ((strAppId == null) || (strAppId.trim().equalsIgnoreCase("")))
		{
			return AppManager.getAppId(AppManager.getInstance().getContext());
		}
		else
			return strAppId;
	}
	
	public AppInfoList getAppInfoList()
	{
		// Sorts the shared list in place on every call, so all holders of the list see the sorted
		// order.
		Collections.sort(listAppInfo.getListArrayData());
		
		return listAppInfo;		
	}
}
