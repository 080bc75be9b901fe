/*
 * Stand-in for the sign-in SDK (com.quararex.sdw.woa), which is outside code and not part of this
 * tree. It is written from what the app uses.
 */
package com.quararex.sdw.woa.callback;

import com.quararex.sdw.woa.LogUtil2;

/**
 * Answer of a registration. Success JSON: MobileNum (the new account), LoginName, NumAccount.
 */
public abstract class RegisterCallBack extends CallBack {

	/** The number is already registered; the JSON has its MobileNum. */
	public void onAccountExist(String response) {
		LogUtil2.info(TAG, "onAccountExist " + response);
	}

	/** The registration is waiting for the server. */
	public void onWaiting(String response) {
		LogUtil2.info(TAG, "onWaiting " + response);
	}
}
