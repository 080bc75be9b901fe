package com.quararex.lib.util;

import android.content.Context;
import android.widget.Toast;

public class MiscHelper {

	public static void showToast(Context context, String strText) {
		Toast.makeText(context, strText, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Null, "" and whitespace-only strings count as empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
}
