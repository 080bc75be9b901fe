package stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the sign-in server (oa-server.example) that the sign-in SDK stand-in (OpenAPI)
 * talks to. Requests are form POSTs; every answer is the text "code^$^json": 0 success, 2 refused
 * (json has Message), 3 account exists (json has MobileNum), 4 session key refused. The config
 * answer is GZIP-compressed, as the SDK's HttpAsyncTask expects for that one URL. A number
 * registered with a country code other than 86 is kept (and answered) as "+" code number.
 *
 * Admin routes for tests, on the same host:
 * GET /_stub/sms?phone=N gives {"code": last registration code or null, "messages": [...]};
 * GET /_stub/confirm?phone=N confirms a pending password change (the owner's SMS reply);
 * GET|POST /_stub/account?name=&password=[&mobile=][&nickname=] creates an account.
 */
public class WoaSite {
	public static final String HOST = "oa-server.example";
	static final String BASE = "/WirelessOA/api/";
	/** The product id of the Tuita client at the sign-in server. */
	public static final String PRODUCT_ID = "791000010";
	/** The number the server's SMS come from. */
	public static final String SMS_GATEWAY = "1065750001";

	private final Accounts mAccounts;
	/** Phone number to the last registration code sent to it; it stays valid until the next. */
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final SecureRandom mRandom = new SecureRandom();

	public WoaSite(StubServer server) {
		mAccounts = server.accounts;
		server.route(HOST, BASE + "query/config_1_2_9", this::config);
		server.route(HOST, BASE + "login", this::login);
		server.route(HOST, BASE + "login/auto", this::autoLogin);
		server.route(HOST, BASE + "query/userinfo", this::userInfo);
		server.route(HOST, BASE + "password/modify", this::modifyPassword);
		server.route(HOST, BASE + "register/sms", this::registerBySim);
		server.route(HOST, BASE + "register/downsms", this::sendCode);
		server.route(HOST, BASE + "register/phone", this::registerByCode);
		server.route(HOST, BASE + "register/account", this::registerAccount);
		server.route(HOST, "/_stub/sms", this::adminSms);
		server.route(HOST, "/_stub/confirm", this::adminConfirm);
		server.route(HOST, "/_stub/account", this::adminAccount);
	}

	/**
	 * The SDK reads answers in the platform charset, so non-ASCII characters go out as JSON
	 * unicode escapes.
	 */
	private static String reply(int code, Map<String, Object> json) {
		StringBuilder sb = new StringBuilder(code + "^$^");
		for (char c : Json.write(json).toCharArray()) {
			if (c < 0x80)
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private static void answer(Call call, int code, Map<String, Object> json) throws Exception {
		call.text(reply(code, json));
	}

	private static void refuse(Call call, String message) throws Exception {
		answer(call, 2, Json.obj("Message", message));
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(mRandom.nextInt(10));
		return sb.toString();
	}

	private static Map<String, Object> info(Accounts.Account a) {
		return Json.obj("NumAccount", a.sdid, "LoginName", a.name, "MobileNum",
				a.mobile == null ? "" : a.mobile, "ProductID", PRODUCT_ID);
	}

	/** A signed-in answer: a new AuthenticID each time, which the Tuita login checks. */
	private static void signedIn(Call call, Accounts.Account a) throws Exception {
		synchronized (a) {
			a.authId = UUID.randomUUID().toString().replace("-", "");
			if (a.sessionKey == null)
				a.sessionKey = UUID.randomUUID().toString().replace("-", "");
		}
		Map<String, Object> json = info(a);
		json.put("AuthenticID", a.authId);
		json.put("SessionKey", a.sessionKey);
		answer(call, 0, json);
	}

	/** A new account for a mobile number; its password is sent to the number by SMS. */
	private Accounts.Account createForMobile(String mobile) {
		String password = digits(6);
		Accounts.Account a = mAccounts.create(mobile, password);
		if (a == null)
			return null;
		a.mobile = mobile;
		mAccounts.sendSms(SMS_GATEWAY, mobile, "注册成功，您的账号为" + mobile + "，密码为" + password + "。");
		return a;
	}

	/* ------------- the SDK's calls ------------- */

	private void config(Call call) throws Exception {
		String text = reply(0, Json.obj("ProductID", PRODUCT_ID, "Version", call.param("Version", "")));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		gz.write(text.getBytes(StandardCharsets.UTF_8));
		gz.close();
		call.send(200, "application/octet-stream", bytes.toByteArray());
	}

	private void login(Call call) throws Exception {
		Accounts.Account a = mAccounts.byNameOrMobile(call.param("LoginName"));
		if (a == null || !a.password.equals(call.param("Password"))) {
			refuse(call, "账号或密码错误");
			return;
		}
		signedIn(call, a);
	}

	private void autoLogin(Call call) throws Exception {
		Accounts.Account a = mAccounts.byNameOrMobile(call.param("LoginName"));
		String key = call.param("SessionKey");
		if (a == null || a.sessionKey == null || !a.sessionKey.equals(key)) {
			answer(call, 4, Json.obj("Message", "登录已失效，请重新登录"));
			return;
		}
		signedIn(call, a);
	}

	private void userInfo(Call call) throws Exception {
		Accounts.Account a = mAccounts.byNameOrMobile(call.param("LoginName"));
		if (a == null) {
			refuse(call, "账号不存在");
			return;
		}
		answer(call, 0, info(a));
	}

	/** The new password waits until the owner confirms it by SMS (/_stub/confirm). */
	private void modifyPassword(Call call) throws Exception {
		Accounts.Account a = mAccounts.byNameOrMobile(call.param("LoginName"));
		String password = call.param("NewPassword", "");
		if (a == null) {
			refuse(call, "账号不存在");
			return;
		}
		if (a.mobile == null || a.mobile.isEmpty()) {
			refuse(call, "该账号未绑定手机，无法修改密码");
			return;
		}
		if (password.isEmpty()) {
			refuse(call, "密码不能为空");
			return;
		}
		a.pendingPassword = password;
		mAccounts.sendSms(SMS_GATEWAY, a.mobile, "您正在修改账号" + a.name + "的密码，回复Y确认修改，如非本人操作请忽略。");
		answer(call, 0, Json.obj("LoginName", a.name, "MobileNum", a.mobile));
	}

	/** Registration by the SIM's own number (the SDK sends the number its uplink SMS came from). */
	private void registerBySim(Call call) throws Exception {
		String mobile = call.param("MobileNum", "");
		if (mobile.isEmpty()) {
			refuse(call, "无法获取本机号码");
			return;
		}
		registered(call, mobile);
	}

	/** The registration's number as the account keeps it: with "+" and its country code outside 86. */
	private static String number(Call call) {
		String mobile = call.param("MobileNum", ""), country = call.param("CountryCode", "86");
		return mobile.isEmpty() || country.isEmpty() || country.equals("86") ? mobile : "+" + country + mobile;
	}

	private void sendCode(Call call) throws Exception {
		String mobile = number(call);
		if (mobile.isEmpty()) {
			refuse(call, "请输入手机号");
			return;
		}
		String code = digits(6);
		synchronized (mCodes) {
			mCodes.put(mobile, code);
		}
		mAccounts.sendSms(SMS_GATEWAY, mobile, "注册验证码：" + code + "，请勿告诉他人。");
		answer(call, 0, Json.obj("MobileNum", mobile));
	}

	private void registerByCode(Call call) throws Exception {
		String mobile = number(call);
		String code;
		synchronized (mCodes) {
			code = mCodes.get(mobile);
		}
		if (code == null || !code.equals(call.param("VerifyCode"))) {
			refuse(call, "验证码错误");
			return;
		}
		registered(call, mobile);
	}

	/** Creates the mobile's account, or answers 3 when it exists. */
	private void registered(Call call, String mobile) throws Exception {
		Accounts.Account a;
		synchronized (mAccounts) {
			a = mAccounts.byNameOrMobile(mobile) == null ? createForMobile(mobile) : null;
		}
		if (a == null) {
			answer(call, 3, Json.obj("MobileNum", mobile, "Message", "账号已存在"));
			return;
		}
		answer(call, 0, info(a));
	}

	private void registerAccount(Call call) throws Exception {
		String name = call.param("LoginName", "");
		String password = call.param("Password", "");
		if (name.isEmpty() || password.isEmpty()) {
			refuse(call, "账号和密码不能为空");
			return;
		}
		Accounts.Account a = mAccounts.create(name, password);
		if (a == null) {
			Accounts.Account old = mAccounts.byName(name);
			answer(call, 3, Json.obj("MobileNum", old.mobile == null ? name : old.mobile, "Message", "账号已存在"));
			return;
		}
		answer(call, 0, info(a));
	}

	/* ------------- admin routes for tests ------------- */

	private void adminSms(Call call) throws Exception {
		String phone = call.param("phone", "");
		List<Object> list = new ArrayList<Object>();
		for (Accounts.Sms s : mAccounts.smsTo(phone))
			list.add(Json.obj("from", s.from, "to", s.to, "body", s.body, "time", s.time));
		String code;
		synchronized (mCodes) {
			code = mCodes.get(phone);
		}
		call.json(Json.obj("code", code, "messages", list));
	}

	private void adminConfirm(Call call) throws Exception {
		Accounts.Account a = mAccounts.byMobile(call.param("phone"));
		if (a == null || a.pendingPassword == null) {
			call.json(Json.obj("ok", false));
			return;
		}
		a.password = a.pendingPassword;
		a.pendingPassword = null;
		call.json(Json.obj("ok", true));
	}

	private void adminAccount(Call call) throws Exception {
		String name = call.param("name", "");
		Accounts.Account a = mAccounts.create(name, call.param("password", ""));
		if (a == null) {
			call.status(409, "account exists: " + name);
			return;
		}
		a.mobile = call.param("mobile", name.matches("\\d+") ? name : null);
		a.nickname = call.param("nickname", "");
		call.json(Json.obj("name", a.name, "sdid", a.sdid, "mobile", a.mobile, "nickname", a.nickname));
	}
}
