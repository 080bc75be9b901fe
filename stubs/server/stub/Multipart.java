package stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Splits a multipart/form-data body into text parameters and file parts. It accepts a body whose
 * last delimiter has no closing "--", as the app's uploader sends it.
 */
class Multipart {

	static void parse(Call call, String contentType) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = call.body;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			int end = next < 0 ? body.length : next;
			part(call, Arrays.copyOfRange(body, start, end));
			pos = next;
		}
	}

	private static void part(Call call, byte[] part) {
		byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int h = indexOf(part, sep, 0);
		if (h < 0)
			return;
		String headers = new String(part, 0, h, StandardCharsets.ISO_8859_1);
		int dataEnd = part.length;
		if (dataEnd - 2 >= h + 4 && part[dataEnd - 2] == '\r' && part[dataEnd - 1] == '\n')
			dataEnd -= 2;
		byte[] data = Arrays.copyOfRange(part, h + 4, dataEnd);
		String name = attr(headers, "name");
		String fileName = attr(headers, "filename");
		if (name == null)
			return;
		if (fileName != null) {
			call.files.put(name, data);
			call.fileNames.put(name, fileName);
		} else {
			call.params.put(name, new String(data, StandardCharsets.UTF_8));
		}
	}

	private static String attr(String headers, String key) {
		int i = headers.indexOf(";" + key + "=\"");
		int skip = key.length() + 3;
		if (i < 0) {
			i = headers.indexOf("; " + key + "=\"");
			skip++;
		}
		if (i < 0)
			return null;
		int from = i + skip;
		return headers.substring(from, headers.indexOf('"', from));
	}

	static int indexOf(byte[] data, byte[] pat, int from) {
		outer: for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (data[i + j] != pat[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
