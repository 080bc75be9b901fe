/*
 * Converts any object to a String, Double, Long or Integer by parsing its toString() text. It
 * returns the caller's default for null input or when parsing throws, so callers need neither null
 * checks nor exception handling.
 */
package com.quararex.util;

/**
 * 如字符串，转数字时无需判空异常
 * */
public class Coercion {

	public static String toString(Object obj, String def) {
		return obj == null ? def : obj.toString();
	}

	public static Double toDouble(Object obj, Double def) {
		if (obj == null) {
			return def;
		} else {
			try {
				String strug = obj.toString();
				return Double.parseDouble(strug);
			} catch (Exception e) {
				e.printStackTrace();
				return def;
			}
		}
	}

	public static Long toLong(Object obj, Long def) {
		if (obj == null) {
			return def;
		} else {
			try {
				String strug = obj.toString();
				return Long.parseLong(strug);
			} catch (Exception e) {
				e.printStackTrace();
				return def;
			}
		}
	}

	public static Integer toInteger(Object obj, Integer def) {
		if (obj == null) {
			return def;
		} else {
			try {
				String strug = obj.toString();
				// Example: "12" gives 12, while "12.5" fails parseInt and yields def.
				return Integer.parseInt(strug);
			} catch (Exception e) {
				e.printStackTrace();
				return def;
			}
		}
	}

}
