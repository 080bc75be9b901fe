package com.quararex.lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeHelper {

	/**
	 * nTime is milliseconds since the epoch, as System.currentTimeMillis gives.
	 */
	public static Date intToDate(long nTime) {
		return new Date(nTime);
	}

	/**
	 * Formats with a SimpleDateFormat pattern in the default time zone.
	 */
	public static String dateToString(Date date, String strPattern) {
		return new SimpleDateFormat(strPattern).format(date);
	}
}
