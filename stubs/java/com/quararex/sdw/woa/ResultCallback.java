/*
 * Stand-in for the sign-in SDK (com.quararex.sdw.woa), which is outside code and not part of this
 * tree. It is written from what the app and HttpAsyncTask use.
 */
package com.quararex.sdw.woa;

/**
 * Receives the answer of one HttpAsyncTask request: the reply body split on "^$^".
 */
public interface ResultCallback {
	void onResult(String url, String[] result);
}
