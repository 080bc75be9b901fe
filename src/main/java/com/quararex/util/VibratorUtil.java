package com.quararex.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

/**
 * VibratorUtil <br>
 * 
 * 
 */
public class VibratorUtil
{
    /**
     * vibrate.
     * @param context 上下文．．
     */
    public static void vibrate(final Context context) {

        final Vibrator vib = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        // This overload does not check the ringer mode and vibrates for 3000 ms.
        vib.vibrate(3000);
    }

    /**
     * vibrate.
     * @param context 上下文．
     * @param milliseconds 震动时长．
     */
    public static void vibrate(final Context context, final long milliseconds) {
        // Only this overload honours silent mode.
        if (isVibrate(context)) {
            final Vibrator vib = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(milliseconds);
        }
    }

    /**
     *
     * @param context 上下文．
     * @param pattern  See the OFF values of the pattern array as "pause" and ON values as "vibrate"
     * @param repeat See {@link Vibrator#vibrate(long[], int)}.
     */
    public static void vibrate(final Context context, final long[] pattern, final int repeat) {

        final Vibrator vib = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        // repeat is the pattern index to loop from, or -1 to play once; this overload also ignores
        // the ringer mode.
        vib.vibrate(pattern, repeat);
    }

    private static Boolean isVibrate(Context context) {
        Boolean isVibrate = false;
        // Any failure while reading the ringer mode suppresses vibration.
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int mode = am.getRingerMode();
            isVibrate = (mode != AudioManager.RINGER_MODE_SILENT) && (mode != AudioManager.RINGER_MODE_SILENT);
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return isVibrate;
    }
}
