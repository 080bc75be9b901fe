/*
 * Keeps string settings in a process-wide in-memory map and persists them as AppSetInfo rows of
 * the "tuita_app" app type in the application's SqliteStorage. load() fills the map from storage
 * with clean entries, set() stores changed values marked dirty, and save() writes only the dirty
 * entries back and then clears their flags. Changes are lost unless save() runs before the next
 * load() or clear(). The typed getters parse the cached string and fall back to the caller's
 * default when parsing throws. Update-ignore flags bypass the map and read or write UpdateInfo
 * records directly.
 */
package com.quararex.tuita.controller;

import android.content.Context;
import android.util.Log;

import com.quararex.storage.SqliteStorage;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.model.AppSetInfo;
import com.quararex.tuita.model.UpdateInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

// 假定APPTYPE页面同时只有ONE个，有多个时，需要扩展
public class AppInfoManager {
    static Context sCtx = null;
    
    public static void init(Context ctx)
    {
        sCtx = ctx;
    }
    
    
    // 包含脏标记
    private static class SettingItem {
        /**
         * dirty means the value is not yet written to storage: load() creates items clean, set()
         * creates them dirty.
         */
        public SettingItem(String iValue, boolean iDirty)
        {
            value = iValue;
            dirty = iDirty;
        }
        public boolean dirty = false;
        public String value;
        
    }

    private static final String APPTYPE = "tuita_app";
    static final String LOG_TAG = "AppSetInfo";
    /**
     * Concurrent so get/set need no lock while load() and save() synchronize on the class; the map
     * rejects null keys, so a null key throws NullPointerException in every accessor.
     */
    private static Map<String, SettingItem> sCache = new ConcurrentHashMap<String, SettingItem>();
    // 登录用
    public static final String LAST_LOGNI_ACCOUNT = "last_login_account";
    
    public  static String get(String key)
    {
        SettingItem item = sCache.get(key);
        return item == null ? null : item.value;
    }
    
    /**
     * Returns the previous value or null. An equal non-null value is left as is, so save() will
     * not rewrite it; a null value always replaces the entry with a new dirty item.
     */
    public static String set(String key, String value)
    {
        SettingItem oldValue = sCache.get(key);
        if (null != oldValue && null != oldValue.value && oldValue.value.equals(value))
        {
            // 值相等不设
            return oldValue.value;
        }
        
        SettingItem item = new SettingItem(value, true);
        SettingItem old = sCache.put(key, item);
        return old == null ? null : old.value;
    }
    
    public static boolean has(String key)
    {
        String str = get(key);
        return null != str && str.length() > 0;
    }
    
    
    /**
     * A missing key passes null to parseInt, which throws, so absent and non-numeric values such
     * as "abc" both give i_default, while "42" gives 42. getLong and getDouble work the same way.
     */
    public static int getInt(String key, int i_default) {
        int result = i_default;
        try {
            String value = get(key);
            result = Integer.parseInt(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    public static long getLong(String key, long i_default) {
        long result = i_default;
        try {
            String value = get(key);
            result = Long.parseLong(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    
    public static double getDouble(String key, double i_default) {
        double result = i_default;
        try {
            String value = get(key);
            result = Double.parseDouble(value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    
    public static boolean getBoolean(String key, boolean i_default) {
        boolean result = i_default;
        try {
            String value = get(key);
            // "true" in any case gives true, "false" in any case gives false, and anything else is
            // read as a number where nonzero means true: "2" gives true, "0" gives false. A
            // non-numeric string such as "yes", or a missing key (null reaches equalsIgnoreCase),
            // throws and leaves i_default.
            result = Boolean.parseBoolean(value) 
                         ? true : value.equalsIgnoreCase("false") 
                           ? false : Double.parseDouble(value) != 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
    
    /**
     * A missing key returns null; i_default is returned only when get() throws, which happens for
     * a null key.
     */
    public static String getString(String key, String i_default) {
        String result = null;
        try {
            result = get(key);
        } catch (Exception ex) {
            result = i_default;
            ex.printStackTrace();
        }

        return result;
    }
    
    /**
     * Missing keys and text that is not a JSON object both throw in the constructor and give
     * i_default; each call parses a new JSONObject.
     */
    public static JSONObject getJson(String key, JSONObject i_default) {
        JSONObject result = null;
        try {
            String value = get(key);
            result = new JSONObject(value);
        } catch (Exception ex) {
            result = i_default;
            ex.printStackTrace();
        }

        return result;
    }
    
    
    public static String getLastLoginCount() {
        return get(LAST_LOGNI_ACCOUNT);
    }
    
    public static void setLastLoginCount(String count)
    {
        set(LAST_LOGNI_ACCOUNT, count);
    }
    
    public static boolean getUpdateIgnored(String version) {
        boolean ret = false;
        try
        {
            UpdateInfo info = new UpdateInfo();
            info.setVersion(version);
            
            // Lookup is by the version set on the probe object; no stored record, or any storage
            // error, reads as not ignored.
            UpdateInfo out = (UpdateInfo)TuitaApplication.getStorage().query(info);
            ret = (out == null ? false : out.getIgnore());
        } 
        catch (Exception ex)
        {
            ret = false;
            ex.printStackTrace();
        }

        return ret;
    }
    
    public static void setUpdateIgnored(String version, Boolean ignore)
    {
        try
        {
            UpdateInfo info = new UpdateInfo();
            info.setVersion(version);
            info.setIgnore(ignore);
            // Failures are only printed, so the caller cannot tell whether the flag was stored.
            TuitaApplication.getStorage().replace(info);
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Empties only the memory cache, dropping unsaved dirty values; removeAll() also deletes every
     * stored row of this app type.
     */
    public  static void clear()
    {
        sCache.clear();
    }
    
    public static void removeAll()
    {
        sCache.clear();
        SqliteStorage storage = TuitaApplication.getStorage();
        AppSetInfo query = new AppSetInfo();
        query.setAppType(APPTYPE);
        
        try {
            long ret = storage.delete(query);
            Log.d(LOG_TAG, "removeAll ret:" + ret);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public synchronized static void load()
    {
        // Cleared first so keys no longer in storage do not linger; unsaved dirty values are
        // discarded. If the query throws, the cache stays empty or partly filled.
        sCache.clear();
        SqliteStorage storage = TuitaApplication.getStorage();
        AppSetInfo query = new AppSetInfo();
        query.setAppType(APPTYPE);
        
        try {
            List<AppSetInfo> caches = (List<AppSetInfo>) storage.query(query, false);
            
            for (AppSetInfo i : caches)
            {
                // Loaded items are clean, so save() does not rewrite values that already match
                // storage.
                SettingItem item = new SettingItem(i.getValue(), false);
                sCache.put(i.getKey(), item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public synchronized static void save()
    {
        Set<Map.Entry<String, SettingItem>> sets = sCache.entrySet();
        
        final SqliteStorage storage = TuitaApplication.getStorage();
        // One AppSetInfo is reused for every row, with app type, key and value overwritten before
        // each replace() call.
        AppSetInfo replace = new AppSetInfo();
                
        for(Map.Entry<String, SettingItem> set : sets){
            SettingItem item = set.getValue();
            if (item.dirty)
            {
            
                replace.setAppType(APPTYPE);
                replace.setKey(set.getKey());
                replace.setValue(item.value);
                
                try {
                    storage.replace(replace);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // 清除脏标记
                item.dirty = false;
            }
        }
    }
     
}
