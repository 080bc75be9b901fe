package com.quararex.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * RingtoneUtil <br>
 * 提示音
 */
public class RingtoneUtil {

	/**
	 * Plays the default notification sound and stops it after ms milliseconds. Does nothing when
	 * no notification sound is set.
	 */
	public static void notification(Context ctx, int ms) {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (uri == null) {
			return;
		}
		final Ringtone ringtone = RingtoneManager.getRingtone(ctx, uri);
		if (ringtone == null) {
			return;
		}
		ringtone.play();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				ringtone.stop();
			}
		}, ms);
	}
}
