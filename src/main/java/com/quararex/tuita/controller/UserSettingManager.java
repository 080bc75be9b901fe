/*
 * Keeps per-account user settings as strings in a static in-memory map, filled from and written
 * back to the app's SQLite storage. load() replaces the map with the stored rows of the logged-in
 * account, marked clean; set() and the typed setters put new values marked dirty; save() writes
 * only dirty entries and then clears their flags, so changes live only in memory until save()
 * runs. Typed getters parse the cached string and return the caller's default when it is empty or
 * fails to parse, while tag orders are kept as JSON array text. Update-ignore flags skip the map
 * and go straight to storage.
 */
package com.quararex.tuita.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quararex.storage.SqliteStorage;
import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.model.TwitterAccount;
import com.quararex.tuita.model.UpdateInfo;
import com.quararex.tuita.model.UserSetting;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSettingManager {
	static final String LOG_TAG = "UserSettingManager";
	
	public static final String KEY_TWITTER_ACCOUNT_SINA = "twitter_sina";
	public static final String KEY_TWITTER_ACCOUNT_TENCENT = "twitter_tencent";
	
	public static final String KEY_REMIND_CHECK_INTERVAL = "remind_check_interval";
	public static final String KEY_DISCOVER_TAG_ORDER = "discover_tag_order";
	public static final String KEY_DISCOVER_TAG_ORDER_NEW = "discover_tag_order_new";
	public static final String KEY_RECOMMEND_TAG_ORDER = "recommend_tag_order";
	public static final String KEY_AUTO_REMIND = "auto_remind";
	public static final String KEY_CAMERA_EFFECT = "camera_effect";
	public static final String KEY_UPLOAD_PIC_QUALITY = "upload_quality";
	public static final String KEY_FRIEND_COUNT = "frend_count";
	public static final String KEY_RINGTONE_REMIND = "ringtone_remind";
	public static final String KEY_VIBRATE_REMIND = "vibrate_remind";
	public static final String KEY_THEME_INDEX="theme_index";
	public static final String KEY_FIRST_USE="first_use";
	public static final String KEY_PHOTO_ORI="photo_origin";
	public static final String KEY_FIRST_USE_DISCOVER="first_use_discover";
	
	public static final String KEY_NEW_REPLY_TIME="new_reply_time";
	
	/**
	 * Fallback tag orders. init() replaces them with the
	 * string arrays from the resources.
	 */
	public static String[] DEFAULT_DISCOVER_TAG_ORDER = {"美女",
			"电影", "创意", "时尚", "翻唱", "随手拍", "摄影", "旅行", "手绘"};
	public static String[] DEFAULT_RECOMMEND_TAG_ORDER = {"美女",
			"电影", "创意", "时尚", "翻唱", "随手拍", "摄影", "旅行", "手绘"};

	/**
	 * ConcurrentHashMap rejects null keys, so every key passed to get or set must be non-null; the
	 * stored items are never null, but an item's value can be.
	 */
	private static Map<String,SettingItem> sCache = new ConcurrentHashMap<String,SettingItem>();
	/**
	 * Assigned only by init(); nothing else in this class reads it after init.
	 */
	static Context sCtx = null;
	
	//dirty marks items that save() still has to write to the database
	
	private static class SettingItem {
		public String value;
		public boolean dirty = false;
		public SettingItem(String value, boolean dirty) {
			this.value = value;
			this.dirty = dirty;
		}
	}
	
	/**
	 * Swaps the literal fallback arrays for the resource string arrays; tag-order getters that
	 * fall back before this runs hand out the literal lists.
	 */
	public static void init(Context ctx) {
		sCtx = ctx;
		DEFAULT_DISCOVER_TAG_ORDER = sCtx.getResources().getStringArray(R.array.discover_tags);
		DEFAULT_RECOMMEND_TAG_ORDER = sCtx.getResources().getStringArray(R.array.recommend_tags);
	}

	/**
	 * Reads only the cache, so before load() every key looks absent; returns null both for a
	 * missing key and for a key set to null.
	 */
	public static String get(String key) {
		SettingItem cacheItem = sCache.get(key);
		return cacheItem == null ? null : cacheItem.value;
	}
	
	/** stores the value in the cache and marks it to be saved; returns the previous value */
	public static String set(String key, String value) {
		String oldValue = null;
		SettingItem cacheItem = sCache.get(key);
		// An unchanged value returns early and leaves the existing dirty flag untouched, so
		// re-setting the same value schedules no extra write.
		if (cacheItem != null && cacheItem.value != null) { 
			oldValue = cacheItem.value;
			if (oldValue.equals(value)) return value;
		}
		// Every real change is marked dirty, including a change to null or to the empty string.
		cacheItem = new SettingItem(value,true);
		SettingItem oldItem = sCache.put(key, cacheItem);
		return oldItem == null ? null : oldItem.value;
	}
	
	public static boolean has(String key) {
		String value = get(key);
		// The empty string counts as absent, which is what the account setters store when given
		// null.
		return value != null && value.length() > 0;
	}
	
	public static int getInt(String key, int defaultValue) {
		try {
			String value = get(key);
			// Null or empty gives the default; text like "abc" or "3000000000" throws inside
			// parseInt, is caught, and also gives the default.
			return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value);
		} catch(Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
	
	public static long getLong(String key, long defaultValue) {
		try {
			String value = get(key);
			return TextUtils.isEmpty(value) ? defaultValue : Long.parseLong(value);
		} catch(Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
	
	public static double getDouble(String key, double defaultValue) {
		try {
			String value = get(key);
			return TextUtils.isEmpty(value) ? defaultValue : Double.parseDouble(value);
		} catch(Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
	
	public static boolean getBoolean(String key, boolean defaultValue) {
		try {
			String value = get(key);
			// Resolution order: "true" in any case gives true, "false" in any case gives false,
			// otherwise the text is read as a number. For example, "1" gives true, "0" and "0.0"
			// give false, and "yes" throws NumberFormatException and returns defaultValue.
			if (TextUtils.isEmpty(value))
				return defaultValue;
			if (Boolean.parseBoolean(value)) 
				return true; //first try
			if (value.equalsIgnoreCase("false")) 
				return false; //second
			return Double.parseDouble(value) != 0.0;//finally
		} catch(Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
	
	public static String getString(String key, String defaultValue) {
		try {
			String value = get(key);
			// Unlike the other typed getters, an empty string is returned as is; only a missing
			// value gives the default.
			return value == null ? defaultValue : value;
		} catch(Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
	
	public static JSONObject getJson(String key, JSONObject defaultValue) {
		try {
			String value = get(key);
			// Parses a fresh object on each call, so editing the result does not change the cached
			// text.
			return TextUtils.isEmpty(value) ? defaultValue : new JSONObject(value);
		} catch(Exception e) {
			e.printStackTrace();
			return defaultValue;
		}
	}
	
	public static TwitterAccount getTwitterSinaAccount() {
		String json = getString(KEY_TWITTER_ACCOUNT_SINA, null);
		return TwitterAccount.fromJson(json);
	}
	
	public static void setTwitterSinaAccount(TwitterAccount ta) {
		// Null is stored as the empty string, so the key stays in the cache and is saved, but
		// has() then reports it as absent.
		if (ta == null) {
			set(KEY_TWITTER_ACCOUNT_SINA,"");
		} else {
			set(KEY_TWITTER_ACCOUNT_SINA,ta.toJsonString());
		}
	}
	
	public static TwitterAccount getTwitterTecentAccount() {
		String json = getString(KEY_TWITTER_ACCOUNT_TENCENT, null);
		return TwitterAccount.fromJson(json);
	}
	
	public static void setTwitterTecentAccount(TwitterAccount ta) {
		if (ta == null) {
			set(KEY_TWITTER_ACCOUNT_TENCENT,"");
		} else {
			set(KEY_TWITTER_ACCOUNT_TENCENT,ta.toJsonString());
		}
	}
	
	/**
	 * Unlike getDiscoverTagOrder, returns null when nothing is stored; the default copy is used
	 * only when stored text is not a valid JSON array. Elements go through toString, so a number
	 * element such as 5 comes back as "5".
	 */
	public static String[] getDiscoverTagOrderNew() {
		String value = get(KEY_DISCOVER_TAG_ORDER_NEW);

		if (!TextUtils.isEmpty(value)) {
			try {
				JSONArray tagsJson = new JSONArray(value);
				String[] returnValue = new String[tagsJson.length()];
				for (int i = 0; i < tagsJson.length(); i++) {
					returnValue[i] = tagsJson.get(i).toString();
				}
				return returnValue;
			} catch (Exception e) {
				e.printStackTrace();
				// Copies the default array so callers that reorder the result do not change the
				// shared fallback.
				String[] returnValue = new String[DEFAULT_DISCOVER_TAG_ORDER.length];
				for (int i = 0; i < DEFAULT_DISCOVER_TAG_ORDER.length; i++) {
					returnValue[i] = DEFAULT_DISCOVER_TAG_ORDER[i];
				}
				return returnValue;

			}
		}
		return null;
	}

	public static void setDiscoverTagOrderNew(String[] tags) {
		// A null array throws in the loop; the catch swallows it and nothing is stored.
		try {
			JSONArray tagsJson = new JSONArray();
			for (int i = 0; i < tags.length; i++) {
				tagsJson.put(tags[i]);
			}
			set(KEY_DISCOVER_TAG_ORDER_NEW, tagsJson.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static String[] getDiscoverTagOrder() {
		String value = get(KEY_DISCOVER_TAG_ORDER);

		// A missing, empty or malformed value makes the JSONArray parse throw, so each of those
		// cases returns a copy of the defaults and never null.
		try {
			JSONArray tagsJson = new JSONArray(value);
			String[] returnValue = new String[tagsJson.length()];
			for (int i = 0; i < tagsJson.length(); i++) {
				returnValue[i] = tagsJson.get(i).toString();
			}
			return returnValue;
		} catch (Exception e) {
			e.printStackTrace();
			String[] returnValue = new String[DEFAULT_DISCOVER_TAG_ORDER.length];
			for (int i = 0; i < DEFAULT_DISCOVER_TAG_ORDER.length; i++) {
				returnValue[i] = DEFAULT_DISCOVER_TAG_ORDER[i];
			}
			return returnValue;

		}
	}

	public static void setDiscoverTagOrder(String[] tags) {
		try {
			JSONArray tagsJson = new JSONArray();
			for (int i = 0; i < tags.length; i++) {
				tagsJson.put(tags[i]);
			}
			set(KEY_DISCOVER_TAG_ORDER, tagsJson.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static int getRemindCheckInterval() {
		// Falls back to 300 when the setting is absent or not an integer.
		return getInt(KEY_REMIND_CHECK_INTERVAL, 300);
	}
	
	public static void setRemindCheckInterval(int interval) {
		set(KEY_REMIND_CHECK_INTERVAL,Integer.toString(interval));
	}
	
	public static String[] getRecomendTagOrder() {
		String value = get(KEY_RECOMMEND_TAG_ORDER);

		// Same parse-or-copy-default path as getDiscoverTagOrder, using the recommend defaults.
		try {
			JSONArray tagsJson = new JSONArray(value);
			String[] returnValue = new String[tagsJson.length()];
			for (int i = 0; i < tagsJson.length(); i++) {
				returnValue[i] = tagsJson.get(i).toString();
			}
			return returnValue;
		} catch (Exception e) {
			e.printStackTrace();
			String[] returnValue = new String[DEFAULT_RECOMMEND_TAG_ORDER.length];
			for (int i = 0; i < DEFAULT_RECOMMEND_TAG_ORDER.length; i++) {
				returnValue[i] = DEFAULT_RECOMMEND_TAG_ORDER[i];
			}
			return returnValue;

		}
	}

	public static void setRecomendTagOrder(String[] tags) {
		try {
			JSONArray tagsJson = new JSONArray();
			for (int i = 0; i < tags.length; i++) {
				tagsJson.put(tags[i]);
			}
			set(KEY_RECOMMEND_TAG_ORDER, tagsJson.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean getAutoRemind() {
		return getBoolean(KEY_AUTO_REMIND, true);
	}
	
	public static void setAutoRemind(boolean remind) {
		set(KEY_AUTO_REMIND,Boolean.toString(remind));
	}
	
	public static int getCameraEffect() {
		return getInt(KEY_CAMERA_EFFECT, 0);
	}
	
	public static void setCameraEffect(int i) {
		set(KEY_CAMERA_EFFECT, Integer.toString(i));
	}
	
	public static int getUploadQuality() {
		return getInt(KEY_UPLOAD_PIC_QUALITY, 85);
	}
	
	public static void setUploadQuality(int quality) {
		set(KEY_UPLOAD_PIC_QUALITY,Integer.toString(quality));
	}
	
	public static int getFriendCount() {
		return getInt(KEY_FRIEND_COUNT, 0);
	}
	
	public static void setFriendCount(int count) {
		set(KEY_FRIEND_COUNT,Integer.toString(count));
	}
	
	public static boolean getRingtoneRemind() {
		return getBoolean(KEY_RINGTONE_REMIND, true);
	}
	
	public static void setRingtoneRemind(boolean remind) {
		set(KEY_RINGTONE_REMIND,Boolean.toString(remind));
	}
	
	public static boolean getVibrateRemind() {
		return getBoolean(KEY_VIBRATE_REMIND, true);
	}
	
	public static void setVibrateRemind(boolean remind) {
		set(KEY_VIBRATE_REMIND,Boolean.toString(remind));
	}
	
	public static boolean isRingtoneRemindOn() {
		// Ringtone and vibrate reminders both require the auto-remind switch as well; all three
		// default to true, so a fresh account has both on.
		return getAutoRemind() && getRingtoneRemind();
	}
	
	public static boolean isVibrateRemindOn() {
		return getAutoRemind() && getVibrateRemind();
	}
	public static int getTheme() {
		return getInt(KEY_THEME_INDEX, 0);
	}
	
	public static void setTheme(int i) {
		set(KEY_THEME_INDEX, Integer.toString(i));
	}

	public static boolean getFirstUse() {
		return getBoolean(KEY_FIRST_USE,true);
	}
	
	public static void setFirstUse(boolean firstUse) {
		set(KEY_FIRST_USE,Boolean.toString(firstUse));
	}
	
	public static boolean getPhotoOri() {
		return getBoolean(KEY_PHOTO_ORI,false);
	}
	
	public static void setPhotoOri(boolean photoOri) {
		set(KEY_PHOTO_ORI,Boolean.toString(photoOri));
	}
	
	public static boolean getFirstUseDiscover() {
		return getBoolean(KEY_FIRST_USE_DISCOVER,true);
	}
	
	public static void setFirstUseDiscover(boolean firstUse) {
		set(KEY_FIRST_USE_DISCOVER,Boolean.toString(firstUse));
	}
	
	public static long getNewReplyTime() {
		String newReplyTime = get(KEY_NEW_REPLY_TIME);
		// Stays -1 when the key is absent or unparsable; a missing value reaches parseLong as
		// null, which throws and is caught.
		long timeLong=-1;
		try {
			timeLong = Long.parseLong(newReplyTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeLong;
	}
	
	public static void setNewReplyTime(long newReplyTime) {
		set(KEY_NEW_REPLY_TIME, Long.toString(newReplyTime));
	}
	
	public static boolean getUpdateIgnored(String version) {
		// Looks up the row by version directly in storage; no row, a failed query or a null ignore
		// flag (which throws on booleanValue) all give false.
		try {
			UpdateInfo ui =new UpdateInfo();
			ui.setVersion(version);
			ui=TuitaApplication.getStorage().query(ui);
			return ui==null?false:ui.getIgnore().booleanValue();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static void setUpdateIgnored(String version,Boolean b){
		try {
			UpdateInfo ui =new UpdateInfo();
			ui.setVersion(version);
			ui.setIgnore(b);
			// Writes immediately through replace, independent of save() and of the dirty flags.
			TuitaApplication.getStorage().replace(ui);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public static void clear(){
		// Clears memory only, so dirty values not yet saved are dropped and the stored rows remain
		// until the next load().
		sCache.clear();
	}
	public static void removeAll() {
		// The cache is emptied first, then every stored row of the current account is deleted; the
		// delete result is only logged.
		sCache.clear();
		SqliteStorage stor = TuitaApplication.getStorage();
		UserSetting dbItem = new UserSetting();
		String account = LoginController.getUserInfo().getAccount();
		dbItem.setAccount(account);
		try {
			long ret =stor.delete(dbItem);
			Log.d(LOG_TAG,"removeAll ret:"+ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/** load from DB to memory cache*/
	public synchronized static void load() {
		// Drops the whole cache, unsaved dirty entries included, before querying; if the query
		// throws, the cache is left empty. It is synchronized with save(), so the two never
		// interleave, but set() is not synchronized.
		sCache.clear();
		SqliteStorage stor = TuitaApplication.getStorage();
		UserSetting condition = new UserSetting();
		String account = LoginController.getUserInfo().getAccount();
		condition.setAccount(account);
		try {
			List<UserSetting> settings=stor.query(condition, false);
			for(UserSetting entry:settings){
				SettingItem item =new SettingItem(entry.getValue(), false);
				sCache.put(entry.getKey(), item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized static void save() {
		// Iterates the live concurrent map, whose iterator does not throw on concurrent set()
		// calls; changes made during the loop may or may not be written in this pass.
		final Set<Map.Entry<String, SettingItem>> set = sCache.entrySet();
		SqliteStorage storage = TuitaApplication.getStorage();
		// One UserSetting object is reused for every row; replace is called with it before its
		// fields are overwritten for the next entry.
		UserSetting dbItem = new UserSetting();
		String account = LoginController.getUserInfo().getAccount();
		for (Map.Entry<String, SettingItem> entry : set) {
			SettingItem value = entry.getValue();
			if (value.dirty) {
				dbItem.setAccount(account);
				dbItem.setKey(entry.getKey());
				dbItem.setValue(value.value);
				try {
					storage.replace(dbItem);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The flag is cleared even when replace threw, so that entry is not written again
				// until its value is set anew.
				value.dirty = false;
			}
		}
	}	
}
