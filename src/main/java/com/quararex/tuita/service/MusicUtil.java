package com.quararex.tuita.service;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds a screen to MusicPlayService. The service is started as well as bound, so playback goes
 * on after the screen is gone.
 */
public class MusicUtil {

	/**
	 * Proof of a successful bind; it holds the context the connection was made on.
	 */
	public static class ServiceToken {
		ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	/**
	 * Returns null when the bind fails; the callback then never hears of the service.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		return bindToService(context, MusicPlayService.class, callback);
	}

	static ServiceToken bindToService(Context context, Class<?> service, ServiceConnection callback) {
		ContextWrapper cw = new ContextWrapper(context);
		cw.startService(new Intent(cw, service));
		if (cw.bindService(new Intent(cw, service), callback, 0)) {
			return new ServiceToken(cw);
		}
		return null;
	}
}
