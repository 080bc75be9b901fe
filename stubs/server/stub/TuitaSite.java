package stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Stand-in for the Tuita site (tuita.example): the login family, the session keep-alive, the
 * update check and the service API /api/{Service}/{api}. Answers are {"errno","error","data"}
 * JSON. Other stand-ins add service APIs with TuitaSite.of(server).api("Service/api", handler);
 * the dispatcher checks the token first (errno 1 for an unknown one, which the app's page bridge
 * treats as "log in again").
 *
 * Update check: POST /update/check (version, appid, channel, client) answers
 * data {"update":1,"version","url","msg","force":0|1} when the stub holds a newer version, else
 * {"update":0}; the APK is served from /update/tuita-{version}.apk (with Range support).
 *
 * Admin routes for tests, on the same host:
 * POST /_stub/update (version, msg, force=0|1, and the APK as multipart file "apk" or as a local
 * file apk_path) sets the offered update; GET /_stub/reports lists the sys/msgreport reports;
 * GET /_stub/session?sdid=N gives {"updates": keep-alive count, "last": ms};
 * GET /_stub/expire?sdid=N ends the account's sessions (its tokens are refused from then on).
 */
public class TuitaSite {

	/** Serves one service API call for a signed-in account. */
	public interface Api {
		void serve(Call call, Accounts.Account account) throws Exception;
	}

	public static final String HOST = System.getProperty("tuita.server", "tuita.example");
	/** TuitaApplication.getActivateKey(): the 3DES key of the mobile login's "encrypt" field. */
	static final String ACTIVATE_KEY = "TUITA_ACTIVATE_KEY_24_BY";

	public static final int ERR_NEED_LOGIN = 1;
	public static final int ERR_FAILED = 2;
	public static final int ERR_NO_API = 404;

	private static final Map<StubServer, TuitaSite> sSites = new HashMap<StubServer, TuitaSite>();

	private final Accounts mAccounts;
	private final Map<String, Api> mApis = new HashMap<String, Api>();
	private final List<Object> mReports = new ArrayList<Object>();
	private final Map<String, long[]> mSessionUpdates = new HashMap<String, long[]>();

	private String mUpdateVersion = null;
	private String mUpdateMsg = "";
	private boolean mUpdateForce = false;
	private byte[] mUpdateApk = null;

	/** The Tuita site of a server, to add service APIs to. */
	public static synchronized TuitaSite of(StubServer server) {
		return sSites.get(server);
	}

	public TuitaSite(StubServer server) {
		synchronized (TuitaSite.class) {
			sSites.put(server, this);
		}
		mAccounts = server.accounts;
		server.route(HOST, "/login", this::login);
		server.route(HOST, "/mobile/login", this::mobileLogin);
		server.route(HOST, "/mobile/activate", this::mobileActivate);
		server.route(HOST, "/mobile/isActivated", this::mobileIsActivated);
		server.route(HOST, "/session/update", this::sessionUpdate);
		server.route(HOST, "/update/check", this::updateCheck);
		server.route(HOST, "/update/*", this::updateApk);
		server.route(HOST, "/api/*", this::dispatch);
		server.route(HOST, "/_stub/update", this::adminUpdate);
		server.route(HOST, "/_stub/reports", this::adminReports);
		server.route(HOST, "/_stub/session", this::adminSession);
		server.route(HOST, "/_stub/expire", this::adminExpire);

		api("Blog/activate", this::blogActivate);
		api("sys/msgreport", this::msgReport);
	}

	/** Adds (or replaces) the handler of one service API, e.g. "Friend/follow". */
	public void api(String serviceSlashApi, Api handler) {
		synchronized (mApis) {
			mApis.put(serviceSlashApi, handler);
		}
	}

	/* ------------- login family ------------- */

	/** The login answer: a new token, the blog title (null until activated), the friend count. */
	private void loggedIn(Call call, Accounts.Account a) throws Exception {
		String token = mAccounts.newToken(a);
		call.ok(Json.obj("token", token, "blog_title", a.nickname.isEmpty() ? null : a.nickname,
				"friendCount", a.follows.size()));
	}

	/** Login with the sign-in server's ticket (AuthenticID) for the sdid. */
	private void login(Call call) throws Exception {
		Accounts.Account a = mAccounts.bySdid(call.param("sdid"));
		String authId = call.param("authId");
		if (a == null || a.authId == null || !a.authId.equals(authId)) {
			call.fail(ERR_FAILED, "登录验证失败，请重新登录");
			return;
		}
		loggedIn(call, a);
	}

	/** "sdid|mobile|deviceId" from the encrypt field, or null when it cannot be read. */
	private static String[] decrypt(Call call, int parts) {
		try {
			String hex = call.param("encrypt", "");
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede")
					.generateSecret(new DESedeKeySpec(ACTIVATE_KEY.getBytes(StandardCharsets.UTF_8))));
			String[] fields = new String(cipher.doFinal(data), StandardCharsets.UTF_8).split("\\|", -1);
			return fields.length == parts ? fields : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The account the encrypt field names, checked against its mobile; answers the failure. */
	private Accounts.Account mobileAccount(Call call, String[] f) throws Exception {
		Accounts.Account a = f == null ? null : mAccounts.bySdid(f[0]);
		if (a == null || a.mobile == null || !a.mobile.equals(f[1])) {
			call.fail(ERR_FAILED, "账号信息错误");
			return null;
		}
		return a;
	}

	/** Login by mobile on the device the account was activated on. */
	private void mobileLogin(Call call) throws Exception {
		String[] f = decrypt(call, 3);
		Accounts.Account a = mobileAccount(call, f);
		if (a == null)
			return;
		if (a.nickname.isEmpty()) {
			call.fail(ERR_FAILED, "账号未激活");
			return;
		}
		if (a.deviceId == null || !a.deviceId.equals(f[2])) {
			call.fail(ERR_FAILED, "请在激活的手机上登录");
			return;
		}
		loggedIn(call, a);
	}

	/** Activates the account with a nickname (an activated one keeps its own) and logs in. */
	private void mobileActivate(Call call) throws Exception {
		String[] f = decrypt(call, 3);
		Accounts.Account a = mobileAccount(call, f);
		if (a == null)
			return;
		String nickname = call.param("nickname", "").trim();
		synchronized (mAccounts) {
			if (a.nickname.isEmpty()) {
				String error = nicknameError(a, nickname);
				if (error != null) {
					call.fail(ERR_FAILED, error);
					return;
				}
				a.nickname = nickname;
			}
			a.deviceId = f[2];
		}
		loggedIn(call, a);
	}

	private void mobileIsActivated(Call call) throws Exception {
		String[] f = decrypt(call, 2);
		Accounts.Account a = f == null || !"judgeActivate".equals(f[1]) ? null : mAccounts.bySdid(f[0]);
		if (a == null) {
			call.fail(ERR_FAILED, "账号不存在");
			return;
		}
		call.ok(a.nickname.isEmpty() ? 0 : 1);
	}

	private void sessionUpdate(Call call) throws Exception {
		Accounts.Account a = mAccounts.byToken(call.param("token"));
		if (a == null) {
			call.fail(ERR_NEED_LOGIN, "登录已失效，请重新登录");
			return;
		}
		synchronized (mSessionUpdates) {
			long[] u = mSessionUpdates.get(a.sdid);
			if (u == null)
				mSessionUpdates.put(a.sdid, u = new long[2]);
			u[0]++;
			u[1] = System.currentTimeMillis();
		}
		call.ok(null);
	}

	/* ------------- update ------------- */

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q))
					: p.compareTo(q);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private synchronized void updateCheck(Call call) throws Exception {
		String version = call.param("version", "");
		if (mUpdateVersion == null || mUpdateApk == null || compareVersions(mUpdateVersion, version) <= 0) {
			call.ok(Json.obj("update", 0));
			return;
		}
		call.ok(Json.obj("update", 1, "version", mUpdateVersion, "url",
				"http://" + HOST + "/update/tuita-" + mUpdateVersion + ".apk", "msg", mUpdateMsg,
				"force", mUpdateForce ? 1 : 0));
	}

	private void updateApk(Call call) throws Exception {
		byte[] apk;
		synchronized (this) {
			apk = mUpdateVersion != null && call.path.equals("/update/tuita-" + mUpdateVersion + ".apk")
					? mUpdateApk : null;
		}
		if (apk == null)
			call.status(404, "no such file " + call.path);
		else
			call.file(apk, "application/vnd.android.package-archive");
	}

	/* ------------- service API ------------- */

	private void dispatch(Call call) throws Exception {
		Accounts.Account a = mAccounts.byToken(call.param("token"));
		if (a == null) {
			call.fail(ERR_NEED_LOGIN, "登录已失效，请重新登录");
			return;
		}
		String key = call.path.substring("/api/".length());
		Api handler;
		synchronized (mApis) {
			handler = mApis.get(key);
		}
		if (handler == null)
			call.fail(ERR_NO_API, "no such api: " + key);
		else
			handler.serve(call, a);
	}

	/** Why a nickname cannot be used, or null when it can. */
	private String nicknameError(Accounts.Account a, String nickname) {
		if (nickname.isEmpty())
			return "昵称不能为空";
		Accounts.Account other = mAccounts.byNickname(nickname);
		if (other != null && other != a)
			return "昵称已被使用";
		return null;
	}

	private void blogActivate(Call call, Accounts.Account a) throws Exception {
		String nickname = call.param("nickname", "").trim();
		synchronized (mAccounts) {
			if (!a.nickname.isEmpty()) {
				call.fail(ERR_FAILED, "账号已激活");
				return;
			}
			String error = nicknameError(a, nickname);
			if (error != null) {
				call.fail(ERR_FAILED, error);
				return;
			}
			a.nickname = nickname;
		}
		call.ok(Json.obj("blog_title", nickname));
	}

	private void msgReport(Call call, Accounts.Account a) throws Exception {
		synchronized (mReports) {
			mReports.add(Json.obj("sdid", a.sdid, "msgtype", call.param("msgtype", ""), "content",
					call.param("content", ""), "time", System.currentTimeMillis()));
		}
		call.ok(null);
	}

	/* ------------- admin routes for tests ------------- */

	private void adminUpdate(Call call) throws Exception {
		byte[] apk = call.files.get("apk");
		String path = call.param("apk_path");
		if (apk == null && path != null)
			apk = Files.readAllBytes(Paths.get(path));
		synchronized (this) {
			mUpdateVersion = call.param("version");
			mUpdateMsg = call.param("msg", "");
			mUpdateForce = "1".equals(call.param("force"));
			mUpdateApk = apk;
		}
		call.json(Json.obj("ok", mUpdateVersion != null && apk != null));
	}

	private void adminReports(Call call) throws Exception {
		synchronized (mReports) {
			call.json(new ArrayList<Object>(mReports));
		}
	}

	private void adminSession(Call call) throws Exception {
		long[] u;
		synchronized (mSessionUpdates) {
			u = mSessionUpdates.get(call.param("sdid", ""));
		}
		call.json(Json.obj("updates", u == null ? 0 : u[0], "last", u == null ? 0 : u[1]));
	}

	private void adminExpire(Call call) throws Exception {
		Accounts.Account a = mAccounts.bySdid(call.param("sdid", ""));
		if (a != null)
			mAccounts.dropTokens(a);
		call.json(Json.obj("ok", a != null));
	}
}
