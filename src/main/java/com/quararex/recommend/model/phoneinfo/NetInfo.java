/*
 * Describes the carrier name and the current connection type in a shared instance refreshed on
 * each getInstance call. initValue reads the operator name and then calls initNetwork, which
 * classifies the active connection. No connection gives empty strings and Wi-Fi gives "WiFi". On
 * mobile, the telephony network type is mapped to a family name (getNetworkType) and a detail name
 * (getNetworkName). When AppManager's context is gone, all fields keep their last values.
 */
package com.quararex.recommend.model.phoneinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.quararex.recommend.AppManager;

public class NetInfo {

	private static NetInfo networkInfo = new NetInfo();

	private String strMobileName;

	private String strNetworkType;

	private String strNetworkDetail;

	/**
	 * 获取NetInfo实例
	 * 
	 * @return
	 */
	public static NetInfo getInstance() {
		networkInfo.initValue();
		return networkInfo;
	}

	private NetInfo() {
	}

	private void initValue() {
		Context ctx = AppManager.getInstance().contextReference.get();
		if (ctx != null) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			strMobileName = mTelephonyMgr.getNetworkOperatorName();
			// Runs after the operator name is stored; it fetches the context again on its own.
			initNetwork();
		}
	}

	private void initNetwork() {
		Context ctx = AppManager.getInstance().contextReference.get();
		if (ctx != null) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			// With no active connection, both fields are set to empty strings rather than null.
			if (activeNetInfo == null) {
				strNetworkType = "";
				strNetworkDetail = "";
			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				strNetworkType = "WiFi";
				strNetworkDetail = "WiFi";

			} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				// Only mobile connections reach this point. Other connection types, such as
				// Ethernet, leave both fields with their earlier values.
				int nType = mTelephonyMgr.getNetworkType();
				// 4--CDMA 7--CDMA2000 1xRTT 2--GPRS EDGE 5--CDMA2000 EVDO0
				// 6--CDMA2000 EVDOA 1--GPRS GPRS 3--WCDMA UMTS
				if (nType == TelephonyManager.NETWORK_TYPE_CDMA) {
					strNetworkType = "CDMA";
					strNetworkDetail = "CDMA";

				} else if (nType == TelephonyManager.NETWORK_TYPE_1xRTT) {
					// 1xRTT信号
					strNetworkType = "CDMA2000";
					strNetworkDetail = "1xRTT";

				} else if (nType == TelephonyManager.NETWORK_TYPE_EDGE) {
					// EDGE is reported under the GPRS family, with EDGE as its detail.
					strNetworkType = "GPRS";
					strNetworkDetail = "EDGE";

				} else if (nType == TelephonyManager.NETWORK_TYPE_EVDO_0) {
					strNetworkType = "CDMA2000";
					strNetworkDetail = "EVDO0";

				} else if (nType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
					strNetworkType = "CDMA2000";
					strNetworkDetail = "EVDOA";

				} else if (nType == TelephonyManager.NETWORK_TYPE_GPRS) {
					strNetworkType = "GRPS";
					strNetworkDetail = "GRPS";
				} else if (nType == TelephonyManager.NETWORK_TYPE_UMTS) {
					strNetworkType = "WCDMA";
					strNetworkDetail = "UMTS";
				} else {
					// Any other mobile type, including LTE and HSPA, is reported as "Unknow" in
					// both fields.
					strNetworkType = "Unknow";
					strNetworkDetail = "Unknow";
				}
			}
		}
	}

	/**
	 * 获取运营商信息
	 * 
	 * @return
	 */
	public String getOperatorName() {
		return strMobileName;
	}

	public String getNetworkType() {
		return strNetworkType;
	}

	public String getNetworkName() {
		return strNetworkDetail;
	}
}
