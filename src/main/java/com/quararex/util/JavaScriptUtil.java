package com.quararex.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScriptUtil <br>
 * 与 WebView 页面交换的 JSON 文本及 JS 字符串处理
 */
public class JavaScriptUtil {

	/**
	 * @return the JSON text of an object holding only key: value
	 */
	public static String encodeJsonObject(String key, String value) {
		return encodeJsonObject(new Pair<String, Object>(key, value));
	}

	/**
	 * @return the JSON text of an object holding only the pair; a null value leaves "{}"
	 */
	public static String encodeJsonObject(Pair<String, Object> pair) {
		JSONObject obj = new JSONObject();
		try {
			obj.put(pair.getKey(), pair.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Sets key to value in the JSON object text. Text that is not a JSON object is replaced by a
	 * new object holding only that key.
	 */
	public static String putJsonString(String json, String key, String value) {
		JSONObject obj;
		try {
			obj = new JSONObject(json);
		} catch (Exception e) {
			obj = new JSONObject();
		}
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * @return the value of key as text, or null when the JSON is bad or the key is missing
	 */
	public static String getJsonString(String json, String key) {
		return getJsonString(json, key, null);
	}

	/**
	 * @return the value of key as text, or def when the JSON is bad or the key is missing or null
	 */
	public static String getJsonString(String json, String key, String def) {
		try {
			JSONObject obj = new JSONObject(json);
			if (!obj.has(key) || obj.isNull(key)) {
				return def;
			}
			return obj.get(key).toString();
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Escapes text for use inside a quoted JavaScript string literal; null gives "".
	 */
	public static String escape(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Keeps the text from the first "{" to the last "}". Text without such a pair is returned as
	 * it is (null stays null).
	 */
	public static String trimJsonObject(String str) {
		if (str == null) {
			return null;
		}
		int start = str.indexOf('{');
		int end = str.lastIndexOf('}');
		if (start < 0 || end < start) {
			return str;
		}
		return str.substring(start, end + 1);
	}
}
