package com.quararex.tuita;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.quararex.storage.SqliteStorage;
import com.quararex.storage.SqliteStorageImpl;
import com.quararex.tuita.controller.AppInfoManager;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.SystemNotifier;
import com.quararex.tuita.controller.UncaughtExceptionController;
import com.quararex.tuita.controller.UserCacheManager;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.model.AppSetInfo;
import com.quararex.tuita.model.RecommendUserInfo;
import com.quararex.tuita.model.UpdateInfo;
import com.quararex.tuita.model.UserCache;
import com.quararex.tuita.model.UserInfo;
import com.quararex.tuita.model.UserSetting;
import com.quararex.tuita.service.CacheCleanService;
import com.quararex.util.DisplayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the server addresses, paths and identity of the client, the storage,
 * and the activities that are alive, and starts the app-wide controllers.
 */
public class TuitaApplication extends Application {

	/**
	 * The one setting of the server's address; every Tuita URL below derives from it. The
	 * system property lets a test host or a build point the client elsewhere.
	 */
	private static final String SERVER_HOST = System.getProperty("tuita.server", "tuita.example");

	private static final String DB_NAME = "tuita.db";
	private static final int DB_VERSION = 1;

	private static TuitaApplication sApp = null;
	private static SqliteStorageImpl sStorage = null;
	private static List<Activity> sActivities = new ArrayList<Activity>();
	private static Activity sCurrentActivity = null;
	private static Activity sLastActivity = null;
	private static boolean sDashboardRefresh = false;

	@Override
	public void onCreate() {
		super.onCreate();
		sApp = this;

		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionController(this));

		sStorage = new SqliteStorageImpl(this, DB_NAME, DB_VERSION);
		sStorage.register(UserInfo.class);
		sStorage.register(UserSetting.class);
		sStorage.register(UserCache.class);
		sStorage.register(UpdateInfo.class);
		sStorage.register(AppSetInfo.class);
		sStorage.register(RecommendUserInfo.class);
		sStorage.open();

		DisplayUtil.init(this);
		UserSettingManager.init(this);
		AppInfoManager.init(this);
		AppInfoManager.load();
		SystemNotifier.init(this);
		LoginController.init(this);

		CacheCleanService.addCache(getImageCachePath());
		CacheCleanService.addCache(getImageUploadPath());
		startService(new Intent(this, CacheCleanService.class));
	}

	/* ------------- activities ------------- */

	public static void onCreate(Activity act) {
		sActivities.add(act);
		sCurrentActivity = act;
	}

	public static void onResume(Activity act) {
		sCurrentActivity = act;
	}

	public static void onPause(Activity act) {
		if (sCurrentActivity == act) {
			sLastActivity = act;
			sCurrentActivity = null;
		}
	}

	public static void onDestroy(Activity act) {
		sActivities.remove(act);
		if (sCurrentActivity == act)
			sCurrentActivity = null;
		if (sLastActivity == act)
			sLastActivity = null;
	}

	/** The activity in front, or null when none is. */
	public static Activity getCurrentActivity() {
		return sCurrentActivity;
	}

	/** The activity in front, else the one that was last paused. */
	public static Activity getLastActivity() {
		return sCurrentActivity != null ? sCurrentActivity : sLastActivity;
	}

	/** Saves the settings and caches, finishes every live activity and ends the process. */
	public static void exit(int code) {
		UserSettingManager.save();
		UserCacheManager.save();
		AppInfoManager.save();
		for (Activity act : new ArrayList<Activity>(sActivities)) {
			act.finish();
		}
		sActivities.clear();
		sCurrentActivity = null;
		sLastActivity = null;
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/* ------------- server ------------- */

	public static String getServerUrl() {
		return "http://" + SERVER_HOST;
	}

	public static String getServerApiUrl() {
		return getServerUrl() + "/api";
	}

	public static String getServerLoginUrl() {
		return getServerUrl() + "/login";
	}

	public static String getServerLogoutUrl() {
		return getServerUrl() + "/logout";
	}

	public static String getServerMobileLoginUrl() {
		return getServerUrl() + "/mobile/login";
	}

	public static String getServerMobileActivateUrl() {
		return getServerUrl() + "/mobile/activate";
	}

	public static String getServerMobileIsActivateUrl() {
		return getServerUrl() + "/mobile/isActivated";
	}

	public static String getServerSessionUpdateUrl() {
		return getServerUrl() + "/session/update";
	}

	public static String getServerUploadPhotoUrl() {
		return getServerUrl() + "/upload/photo";
	}

	public static String getServerUploadAudioUrl() {
		return getServerUrl() + "/upload/audio";
	}

	public static String getServerSmsUrl() {
		return getServerUrl() + sApp.getString(R.string.sms_url);
	}

	public static String getServerUpdateUrl() {
		return getServerUrl() + sApp.getString(R.string.update_url);
	}

	public static String getServerAnalLogSendUrl() {
		return getServerUrl() + "/anal/log";
	}

	public static int getApiTimeout() {
		return 30000;
	}

	public static int getLoginTimeout() {
		return 30000;
	}

	public static int getUploadTimeout() {
		return 60000;
	}

	public static int getDownloadTimeout() {
		return 30000;
	}

	/* ------------- identity ------------- */

	public static String getAppId() {
		return "10";
	}

	public static String getName() {
		return sApp.getString(R.string.app_name);
	}

	public static String getChannel() {
		return sApp.getString(R.string.app_channel);
	}

	public static String getVersion() {
		return sApp.getString(R.string.app_version);
	}

	public static String getApiVersion() {
		return "1.0";
	}

	public static String getAndroidVersion() {
		return "Android " + Build.VERSION.RELEASE;
	}

	/** The 24-byte 3DES key that the mobile login and activation encrypt with. */
	public static String getActivateKey() {
		return "TUITA_ACTIVATE_KEY_24_BY";
	}

	public static String getUploadPhotoConsumerId() {
		return "tuita_android";
	}

	public static String getUploadPhotoConsumerKey() {
		return "TUITA_UPLOAD_CONSUMER_KEY";
	}

	public static String getAddtionalPostTags() {
		return sApp.getString(R.string.addtional_post_tags);
	}

	public static String[] getThemes() {
		return sApp.getResources().getStringArray(R.array.themes);
	}

	public static boolean getShowRecommend() {
		return Boolean.parseBoolean(sApp.getString(R.string.show_recommend));
	}

	public static boolean getShowMainGuide() {
		return Boolean.parseBoolean(sApp.getString(R.string.show_main_guide));
	}

	public static boolean getShowDiscoverGuide() {
		return Boolean.parseBoolean(sApp.getString(R.string.show_discover_guide));
	}

	public static boolean getShowSettingRecommed() {
		return Boolean.parseBoolean(sApp.getString(R.string.show_settings_recommend));
	}

	public static boolean getShowSettingDiscoverOrders() {
		return Boolean.parseBoolean(sApp.getString(R.string.show_settings_discoverorders));
	}

	public static boolean getDashboardRefresh() {
		return sDashboardRefresh;
	}

	public static void setDashboardRefresh(boolean refresh) {
		sDashboardRefresh = refresh;
	}

	/* ------------- storage and paths ------------- */

	public static SqliteStorage getStorage() {
		return sStorage;
	}

	private static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/tuita";
	}

	private static String makeDir(String path) {
		new File(path).mkdirs();
		return path;
	}

	public static String getImageCachePath() {
		return makeDir(getRootPath() + "/cache");
	}

	public static String getImageUploadPath() {
		return makeDir(getRootPath() + "/upload");
	}

	public static String getDownloadPath() {
		return makeDir(getRootPath() + "/download");
	}

	public static String getMusicDownloadPath() {
		return makeDir(getRootPath() + "/music");
	}

	public static String getApkPath() {
		return makeDir(getRootPath() + "/update") + "/tuita.apk";
	}

	/** A new path without extension for a recording; the caller adds .wav and .mp3. */
	public static String makeAudioFilePath() {
		return makeDir(getRootPath() + "/audio") + "/" + System.currentTimeMillis();
	}
}
