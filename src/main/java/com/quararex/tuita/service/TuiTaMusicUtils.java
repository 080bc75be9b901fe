package com.quararex.tuita.service;

import android.content.Context;
import android.content.ServiceConnection;

/**
 * Binds a web page screen to TuitaPlayerService, the player of page music. The service is
 * started as well as bound, so playback goes on after the page is closed.
 */
public class TuiTaMusicUtils extends MusicUtil {

	/**
	 * Returns null when the bind fails; the callback then never hears of the service.
	 */
	public static ServiceToken bindToService(Context context, ServiceConnection callback) {
		return bindToService(context, TuitaPlayerService.class, callback);
	}
}
