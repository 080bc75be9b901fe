/*
 * Stand-in for the sign-in SDK (com.quararex.sdw.woa), which is outside code and not part of this
 * tree. It is written from what the app uses, and talks to the stub sign-in server.
 */
package com.quararex.sdw.woa.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.sdw.woa.HttpAsyncTask;
import com.quararex.sdw.woa.LogUtil2;
import com.quararex.sdw.woa.ResultCallback;
import com.quararex.sdw.woa.callback.CallBack;
import com.quararex.sdw.woa.callback.LoginCallBack;
import com.quararex.sdw.woa.callback.RegisterCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The sign-in SDK: account login and auto-login, user info, password change and registration by
 * phone number. Every request is a form POST through HttpAsyncTask to the sign-in server; the
 * answer is "code^$^json": 0 success, 2 refused, 3 account exists, 4 not signed in (or session key
 * refused); HttpAsyncTask itself gives 1 and -2 for transport errors. Callbacks arrive on the main
 * thread. The SDK keeps the last login name, the auto-login session key and the last registration
 * code in its SharedPreferences.
 */
public class OpenAPI {
	private static final String TAG = "OpenAPI";

	private static final String SERVER = "http://oa-server.example/WirelessOA/api/";
	private static final String URL_CONFIG = SERVER + "query/config_1_2_9";
	private static final String URL_LOGIN = SERVER + "login";
	private static final String URL_AUTO_LOGIN = SERVER + "login/auto";
	private static final String URL_USER_INFO = SERVER + "query/userinfo";
	private static final String URL_MODIFY_PASSWORD = SERVER + "password/modify";
	private static final String URL_REGISTER_SMS = SERVER + "register/sms";
	private static final String URL_DOWNLINK_SMS = SERVER + "register/downsms";
	private static final String URL_REGISTER_PHONE = SERVER + "register/phone";
	private static final String URL_REGISTER_ACCOUNT = SERVER + "register/account";

	static final String CODE_SUCCESS = "0";
	static final String CODE_REFUSED = "2";
	static final String CODE_ACCOUNT_EXIST = "3";
	static final String CODE_UNLOGIN = "4";

	/** The registration SMS the server sends reads "注册验证码：<6 digits>…". */
	private static final Pattern REGISTER_SMS = Pattern.compile("注册验证码[:：]\\s*(\\d{6})");

	private static final String PREFS = "woa_sdk";
	private static final String KEY_LOGIN_NAME = "login_name";
	private static final String KEY_SESSION_KEY = "session_key";
	private static final String KEY_REGISTER_CODE = "register_code";

	private static String sProductID = "";

	/** Fetches the SDK configuration (the product id) from the server. */
	public static void startOA(String version, Context ctx, CallBack cb) {
		post(ctx, URL_CONFIG, cb, "Version", version);
	}

	public static void login(String account, String password, final boolean auto, final Context ctx,
			final LoginCallBack cb) {
		post(ctx, URL_LOGIN, new Reply(cb) {
			@Override
			void onSuccess(JSONObject json) {
				saveLogin(ctx, json, auto);
				cb.onSuccess(json.toString());
			}
		}, "LoginName", account, "Password", password);
	}

	/** Logs in again with the stored session key; fails when none is stored. */
	public static void autoLogin(final Context ctx, final LoginCallBack cb) {
		String name = getLoginName(ctx);
		String key = prefs(ctx).getString(KEY_SESSION_KEY, "");
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(key)) {
			deliverLater(new Runnable() {
				public void run() {
					cb.onFailure(message("自动登录信息不存在，请输入账号密码登录"));
				}
			});
			return;
		}
		post(ctx, URL_AUTO_LOGIN, new Reply(cb) {
			@Override
			void onSuccess(JSONObject json) {
				saveLogin(ctx, json, true);
				cb.onSuccess(json.toString());
			}

			@Override
			void onUnLogin(String json) {
				prefs(ctx).edit().remove(KEY_SESSION_KEY).commit();
				cb.onValidSessionKey(json);
			}
		}, "LoginName", name, "SessionKey", key);
	}

	/** True when a session key for auto-login is stored. */
	public static boolean isAutoLogin(Context ctx) {
		return !TextUtils.isEmpty(prefs(ctx).getString(KEY_SESSION_KEY, ""));
	}

	/** Forgets the auto-login session key; the last login name stays. */
	public static void logOut(Context ctx) {
		prefs(ctx).edit().remove(KEY_SESSION_KEY).commit();
	}

	/** The name of the last successful login, or "". */
	public static String getLoginName(Context ctx) {
		return prefs(ctx).getString(KEY_LOGIN_NAME, "");
	}

	/** The product id the server gave at start-up or with the last answer, or "". */
	public static String getProductID() {
		return sProductID;
	}

	/** Success JSON: NumAccount, LoginName, MobileNum, ProductID. */
	public static void queryUserInfo(String account, Context ctx, CallBack cb) {
		post(ctx, URL_USER_INFO, cb, "LoginName", account);
	}

	/** Asks to set a new password; the server confirms it with the owner by SMS. */
	public static void modifyPassword(String account, String password, Context ctx, CallBack cb) {
		post(ctx, URL_MODIFY_PASSWORD, cb, "LoginName", account, "NewPassword", password);
	}

	/** Registers the number of this phone's SIM card. */
	public static void registerForSMS(Context ctx, final RegisterCallBack cb) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		if (TextUtils.isEmpty(number)) {
			deliverLater(new Runnable() {
				public void run() {
					cb.onFailure(message("无法获取本机号码，请手动输入手机号注册"));
				}
			});
			return;
		}
		number = number.replaceAll("[^0-9]", "");
		if (number.length() > 11 && number.startsWith("86")) {
			number = number.substring(2);
		}
		post(ctx, URL_REGISTER_SMS, cb, "MobileNum", number, "IMSI", tm.getSubscriberId());
	}

	/** Has the server send a registration code by SMS to the number. */
	public static void downlinkSmsForReg(String countryCode, String phone, Context ctx,
			RegisterCallBack cb) {
		post(ctx, URL_DOWNLINK_SMS, cb, "CountryCode", countryCode, "MobileNum", phone);
	}

	/** Registers the number with the code that filterRegisterSms took from the SMS. */
	public static void registerForAbroadPhone(String countryCode, String phone, Context ctx,
			RegisterCallBack cb) {
		String code = prefs(ctx).getString(KEY_REGISTER_CODE, "");
		post(ctx, URL_REGISTER_PHONE, cb, "CountryCode", countryCode, "MobileNum", phone,
				"VerifyCode", code);
	}

	public static void registerForPhoneNum(String phone, Context ctx, RegisterCallBack cb) {
		registerForAbroadPhone("86", phone, ctx, cb);
	}

	/** Registers an account name with a password. */
	public static void registerForPTAccount(String account, String password, Context ctx,
			RegisterCallBack cb) {
		post(ctx, URL_REGISTER_ACCOUNT, cb, "LoginName", account, "Password", password);
	}

	/**
	 * True when the SMS is the server's registration SMS; its code is kept for
	 * registerForAbroadPhone.
	 */
	public static boolean filterRegisterSms(String address, String body, Context ctx) {
		if (body == null) {
			return false;
		}
		Matcher m = REGISTER_SMS.matcher(body);
		if (!m.find()) {
			return false;
		}
		prefs(ctx).edit().putString(KEY_REGISTER_CODE, m.group(1)).commit();
		return true;
	}

	/** The international calling code of the SIM's country, or 0 when it is not known. */
	public static int getSimCountryAreaNum(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm.getSimCountryIso();
		if (TextUtils.isEmpty(iso)) {
			return 0;
		}
		String[] codes = { "cn", "86", "hk", "852", "mo", "853", "tw", "886", "us", "1", "ca", "1",
				"gb", "44", "jp", "81", "kr", "82", "sg", "65", "my", "60", "au", "61", "de", "49",
				"fr", "33", "ru", "7", "in", "91" };
		for (int i = 0; i < codes.length; i += 2) {
			if (codes[i].equalsIgnoreCase(iso)) {
				return Integer.parseInt(codes[i + 1]);
			}
		}
		return 0;
	}

	/* ------------- transport ------------- */

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void saveLogin(Context ctx, JSONObject json, boolean auto) {
		SharedPreferences.Editor e = prefs(ctx).edit();
		e.putString(KEY_LOGIN_NAME, json.optString("LoginName"));
		if (auto) {
			e.putString(KEY_SESSION_KEY, json.optString("SessionKey"));
		} else {
			e.remove(KEY_SESSION_KEY);
		}
		e.commit();
	}

	private static String message(String msg) {
		try {
			return new JSONObject().put("Message", msg).toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	private static void deliverLater(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void post(Context ctx, String url, CallBack cb, String... kv) {
		post(ctx, url, new Reply(cb), kv);
	}

	private static void post(Context ctx, String url, Reply reply, String... kv) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		LogUtil2.debug(TAG, "post " + url);
		new HttpAsyncTask(ctx, reply).execute(url, params, url);
	}

	/** Hands a "code^$^json" answer to the matching callback method. */
	private static class Reply implements ResultCallback {
		final CallBack mCb;

		Reply(CallBack cb) {
			mCb = cb;
		}

		public void onResult(String url, String[] result) {
			String code = result.length > 0 ? result[0].trim() : "";
			String body = result.length > 1 ? result[1] : "";
			JSONObject json = null;
			try {
				json = new JSONObject(body);
				body = json.toString();
			} catch (Exception e) {
				body = message(body.length() > 0 ? body : code);
			}
			if (json != null && json.has("ProductID")) {
				sProductID = json.optString("ProductID");
			}
			if (CODE_SUCCESS.equals(code) && json != null) {
				onSuccess(json);
			} else if (CODE_ACCOUNT_EXIST.equals(code) && mCb instanceof RegisterCallBack) {
				((RegisterCallBack) mCb).onAccountExist(body);
			} else if (CODE_UNLOGIN.equals(code)) {
				onUnLogin(body);
			} else if (CODE_REFUSED.equals(code) || CODE_ACCOUNT_EXIST.equals(code)) {
				mCb.onFailure(body);
			} else {
				mCb.onHTTPException(body);
			}
		}

		void onSuccess(JSONObject json) {
			mCb.onSuccess(json.toString());
		}

		void onUnLogin(String json) {
			mCb.onUnLogin(json);
		}
	}
}
