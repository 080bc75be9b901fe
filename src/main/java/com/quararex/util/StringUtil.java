package com.quararex.util;

import java.util.regex.Pattern;

/**
 * StringUtil <br>
 * 字符串判断与处理工具
 */
public class StringUtil {

	/**
	 * Mobile number: a mainland one (11 digits starting with 1, optionally preceded by 86 or +86),
	 * or one outside the mainland as the sign-in server keeps it, "+" country code and number
	 * (7 to 15 digits in all).
	 */
	private static final Pattern MOBILE = Pattern.compile("^(\\+?86)?1\\d{10}$|^\\+(?!86)[1-9]\\d{6,14}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Null-safe toString: null gives "".
	 */
	public static String toString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * @Title: isMobile
	 * @Description: 是否手机号码
	 */
	public static boolean isMobile(String str) {
		return str != null && MOBILE.matcher(str.trim()).matches();
	}

	/**
	 * True when every character is ASCII (below 128); null gives false, "" gives true.
	 */
	public static boolean isASCII(String str) {
		if (str == null) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True for a non-empty string of the digits 0-9 only.
	 */
	public static boolean isDigit(String str) {
		if (isEmpty(str)) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * @Title: isEmail
	 * @Description: 是否邮箱地址
	 */
	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str.trim()).matches();
	}

	/**
	 * Length counted the GBK way: an ASCII character is one byte, any other character two.
	 * null gives 0.
	 */
	public static int getBytesLength(String str) {
		if (str == null) {
			return 0;
		}
		int len = 0;
		for (int i = 0; i < str.length(); i++) {
			len += str.charAt(i) > 127 ? 2 : 1;
		}
		return len;
	}

	/**
	 * Cuts str to its first n characters and appends suffix; a string of at most n characters
	 * is returned as it is. null gives "".
	 */
	public static String ellipsis(String str, int n, String suffix) {
		if (str == null) {
			return "";
		}
		if (str.length() <= n) {
			return str;
		}
		return str.substring(0, n) + (suffix == null ? "" : suffix);
	}
}
