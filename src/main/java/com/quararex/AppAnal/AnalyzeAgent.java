/*
 * Records a session start time, end time and device analysis ID in static fields, combines them
 * with device and app details into a JSONObject, and caches that JSON as a string in the app's
 * SharedPreferences. init stamps start and end with the same current time and stores the ID, and
 * setEnd can move the end time later. getAppClint reads the static state when it runs, so init and
 * any setEnd call must come before savaInfo for the saved times to reflect the session. Any
 * failure makes getAppClint return null, and savaInfo then writes nothing.
 */
package com.quararex.AppAnal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quararex.util.AppUtil;
import com.quararex.util.PhoneUtil;

import org.json.JSONObject;

/**
 * 收集设备信息并缓存到SharedPreferences的分析代理
 */
public class AnalyzeAgent {
    /**
     * Key names: FILEPRE prefixes the preferences file name, SHARENAME is the preference key
     * holding the whole JSON string, and the rest are field names in getAppClint's JSON.
     */
    class Param {
        static final String FILEPRE = "tuita_agent_anal";
        static final String SHARENAME = "tuita_share";
        static final String SDID = "sdid";
        static final String CHANNEL = "channel";
        static final String SCREENDM = "screen";
        static final String MOBILETYPE = "mtype";
        static final String SYSTEMVERSION = "sysvsn";
        static final String APPVERSION = "appvsn";
        static final String GMSTYPE = "ntype";
        static final String CONNECTWAY = "net";
        static final String STARTTIME = "start";
        static final String ENDTIME = "end";
    }
    
    private static final String LOG_TAG = "AnalyzeAgent";
    /**
     * Static session state shared by every caller in the process; the times are milliseconds and
     * stay zero until init or a setter runs.
     */
    private static long start = 0;
    private static long end = 0;
    private static String sdid = "";

    /**
     * App分析初始化
     * @param sdid
     */
    public static void init(String sdid){
    	// Start and end begin equal, so a record saved before setEnd shows a zero-length session.
    	start = System.currentTimeMillis();
    	end = start;
    	AnalyzeAgent.sdid = sdid;
    } 
	
	/**
	 * 得到设备分析ID
	 * @return String
	 */
	public static String getSdid() {
		return sdid;
	}

	/**
	 * 设置设备ID
	 * @param sdid
	 */
	public static void setSdid(String sdid) {
		AnalyzeAgent.sdid = sdid;
	}
	
	/**
	 * 得到开始时间
	 * @return long
	 */
	public static long getStart() {
		return start;
	}
	
	/**
	 * 设置开始时间
	 * @param start
	 */
	public static void setStart(long start) {
		AnalyzeAgent.start = start;
	}
	
	/**
	 * 得到结束时间
	 * @return long
	 */
	public static long getEnd() {
		return end;
	}

	/**
	 * 设置结束时间，如果传递有配置用载入的时间，如果时间小于等于0使用当前时间
	 * @param end
	 */
	public static void setEnd(long end) {
		// setEnd(0) and setEnd(-5) both store the current time; any positive value is stored as
		// given, with no check against start.
		if(end<=0){
			AnalyzeAgent.end = System.currentTimeMillis();
		}else{
			AnalyzeAgent.end = end;
		}
	}
	
    /**
     * 获取用户设备信息
     * @param context
     * @return JSONObject，失败时为null
     */
    public static JSONObject getAppClint(Activity context) {
    	JSONObject clintInfo = null;
    	try {
        	clintInfo = new JSONObject();
        	TelephonyManager tm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service makes the whole result null, even though the other
            // fields are read without it.
            if (null == tm) {
            	Log.w(LOG_TAG, "No IMEI.");
            	clintInfo = null;
            }else{
            	String sdid = getSdid();
                clintInfo.put(Param.SDID, sdid);//设备唯一ID
                int connectType =PhoneUtil.NetworkAccessMode(context);//设备连接方式
                clintInfo.put(Param.CONNECTWAY, connectType);
                int[] screenDm = PhoneUtil.getPhoneDm(context);//手机屏幕分辨率
                // Joins the first two array entries with an x, e.g. {720, 1280} becomes
                // "720x1280".
                clintInfo.put(Param.SCREENDM, screenDm[0]+"x"+screenDm[1]); 
                int gmsType = PhoneUtil.getPhoneSimType(context);//网络类型
                clintInfo.put(Param.GMSTYPE, gmsType);
                String mobliType = PhoneUtil.getModel();//获取设备类型
        		clintInfo.put(Param.MOBILETYPE, mobliType);
        		String systemVersion = PhoneUtil.getBuildVersion();//获取系统版本
        		clintInfo.put(Param.SYSTEMVERSION, systemVersion);
        		String appVersion = AppUtil.getAppVersion(context);//获取App版本
        		clintInfo.put(Param.APPVERSION, appVersion);
        		String appChannel = AppUtil.getAppChanal(context);//获取App渠道
        		clintInfo.put(Param.CHANNEL, appChannel);
        		clintInfo.put(Param.STARTTIME, getStart());
        		clintInfo.put(Param.ENDTIME, getEnd());
            }

		} catch (Exception e) {
			// Any exception from the utility calls or from put discards the partly filled object,
			// so callers never see half a record.
			clintInfo = null;
		}
		return clintInfo;
    }

    
    /**
     * 获取SharedPreferences对象
     * @param context
     * @return SharedPreferences
     */
    private static SharedPreferences getHeaderPreferences(Context context){
        String package_name=context.getPackageName();
        // Appending the package name gives each package its own private preferences file.
        return context.getSharedPreferences(Param.FILEPRE+package_name, Context.MODE_PRIVATE);
    }

    /**
     * 缓存用户信息
     * @param context
     */
    public void savaInfo(Activity context) {
    	try{
    		SharedPreferences.Editor editor = getHeaderPreferences(context).edit();
        	JSONObject msg = getAppClint(context);

            if (msg != null) {
                // Overwrites any earlier cached JSON under SHARENAME; commit writes synchronously
                // and blocks until the write finishes.
                editor.putString(Param.SHARENAME, msg.toString());
                editor.commit();
    		}
    	} catch (Exception e) {
    		
    	}
    }

}
