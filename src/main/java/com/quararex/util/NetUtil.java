package com.quararex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * NetUtil <br>
 * 网络连接状态
 */
public class NetUtil {

	/**
	 * @return true when the mobile data network is connected
	 */
	public static boolean isMobileConnected(Context ctx) {
		return isConnected(ctx, ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * @return true when Wi-Fi is connected
	 */
	public static boolean isWifiConnected(Context ctx) {
		return isConnected(ctx, ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * @return true when there is an active network that is available
	 */
	public static boolean isAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isAvailable();
	}

	private static boolean isConnected(Context ctx, int type) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}
}
