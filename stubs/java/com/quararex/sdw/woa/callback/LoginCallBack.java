/*
 * Stand-in for the sign-in SDK (com.quararex.sdw.woa), which is outside code and not part of this
 * tree. It is written from what the app uses.
 */
package com.quararex.sdw.woa.callback;

import com.quararex.sdw.woa.LogUtil2;

/**
 * Answer of a login or auto-login. Success JSON: NumAccount, ProductID, AuthenticID, LoginName.
 */
public abstract class LoginCallBack extends CallBack {

	/** The password card of the account was changed. */
	public void onCardChanged(String response) {
		LogUtil2.info(TAG, "onCardChanged " + response);
	}

	/** The account asks for the A8 security check. */
	public void onSecurityA8(String response) {
		LogUtil2.info(TAG, "onSecurityA8 " + response);
	}

	/** The account asks for its password card. */
	public void onSecurityCard(String response) {
		LogUtil2.info(TAG, "onSecurityCard " + response);
	}

	/** The account asks for the common security check. */
	public void onSecurityCommon(String response) {
		LogUtil2.info(TAG, "onSecurityCommon " + response);
	}

	/** The stored session key was refused; the user must log in with the password. */
	public void onValidSessionKey(String response) {
		LogUtil2.info(TAG, "onValidSessionKey " + response);
	}
}
