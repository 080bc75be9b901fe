package stub;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The audio upload and the music files, on the Tuita host, kept in memory.
 *
 * - POST /upload/audio (protocol.md §5: multipart with token, sdid, post_type and the file upFile):
 *   stores the MP3 (at most 2 MB) of a signed-in account and answers {"errno":0,"error":"","data":
 *   {"fileName","dlUrl","PlayerFlashVar","Player"}}. The app reads the reply as Latin-1, so it is
 *   ASCII (other text as \\u escapes). GET /audio/{fileName} serves an upload.
 * - Post/create with post_type=record (SocialApi) must name in post_content.dlUrl an upload of the
 *   same account; the post's extra gets "audio" = that URL.
 * - GET /music/{name}: a music file, honouring Range (the multi-thread download asks a range per
 *   segment).
 *
 * Admin routes for tests: POST /_stub/music (name, and the file as multipart "file" or as a local
 * path) puts a music file; with break=N the next ranged request for it breaks off after N bytes of
 * the body (the rest of the transfer cannot be read, as when the connection drops); with down=1
 * every ranged request for it fails with 503, as when the network stays down.
 * GET /_stub/music/log?name=X lists the Range headers the file was asked with, in order ("" for a
 * request without one). GET /_stub/audio?sdid=N lists an account's uploads {"fileName", "size",
 * "post_type"}.
 */
class AudioSite {

	static final long MAX_SIZE = 2 * 1024 * 1024;

	static class Upload {
		String sdid;
		String fileName;
		String type;
		byte[] data;
	}

	private final Accounts mAccounts;
	private final Map<String, Upload> mUploads = new LinkedHashMap<String, Upload>();
	private final Map<String, byte[]> mMusic = new HashMap<String, byte[]>();
	private final Map<String, Integer> mBreaks = new HashMap<String, Integer>();
	private final Set<String> mDown = new HashSet<String>();
	private final Map<String, List<String>> mRanges = new HashMap<String, List<String>>();
	private int mNextId = 1;

	AudioSite(StubServer server) {
		mAccounts = server.accounts;
		server.route(TuitaSite.HOST, "/upload/audio", this::upload);
		server.route(TuitaSite.HOST, "/audio/*", this::audio);
		server.route(TuitaSite.HOST, "/music/*", this::music);
		server.route(TuitaSite.HOST, "/_stub/music", this::adminMusic);
		server.route(TuitaSite.HOST, "/_stub/music/log", this::adminMusicLog);
		server.route(TuitaSite.HOST, "/_stub/audio", this::adminAudio);
		SocialApi.postType("record", this::checkRecord);
	}

	/** JSON with every character above '~' written as a \\u escape. */
	private static void asciiJson(Call call, Object value) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (char c : Json.write(value).toCharArray())
			sb.append(c > '~' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		call.send(200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.US_ASCII));
	}

	private static boolean isMp3(byte[] d) {
		return d.length > 3 && ((d[0] == 'I' && d[1] == 'D' && d[2] == '3')
				|| ((d[0] & 0xff) == 0xff && (d[1] & 0xe0) == 0xe0));
	}

	private void upload(Call call) throws Exception {
		Accounts.Account a = mAccounts.byToken(call.param("token"));
		byte[] data = call.files.get("upFile");
		if (a == null || !a.sdid.equals(call.param("sdid"))) {
			asciiJson(call, Json.obj("errno", TuitaSite.ERR_NEED_LOGIN, "error", "登录已失效，请重新登录"));
			return;
		}
		String error = data == null ? "没有文件" : data.length > MAX_SIZE ? "文件过大" : !isMp3(data) ? "不是mp3文件" : null;
		if (error != null) {
			asciiJson(call, Json.obj("errno", TuitaSite.ERR_FAILED, "error", error));
			return;
		}
		Upload u = new Upload();
		u.sdid = a.sdid;
		u.type = call.param("post_type", "");
		u.data = data;
		synchronized (this) {
			u.fileName = a.sdid + "-" + (mNextId++) + ".mp3";
			mUploads.put(u.fileName, u);
		}
		String dlUrl = "http://" + TuitaSite.HOST + "/audio/" + u.fileName;
		asciiJson(call, Json.obj("errno", 0, "error", "", "data", Json.obj("fileName", u.fileName, "dlUrl", dlUrl,
				"PlayerFlashVar", "file=" + URLEncoder.encode(dlUrl, "UTF-8"), "Player",
				"http://" + TuitaSite.HOST + "/player.swf")));
	}

	private void audio(Call call) throws Exception {
		Upload u;
		synchronized (this) {
			u = mUploads.get(call.path.substring("/audio/".length()));
		}
		if (u == null)
			call.status(404, "no such file " + call.path);
		else
			call.file(u.data, "audio/mpeg");
	}

	private String checkRecord(Call call, Accounts.Account a, SocialApi.Post post) throws Exception {
		Object content = Json.parse(post.content);
		Object dlUrl = content instanceof Map ? ((Map<?, ?>) content).get("dlUrl") : null;
		String prefix = "http://" + TuitaSite.HOST + "/audio/";
		Upload u = null;
		if (dlUrl instanceof String && ((String) dlUrl).startsWith(prefix)) {
			synchronized (this) {
				u = mUploads.get(((String) dlUrl).substring(prefix.length()));
			}
		}
		if (u == null || !u.sdid.equals(a.sdid))
			return "录音文件不存在";
		post.extra.put("audio", dlUrl);
		return null;
	}

	private void music(Call call) throws Exception {
		String name = call.path.substring("/music/".length());
		String range = call.header("Range");
		byte[] data;
		Integer breakAt = null;
		boolean down;
		synchronized (this) {
			down = range != null && mDown.contains(name);
			data = mMusic.get(name);
			if (data != null) {
				List<String> log = mRanges.get(name);
				if (log == null)
					mRanges.put(name, log = new ArrayList<String>());
				log.add(range == null ? "" : range);
				if (range != null)
					breakAt = mBreaks.remove(name);
			}
		}
		if (data == null) {
			call.status(404, "no such file " + call.path);
			return;
		}
		if (down) {
			call.status(503, "network down");
			return;
		}
		if (breakAt == null) {
			call.file(data, "audio/mpeg");
			return;
		}
		// A chunked body whose second chunk-size line is not a number: the client reads breakAt
		// bytes, then fails with an IOException.
		int from = Integer.parseInt(range.substring(6).split("-")[0].trim());
		int n = Math.min(breakAt, data.length - from);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(data, from, n);
		body.write("\r\nxx\r\n".getBytes(StandardCharsets.US_ASCII));
		call.ex.getResponseHeaders().set("Transfer-Encoding", "chunked");
		call.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		call.send(206, "audio/mpeg", body.toByteArray());
	}

	private void adminMusic(Call call) throws Exception {
		String name = call.param("name");
		byte[] data = call.files.get("file");
		if (data == null && call.param("path") != null)
			data = Files.readAllBytes(Paths.get(call.param("path")));
		synchronized (this) {
			mMusic.put(name, data);
			mRanges.remove(name);
			if (call.param("break") != null)
				mBreaks.put(name, Integer.parseInt(call.param("break")));
			else
				mBreaks.remove(name);
			if ("1".equals(call.param("down")))
				mDown.add(name);
			else
				mDown.remove(name);
		}
		call.json(Json.obj("ok", name != null && data != null, "url", "http://" + TuitaSite.HOST + "/music/" + name));
	}

	private synchronized void adminMusicLog(Call call) throws Exception {
		List<String> log = mRanges.get(call.param("name", ""));
		call.json(log == null ? new ArrayList<Object>() : new ArrayList<Object>(log));
	}

	private synchronized void adminAudio(Call call) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (Upload u : mUploads.values())
			if (u.sdid.equals(call.param("sdid")))
				list.add(Json.obj("fileName", u.fileName, "size", u.data.length, "post_type", u.type));
		call.json(list);
	}
}
