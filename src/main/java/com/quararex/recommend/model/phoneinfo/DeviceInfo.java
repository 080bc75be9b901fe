/*
 * Caches the device's IMEI, IMSI and build details in a single shared instance. Each getInstance
 * call re-reads them through the context held by AppManager. If that context is gone, the previous
 * values stay, and before any successful read they are null.
 */
package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quararex.recommend.AppManager;

public class DeviceInfo {

	private String strIMEI;

	private String strIMSI;

	private String strSDKVer;

	private String strOSVer;

	private String strBrand;

	private String strModel;
	private static DeviceInfo deviceInfo = new DeviceInfo();

	/**
	 * method:class DeviceInfo's single instance
	 * 
	 * @return
	 */
	public static DeviceInfo getInstance() {
		deviceInfo.initValue();
		return deviceInfo;
	}

	private DeviceInfo() {
	}

	private void initValue() {
		// contextReference is dereferenced without a null check, so AppManager must have set it
		// before getInstance is called.
		Context ctx = AppManager.getInstance().contextReference.get();
		if (ctx != null) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			strIMEI = mTelephonyMgr.getDeviceId();
			strIMSI = mTelephonyMgr.getSubscriberId();
			strBrand = Build.MANUFACTURER;
			strModel = Build.MODEL;
			strOSVer = Build.VERSION.RELEASE;
			// Build.VERSION.SDK is the API level as a string.
			strSDKVer = Build.VERSION.SDK;
		}
	}

	public String getIMEI() {
		return strIMEI;
	}

	public void setIMEI(String mEI) {
		strIMEI = mEI;
	}

	public String getIMSI() {
		return strIMSI;
	}

	public String getAndroidOSVer() {
		return strOSVer;
	}

	public String getSDKVer() {
		return strSDKVer;
	}

	public String getBrand() {
		return strBrand;
	}

	public String getModel() {
		return strModel;
	}

}
