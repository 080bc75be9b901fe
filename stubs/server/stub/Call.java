package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the stub server: its host, path, parameters (query, url-encoded form and the
 * text parts of a multipart body, merged), uploaded files, and the ways to answer it.
 */
public class Call {
	public final HttpExchange ex;
	public final String method;
	public final String host;
	public final String path;
	public final byte[] body;
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	/** Multipart file parts: field name to bytes; their file names in fileNames. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	public final Map<String, String> fileNames = new LinkedHashMap<String, String>();

	Call(HttpExchange ex) throws IOException {
		this.ex = ex;
		method = ex.getRequestMethod();
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
		path = ex.getRequestURI().getRawPath();
		body = readAll(ex.getRequestBody());
		parseQuery(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		String type = header("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			Multipart.parse(this, type);
		else if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded")))
			parseQuery(new String(body, StandardCharsets.ISO_8859_1), charsetOf(type));
	}

	private static Charset charsetOf(String type) {
		if (type != null && type.toLowerCase().contains("charset=")) {
			String cs = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
			return Charset.forName(cs.split(";")[0]);
		}
		return StandardCharsets.UTF_8;
	}

	private void parseQuery(String q, Charset cs) throws IOException {
		if (q == null)
			return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, cs.name()), URLDecoder.decode(v, cs.name()));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public String header(String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String def) {
		String v = params.get(name);
		return v == null ? def : v;
	}

	/* ------------- answers ------------- */

	public void send(int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	public void status(int status, String text) {
		try {
			send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the client went away
		}
	}

	public void text(String text) throws IOException {
		send(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public void html(String html) throws IOException {
		send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	public void json(Object value) throws IOException {
		send(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
	}

	/** The Tuita API's success answer: {"errno":0,"data":...}. */
	public void ok(Object data) throws IOException {
		json(Json.obj("errno", 0, "error", "", "data", data));
	}

	/** The Tuita API's failure answer: {"errno":n,"error":"..."}. */
	public void fail(int errno, String error) throws IOException {
		json(Json.obj("errno", errno, "error", error));
	}

	/** Serves a file's bytes, honouring a "Range: bytes=a-b" or "bytes=a-" request with 206. */
	public void file(byte[] data, String type) throws IOException {
		String range = header("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=")) {
			send(200, type, data);
			return;
		}
		String[] ab = range.substring(6).split("-", -1);
		int from = Integer.parseInt(ab[0].trim());
		int to = ab[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ab[1].trim()), data.length - 1);
		if (from >= data.length || from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(416, type, new byte[0]);
			return;
		}
		byte[] part = new byte[to - from + 1];
		System.arraycopy(data, from, part, 0, part.length);
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(206, type, part);
	}
}
