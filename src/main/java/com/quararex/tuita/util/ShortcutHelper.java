package com.quararex.tuita.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quararex.tuita.R;
import com.quararex.tuita.activity.MainActivity;

/**
 * Puts a shortcut to the app on the home screen, once per installation.
 */
public class ShortcutHelper {

	static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	static final String PREFS_NAME = "shortcut";
	static final String KEY_ADDED = "shortcut_added";

	/**
	 * Asks the launcher to install a shortcut named app_name with the logo icon that starts the
	 * launcher activity (MainActivity). The request is sent only the first time; a flag in
	 * SharedPreferences remembers it.
	 */
	public static void addShortcut(Activity act) {
		SharedPreferences prefs = act.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_ADDED, false)) {
			return;
		}

		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(act, MainActivity.class);

		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, act.getString(R.string.app_name));
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(act, R.drawable.logo));
		act.sendBroadcast(shortcut);

		prefs.edit().putBoolean(KEY_ADDED, true).commit();
	}
}
