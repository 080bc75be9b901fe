/*
 * Keeps timestamps and a list of package names in the private "recommend_pref" SharedPreferences,
 * and turns identifiers from DataCenter into encrypted hex strings for request parameters.
 * writeCacheTime stores System.currentTimeMillis as a string, and getCacheTime reads it back as a
 * long, with 0 meaning never written; each set/get pair just fixes the key it uses.
 * getRmdAppPkgNames keeps only those stored names that are installed, non-system packages.
 */
package com.quararex.recommend.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quararex.recommend.db.DataCenter;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public class PrefUtil {

    public static void writeCacheTime(Context con, String typeStr) {
        SharedPreferences sp = con.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
        long nCurrentTime = System.currentTimeMillis();
        // commit writes synchronously; its boolean result is ignored.
        sp.edit().putString(typeStr, String.valueOf(nCurrentTime)).commit();
    }

    public static long getCacheTime(Context con, String typeStr) {
        long previousTime = 0;
        SharedPreferences sp = con.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
        // A missing or blank value gives 0, so "1500" gives 1500L; a non-numeric string throws
        // NumberFormatException from parseLong.
        String timeStr = sp.getString(typeStr, "");
        if(timeStr.trim().equalsIgnoreCase(""))
        	timeStr = null;
        if(timeStr != null)
            previousTime = Long.parseLong(timeStr);
        return previousTime;
    }
    
    public static void setAppNameListCacheTime(Context con) {
        writeCacheTime(con, "time_getappname");
    }
    
    public static long getAppNameListCacheTime(Context con) {
        return getCacheTime(con, "time_getappname");
    }

    public static void writeAppNameList(Context con, String AppNameStr) {
        SharedPreferences sp = con.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
        // Read back by getRmdAppPkgNames, which expects the names to be separated by "|".
        sp.edit().putString("apppkg_names", AppNameStr).commit();
    }

    public static String readAppNameList(Context con) {
        SharedPreferences sp = con.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
        // Never returns null: a missing or blank entry becomes an empty string.
        String strNames = sp.getString("apppkg_names", "");
        if(strNames.trim().equalsIgnoreCase(""))
        	strNames = null;
        if(strNames == null)
        	strNames = "";
        return strNames;
    }
    
	public static String getRmdAppPkgNames(Context context) {
		String strOptNames = PrefUtil.readAppNameList(context);
		// The pipe is escaped because split takes a regex, in which a bare "|" means alternation.
		// An empty stored list splits into a single empty name, so the result is then an empty
		// string rather than null.
		String[] optNameArr = strOptNames.split("\\|");
		if(optNameArr == null || optNameArr.length == 0)
			return null;
		List<String> nameList = Arrays.asList(optNameArr);
		StringBuffer sbf = new StringBuffer();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> paklist = pm.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			// FLAG_SYSTEM is a single bit, so a masked result of 0 means the package is not a
			// system app.
			if((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0 ) {
				if(nameList.contains(pak.packageName)) {
					if(sbf.length() > 0) {
						sbf.append(":");
					}
					// Output uses ":" rather than "|" and follows the installed-package order:
					// with "a|b|c" stored and only a and c installed as user apps, it gives "a:c".
					sbf.append(pak.packageName);
				}
			}
		}
		return sbf.toString();
	}

    public static void setAppListCacheTime(Context con) {
        writeCacheTime(con, "time_getapplist");
    }

    public static long getAppListCacheTime(Context con) {
        return getCacheTime(con, "time_getapplist");
    }

    public static void setActionLogCacheTime(Context con) {
        writeCacheTime(con, "time_uploadactionlog");
    }

    public static long getActionLogCacheTime(Context con) {
        return getCacheTime(con, "time_uploadactionlog");
    }

    public static void setNotifyCacheTime(Context con) {
        writeCacheTime(con, "time_notifyad");
    }

    public static long getNotifyCacheTime(Context con) {
        return getCacheTime(con, "time_notifyad");
    }
    
    public static void setNotifyCacheTimestamp(Context con, String strTimeStamp) {
        SharedPreferences sp = con.getSharedPreferences("recommend_pref", Context.MODE_PRIVATE);
        // Read by getNotifyCacheTimestamp through getCacheTime, so the stored string must be blank
        // or a parseable long.
        sp.edit().putString("timestamp_notify", strTimeStamp).commit();
    }

    public static long getNotifyCacheTimestamp(Context con) {
        return getCacheTime(con, "timestamp_notify");
    }
    
    public static String getPhoneNum(Context con) {
    	String phoneNumber = DataCenter.getInstance().strPhoneNum;
        // An empty phone number yields an empty string and is never encrypted.
        if (!"".equals(phoneNumber)) {
        	try {
				byte[] phoneNumberByte = ThreeDES.encrypt("REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), phoneNumber.getBytes("utf-8"));
				String phoneNumberEncrypt = ThreeDES.byte2hex(phoneNumberByte);
				return phoneNumberEncrypt;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
        return "";
    }
    
    public static String getSdid(Context con) {
    	String sdid = DataCenter.getInstance().strSdId;
        if (!"".equals(sdid)) {
        	try {
				// Uses the same key and hex encoding as getPhoneNum; an empty sdid gives an empty
				// string.
				byte[] sdidByte = ThreeDES.encrypt("REPLACE_WITH_24BYTE_KEY!".getBytes("utf-8"), sdid.getBytes("utf-8"));
				String sdidEncrypt = ThreeDES.byte2hex(sdidByte);
				return sdidEncrypt;
			} catch (UnsupportedEncodingException e) {
			}
        }
        return "";
    }
}
