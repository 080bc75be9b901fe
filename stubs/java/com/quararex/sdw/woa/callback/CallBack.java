/*
 * Stand-in for the sign-in SDK (com.quararex.sdw.woa), which is outside code and not part of this
 * tree. It is written from what the app uses.
 */
package com.quararex.sdw.woa.callback;

import com.quararex.sdw.woa.LogUtil2;

/**
 * Answer of one SDK call, delivered on the main thread. Every argument is JSON text; failures carry
 * the reason in "Message". The base methods only log, so overrides may call super.
 */
public abstract class CallBack {
	protected final String TAG = getClass().getSimpleName();

	/** The call succeeded; the JSON holds the call's result fields. */
	public abstract void onSuccess(String response);

	/** The server refused the call. */
	public void onFailure(String response) {
		LogUtil2.info(TAG, "onFailure " + response);
	}

	/** The server could not be reached or its answer not read. */
	public void onHTTPException(String response) {
		LogUtil2.info(TAG, "onHTTPException " + response);
	}

	/** The call needs a signed-in user and there is none. */
	public void onUnLogin(String response) {
		LogUtil2.info(TAG, "onUnLogin " + response);
	}

	/** The call needs a SIM card and there is none. */
	public void onUnSIM(String response) {
		LogUtil2.info(TAG, "onUnSIM " + response);
	}

	/** The white list check is over. */
	public void onWhiteListFinished(String response) {
		LogUtil2.info(TAG, "onWhiteListFinished " + response);
	}
}
