package com.quararex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * URLUtil <br>
 * URL 参数处理
 */
public class URLUtil {

	/**
	 * Drops the query ("?" and all after it). Returns null when url is null or nothing is left.
	 */
	public static String trimParams(String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		String trimmed = q < 0 ? url : url.substring(0, q);
		return trimmed.length() == 0 ? null : trimmed;
	}

	/**
	 * Parses "k1=v1&k2=v2" into a map; names and values are URL-decoded with charset, and a
	 * repeated name collects all its values in order. A part without "=" gets the value "".
	 */
	public static Map<String, String[]> getParamsMap(String query, String charset) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		if (StringUtil.isEmpty(query)) {
			return map;
		}
		String[] parts = query.trim().split("&");
		for (String part : parts) {
			if (part.length() == 0) {
				continue;
			}
			int eq = part.indexOf('=');
			String name = decode(eq < 0 ? part : part.substring(0, eq), charset);
			String value = eq < 0 ? "" : decode(part.substring(eq + 1), charset);
			String[] old = map.get(name);
			if (old == null) {
				map.put(name, new String[] { value });
			} else {
				String[] values = new String[old.length + 1];
				System.arraycopy(old, 0, values, 0, old.length);
				values[old.length] = value;
				map.put(name, values);
			}
		}
		return map;
	}

	private static String decode(String s, String charset) {
		try {
			return URLDecoder.decode(s, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}
	}
}
