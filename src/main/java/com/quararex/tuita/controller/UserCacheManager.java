package com.quararex.tuita.controller;

import com.quararex.storage.SqliteStorage;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.model.UserCache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-account key/value cache (for the pages and the friend list), kept in memory and stored as
 * UserCache rows. load() reads the rows of the logged-in account; save() writes the changed items.
 */
public class UserCacheManager {

	private static Map<String, CacheItem> sCache = new ConcurrentHashMap<String, CacheItem>();

	//dirty marks items that save() still has to write to the database
	private static class CacheItem {
		public String value;
		public boolean dirty = false;

		public CacheItem(String value, boolean dirty) {
			this.value = value;
			this.dirty = dirty;
		}
	}

	/** The cached value, or "" when the key is unset. */
	public static String get(String key) {
		CacheItem item = sCache.get(key);
		return item == null || item.value == null ? "" : item.value;
	}

	/** stores the value in the cache and marks it to be saved; returns the previous value or "" */
	public static String set(String key, String value) {
		CacheItem oldItem = sCache.put(key, new CacheItem(value, true));
		return oldItem == null || oldItem.value == null ? "" : oldItem.value;
	}

	/** load from DB to memory cache */
	public synchronized static void load() {
		sCache.clear();
		SqliteStorage stor = TuitaApplication.getStorage();
		UserCache condition = new UserCache();
		condition.setAccount(LoginController.getUserInfo().getAccount());
		try {
			List<UserCache> rows = stor.query(condition, false);
			for (UserCache row : rows) {
				sCache.put(row.getKey(), new CacheItem(row.getValue(), false));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Writes the items marked dirty for the logged-in account. */
	public synchronized static void save() {
		SqliteStorage storage = TuitaApplication.getStorage();
		String account = LoginController.getUserInfo().getAccount();
		for (Map.Entry<String, CacheItem> entry : sCache.entrySet()) {
			CacheItem item = entry.getValue();
			if (item.dirty) {
				UserCache row = new UserCache();
				row.setAccount(account);
				row.setKey(entry.getKey());
				row.setValue(item.value);
				try {
					storage.replace(row);
				} catch (Exception e) {
					e.printStackTrace();
				}
				item.dirty = false;
			}
		}
	}
}
