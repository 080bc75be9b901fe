/*
 * Converts between dp and pixels using the display density of the context stored by init, which
 * must run first.
 */
package com.quararex.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {
	static Context sCtx = null;
	public static void init(Context ctx) {
		sCtx = ctx;
	}
	
	public static int dipToPx(float dp) {
		DisplayMetrics dm =  sCtx.getResources().getDisplayMetrics();
		// Adding 0.5 rounds to the nearest value: 10dp at density 1.5 gives 15.5, truncated to 15.
		return (int) (dp * dm.density + 0.5F);
	}
	
	public static int pxToDip(float px) {
		DisplayMetrics dm =  sCtx.getResources().getDisplayMetrics();
		return (int) (px / dm.density + 0.5F);
	 }
}
