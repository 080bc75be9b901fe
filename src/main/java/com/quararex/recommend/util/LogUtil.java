package com.quararex.recommend.util;

import android.util.Log;

public class LogUtil {

	/**
	 * Tag "Rmd1.0.3_" plus the simple class name, e.g. "Rmd1.0.3_MiscUtil".
	 */
	public static String makeLogTag(Class<?> cls) {
		return "Rmd1.0.3_" + cls.getSimpleName();
	}

	public static void d(String strTag, String strMsg) {
		Log.d(strTag, strMsg);
	}

	public static void e(String strTag, String strMsg) {
		Log.e(strTag, strMsg);
	}
}
