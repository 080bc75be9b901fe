/*
 * Stand-in for the sign-in SDK (com.quararex.sdw.woa), which is outside code and not part of this
 * tree. It is written from what the app and HttpAsyncTask use.
 */
package com.quararex.sdw.woa;

import android.util.Log;

/**
 * The SDK's log: debug lines only while DebugFlags.enabled, info lines and exceptions always.
 */
public class LogUtil2 {
	private static final String TAG = "WOA";

	public static void debug(String tag, String msg) {
		if (DebugFlags.enabled) {
			Log.d(TAG, tag + ": " + msg);
		}
	}

	public static void info(String tag, String msg) {
		Log.i(TAG, tag + ": " + msg);
	}

	public static void printException(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
	}
}
