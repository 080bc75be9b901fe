/*
 * Stand-in for the sign-in SDK (com.quararex.sdw.woa), which is outside code and not part of this
 * tree. It is written from what the app and HttpAsyncTask use.
 */
package com.quararex.sdw.woa;

/**
 * Debug switches of the SDK. When enabled, LogUtil2.debug logs and HttpAsyncTask shows the request
 * text in a progress dialog.
 */
public class DebugFlags {
	public static boolean enabled = false;
}
