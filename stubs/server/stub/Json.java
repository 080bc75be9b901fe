package stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON writer and reader for the stub server (JDK only). Objects are Maps, arrays are
 * Lists, numbers are Long or Double; a Raw value is written as the JSON text it holds.
 */
public class Json {

	/** JSON text written as it is, e.g. a post body the app sent as JSON. */
	public static class Raw {
		final String text;

		public Raw(String text) {
			this.text = text;
		}
	}

	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	public static List<Object> arr(Object... items) {
		return new ArrayList<Object>(Arrays.asList(items));
	}

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Raw) {
			sb.append(((Raw) v).text);
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof Iterable) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	/* ------------- reader ------------- */

	public static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.pos != text.length())
			throw new IllegalArgumentException("trailing text at " + p.pos);
		return v;
	}

	private final String s;
	private int pos;

	private Json(String s) {
		this.s = s;
	}

	private void ws() {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
			pos++;
	}

	private void expect(char c) {
		ws();
		if (pos >= s.length() || s.charAt(pos) != c)
			throw new IllegalArgumentException("expected " + c + " at " + pos);
		pos++;
	}

	private Object value() {
		ws();
		char c = s.charAt(pos);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			pos++;
			ws();
			if (s.charAt(pos) == '}') {
				pos++;
				return m;
			}
			do {
				ws();
				String k = string();
				expect(':');
				m.put(k, value());
				ws();
			} while (s.charAt(pos++) == ',');
			if (s.charAt(pos - 1) != '}')
				throw new IllegalArgumentException("expected } at " + pos);
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<Object>();
			pos++;
			ws();
			if (s.charAt(pos) == ']') {
				pos++;
				return l;
			}
			do {
				l.add(value());
				ws();
			} while (s.charAt(pos++) == ',');
			if (s.charAt(pos - 1) != ']')
				throw new IllegalArgumentException("expected ] at " + pos);
			return l;
		}
		if (c == '"')
			return string();
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, pos)) {
				pos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = pos;
		while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
			pos++;
		String num = s.substring(start, pos);
		if (num.isEmpty())
			throw new IllegalArgumentException("unexpected " + c + " at " + pos);
		return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c == '\\') {
				char e = s.charAt(pos++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
					pos += 4;
					break;
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
	}
}
