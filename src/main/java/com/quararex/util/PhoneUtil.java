package com.quararex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

/**
 * PhoneUtil <br>
 * 
 * 
 */
public class PhoneUtil {
	
	/**
	 * @Title: isSdcardMounted
	 * @return
	 * boolean
	 */
	public static boolean isSdcardMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * @Title: getSdcardPath
	 * @Description: 获取Sdcard路径
	 * @return
	 * String
	 */
	public static String getSdcardPath() {
		if (!isSdcardMounted()) {
			// An unmounted card yields an empty string, never null, so check for empty before
			// building paths from it.
			return "";
		}
		return Environment.getExternalStorageDirectory().toString();
	}
	
	/**
	 * @ClassName: GsmWorking
	 *
	 */
	class GsmWorking {
		
		/**
		 * These are the values getPhoneSimType returns; OTHERS is 2 and LIANTONG is 3, so compare
		 * against the constants.
		 */
		static final int YIDONG = 0;
		static final int DIANXIN = 1;
		static final int OTHERS = 2;
		static final int LIANTONG = 3;
	}
	
	/**
	 * @Title: getPhoneSimType
	 * @Description: 获取移动或电信或联通信息
	 * @param ctx
	 * @return
	 * int 0:移动  1：电信 2：其它   3：联通
	 */
	public static int getPhoneSimType(Context ctx) {
		String imsi = null;
		TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		imsi = telManager.getSubscriberId();
		// A null subscriber id, as with no SIM present, falls through to OTHERS.
		if (imsi != null) {
			/*
            * IMSI以MCC+MNC开头，MCC为3位国家码（中国为460），MNC为2位网络号码；
            * 这里按00或02判为移动，01判为联通，03判为电信。
			 */
			if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				return GsmWorking.YIDONG;//移动
			} else if (imsi.startsWith("46001")) {
				return GsmWorking.LIANTONG;//联通
			} else if (imsi.startsWith("46003")) {
				return GsmWorking.DIANXIN;//电信
			}
		}
		return GsmWorking.OTHERS;//其它
	}

	/**
	 * @ClassName: Networking
	 *
	 */
	class Networking {
		
		static final int OTHERS = 0;
		static final int WIFI = 1;
		static final int G3 = 2;
		static final int GPRS = 3;
	}

	/**
	 * @Title: NetworkAccessMode
	 * @Description: 获取网络类型
	 * @param context
	 * @return
	 * int 0:其它 1:wifi 2:移动网络(有代理) 3:移动网络(无代理)
	 */
	public static int NetworkAccessMode(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			String pkgName = context.getPackageName();
			// Without the network-state permission the connectivity calls cannot be made, so the
			// result is OTHERS.
			if (pm.checkPermission(
					android.Manifest.permission.ACCESS_NETWORK_STATE, pkgName) != PackageManager.PERMISSION_GRANTED) {
				return Networking.OTHERS;
			}
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null) {
				return Networking.OTHERS;
			}

			// 查找网络
			NetworkInfo wifi_network = connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wi-Fi is checked first, so a device connected on both reports WIFI. A null
			// NetworkInfo for a missing radio is caught and mapped to OTHERS.
			if (wifi_network.getState() == NetworkInfo.State.CONNECTED) {
				return Networking.WIFI;
			}
			NetworkInfo mobile_network = connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile_network.getState() == NetworkInfo.State.CONNECTED) {
				// A non-empty default proxy host gives G3; no proxy gives GPRS.
				String proxyHost = Proxy.getDefaultHost();
				if (proxyHost != null && !proxyHost.equals("")) {
					return Networking.G3;
				}
				return Networking.GPRS;
			}
		} catch (Exception e) {
			return Networking.OTHERS;
		}
		return Networking.OTHERS;

	}

	/**
	 * @Title: getPhoneNumber
	 * @Description: 获取当前电话号码
	 * @param ctx
	 * @return
	 * String
	 */
	public static String getPhoneNumber(Context ctx) {
		TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Can be null or empty when the number is not stored on the SIM.
		String number = tManager.getLine1Number();
		return number;
	}
	
	/**
	 * @Title: getDeviceId
	 * @Description: 获取手机设备标识
	 * @param ctx
	 * @return
	 * String
	 */
	public static String getDeviceId(Context ctx) {
		TelephonyManager tManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager == null) {
			return null;
		}
		return tManager.getDeviceId();
	}

	/**
	 * @Title: getSimContryCode
	 * @Description: 获取国家编码
	 * @param ctx
	 * @return
	 * String
	 */
	public static String getSimContryCode(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String countyCode = tm.getSimCountryIso();
		// An absent country code becomes an empty string.
		return countyCode == null ? "" : countyCode;
	}

	/**
	 * @Title: isSimulator
	 * @Description: 判断是否模拟器
	 * @param ctx
	 * @return
	 * boolean
	 */
	public static boolean isSimulator(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simId = tm.getDeviceId();
		// Only the fifteen-zero device id counts as a simulator; a null id returns false.
		return simId != null && simId.equalsIgnoreCase("000000000000000");
	}

	/**
	 * @Title: getModel
	 * @Description: 获取设备型号
	 * @return
	 * String
	 */
	public static String getModel() {
		return TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL;
	}
	
	/**
	 * @Title: getBuildVersion
	 * @Description: 获取手机平台版本
	 * @return
	 * String
	 */
	public static String getBuildVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * 
	 * @param ctx
	 * @return true:SIM卡可用
	 */
	public static boolean isSIMAvailable(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String simSerial = tm.getSimSerialNumber();
		int simState = tm.getSimState();
		// Both a readable serial and the READY state are required.
		if (simSerial == null || simState != TelephonyManager.SIM_STATE_READY) {
			return false;
		}
		return true;
	}
	
	/**
	 * @Title: sendSMS
	 * @Description: 发送短信
	 * @param phoneNumber
	 * @param message
	 * @return
	 * boolean
	 */
	public static boolean sendSMS(String phoneNumber, String message){
		SmsManager smsManager = SmsManager.getDefault();
		// Returns true once the message is handed to SmsManager; no sent or delivery intents are
		// passed, so the outcome is never reported.
		smsManager.sendTextMessage(phoneNumber, null, message, null, null);
		return true;
	}

	/**
	 * @Title: getPhoneDm
	 * @Description: 获取屏幕宽高（像素）
	 * @param ctx
	 * @return
	 * int[]:0—width, 1—height
	 */
	public static int[] getPhoneDm(Activity ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int[] display = new int[2];
		// Pixel size of the default display in the current orientation, so width and height swap
		// when the device rotates.
		display[0] = dm.widthPixels;  
		display[1] = dm.heightPixels;
		return display;
	}
	
}
