package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The app store of the recommend module: r.appstore.example and its image hosts.
 * It answers from a catalogue of free apps: the apps of stubs/data/appstore/apps.json (if present)
 * at start, and those a test puts. The wire format is that of protocol.md section 9.
 *
 * API (r.appstore.example): POST /api/toplistupdatelist {topData:[app], others:[app]};
 * GET /api/packagelist {data:[{appPkgName}]}; GET /api/queryNotify {resultCode, timestamp, msg,
 * url}; GET /api/appdetail?appreco=ID {resultCode, data:app}; POST /api/uploadactionlog and
 * /api/uploadappinfo {resultCode:0}, kept in the log. APKs: GET /apk/PKG.apk, with
 * "Range: bytes=N-" answered by 206. Images (any of the image hosts): /icon/ID.png and
 * /shot/ID_N.png, a plain PNG for each app of the catalogue.
 *
 * Admin routes (r.appstore.example): POST /_stub/reset empties the catalogue, the log and the
 * notice; POST /_stub/app (id, name, pkg, author, desc, size in bytes, shots, sort, top=0|1,
 * version, code, delay = ms between 4 KB chunks of the APK) adds or replaces an app; POST
 * /_stub/fail (list=0|1) makes the list answer 500; POST /_stub/notify (msg, url) sets the notice;
 * GET /_stub/log gives one line per APK request ("apk ID full|bytes=N-") and upload
 * ("actionlog LOG", "appinfo MODEL PAKNAMES").
 */
public class AppStore {

	static final String HOST = "r.appstore.example";
	static final String[] IMAGE_HOSTS = { "images.example", "res.recommend.example", "res.m.appstore.example",
			"res.m.example" };
	private static final int CHUNK = 4096;

	/** One app of the catalogue. */
	static class App {
		String id, name, pkg, author, desc, version;
		int size, shots, sort, code, delay;
		boolean top;
	}

	private final Map<String, App> mApps = new LinkedHashMap<String, App>();
	private final List<String> mLog = new ArrayList<String>();
	private boolean mListFails = false;
	private String mNotifyMsg = "";
	private String mNotifyUrl = "";
	private long mNotifyTime = 0;

	AppStore(StubServer server) {
		loadCatalogue();
		server.route(HOST, "/api/toplistupdatelist", this::appList);
		server.route(HOST, "/api/packagelist", this::packageList);
		server.route(HOST, "/api/queryNotify", this::queryNotify);
		server.route(HOST, "/api/appdetail", this::appDetail);
		server.route(HOST, "/api/uploadactionlog", call -> {
			log("actionlog " + call.param("log", ""));
			call.json(Json.obj("resultCode", 0));
		});
		server.route(HOST, "/api/uploadappinfo", call -> {
			log("appinfo " + call.param("model", "") + " " + call.param("paknames", ""));
			call.json(Json.obj("resultCode", 0));
		});
		server.route(HOST, "/apk/*", this::apk);
		for (String host : IMAGE_HOSTS)
			server.route(host, "/*", this::image);

		server.route(HOST, "/_stub/reset", call -> {
			synchronized (this) {
				mApps.clear();
				mLog.clear();
				mListFails = false;
				mNotifyMsg = mNotifyUrl = "";
			}
			call.text("ok");
		});
		server.route(HOST, "/_stub/app", call -> {
			put(call.params);
			call.text("ok");
		});
		server.route(HOST, "/_stub/fail", call -> {
			synchronized (this) {
				mListFails = "1".equals(call.param("list"));
			}
			call.text("ok");
		});
		server.route(HOST, "/_stub/notify", call -> {
			synchronized (this) {
				mNotifyMsg = call.param("msg", "");
				mNotifyUrl = call.param("url", "");
				mNotifyTime = System.currentTimeMillis();
			}
			call.text("ok");
		});
		server.route(HOST, "/_stub/log", call -> {
			synchronized (this) {
				call.text(String.join("\n", mLog));
			}
		});
	}

	/** The APK bytes of an app: a zip signature, then a pattern that differs per app and offset. */
	public static byte[] apk(String id, int size) {
		byte[] data = new byte[size];
		int seed = id.hashCode();
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 31 + (i >> 8) + seed);
		byte[] sig = { 'P', 'K', 3, 4 };
		System.arraycopy(sig, 0, data, 0, Math.min(4, size));
		return data;
	}

	private void loadCatalogue() {
		File file = new File(System.getProperty("stub.data", "stubs/data"), "appstore/apps.json");
		if (!file.isFile())
			return;
		try {
			for (Object o : (List<?>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
				Map<String, String> fields = new LinkedHashMap<String, String>();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
					fields.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
				put(fields);
			}
		} catch (Exception e) {
			System.err.println("appstore: bad " + file + ": " + e);
		}
	}

	private synchronized void put(Map<String, String> f) {
		App a = new App();
		a.id = f.get("id");
		a.name = f.containsKey("name") ? f.get("name") : "App " + a.id;
		a.pkg = f.containsKey("pkg") ? f.get("pkg") : "com.example.app" + a.id;
		a.author = f.containsKey("author") ? f.get("author") : "Example Studio";
		a.desc = f.containsKey("desc") ? f.get("desc") : a.name + ", a free app.";
		a.version = f.containsKey("version") ? f.get("version") : "1.0";
		a.size = Integer.parseInt(f.containsKey("size") ? f.get("size") : "65536");
		a.shots = Integer.parseInt(f.containsKey("shots") ? f.get("shots") : "2");
		a.sort = Integer.parseInt(f.containsKey("sort") ? f.get("sort") : String.valueOf(mApps.size() + 1));
		a.code = Integer.parseInt(f.containsKey("code") ? f.get("code") : "1");
		a.delay = Integer.parseInt(f.containsKey("delay") ? f.get("delay") : "0");
		a.top = "1".equals(f.get("top"));
		mApps.put(a.id, a);
	}

	private synchronized void log(String line) {
		mLog.add(line);
	}

	/** The app object of protocol.md: every required field, as strings and ints. */
	private static Map<String, Object> json(App a) {
		StringBuilder shots = new StringBuilder();
		for (int i = 1; i <= a.shots; i++)
			shots.append(i > 1 ? ";" : "").append("/shot/").append(a.id).append('_').append(i).append(".png");
		return Json.obj("appPkgName", a.pkg, "appid", a.id, "appName", a.name, "appDesc", a.desc, "appauthor",
				a.author, "appIconPath", "/icon/" + a.id + ".png", "appPicturePath", shots.toString(), "appSize",
				(a.size + 1023) / 1024 + "KB", "appPkgVersionName", a.version, "appPkgVersionCode", a.code,
				"appDownPath", "http://" + HOST + "/apk/" + a.pkg + ".apk", "appLanguage", "中文", "appCreateTime",
				"2012-06-01", "appDownNum", 100 * a.sort, "appSortNO", a.sort);
	}

	private synchronized void appList(Call call) throws IOException {
		if (mListFails) {
			call.status(500, "list unavailable");
			return;
		}
		List<Object> top = new ArrayList<Object>();
		List<Object> others = new ArrayList<Object>();
		for (App a : mApps.values())
			(a.top ? top : others).add(json(a));
		call.json(Json.obj("topData", top, "others", others));
	}

	private synchronized void packageList(Call call) throws IOException {
		List<Object> data = new ArrayList<Object>();
		for (App a : mApps.values())
			data.add(Json.obj("appPkgName", a.pkg));
		call.json(Json.obj("data", data));
	}

	private synchronized void queryNotify(Call call) throws IOException {
		call.json(Json.obj("resultCode", 0, "timestamp", String.valueOf(mNotifyTime), "msg", mNotifyMsg, "url",
				mNotifyUrl));
	}

	private synchronized void appDetail(Call call) throws IOException {
		App a = mApps.get(call.param("appreco", ""));
		if (a == null)
			call.json(Json.obj("resultCode", 1, "msg", "no such app"));
		else
			call.json(Json.obj("resultCode", 0, "data", json(a)));
	}

	private synchronized App byPkgFile(String name) {
		for (App a : mApps.values())
			if (name.equals(a.pkg + ".apk"))
				return a;
		return null;
	}

	/** Sends the APK from the Range start, CHUNK bytes at a time with the app's delay between. */
	private void apk(Call call) throws Exception {
		App a = byPkgFile(call.path.substring("/apk/".length()));
		if (a == null) {
			call.status(404, "no such apk");
			return;
		}
		String range = call.header("Range");
		log("apk " + a.id + " " + (range == null ? "full" : range));
		byte[] data = apk(a.id, a.size);
		int from = 0;
		if (range != null && range.startsWith("bytes="))
			from = Integer.parseInt(range.substring(6).split("-")[0].trim());
		if (from >= data.length) {
			call.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			call.send(416, "text/plain", new byte[0]);
			return;
		}
		call.ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		call.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from > 0)
			call.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		call.ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
		OutputStream out = call.ex.getResponseBody();
		try {
			for (int i = from; i < data.length; i += CHUNK) {
				out.write(data, i, Math.min(CHUNK, data.length - i));
				out.flush();
				if (a.delay > 0)
					Thread.sleep(a.delay);
			}
			out.close();
		} catch (IOException e) {
			// the client went away: the size probe, or a paused download
		}
	}

	/** A plain PNG for the icon or a screenshot of an app in the catalogue. */
	private void image(Call call) throws IOException {
		String name = call.path.substring(call.path.lastIndexOf('/') + 1);
		String id = name.replaceAll("(_\\d+)?\\.png$", "");
		boolean known;
		synchronized (this) {
			known = mApps.containsKey(id) && (call.path.startsWith("/icon/") || call.path.startsWith("/shot/"));
		}
		if (!known) {
			call.status(404, "no such image");
			return;
		}
		boolean icon = call.path.startsWith("/icon/");
		BufferedImage img = new BufferedImage(icon ? 48 : 120, icon ? 48 : 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		call.send(200, "image/png", out.toByteArray());
	}
}
