/*
 * Start screen that shows the start layout without a menu, adds a home shortcut, and runs
 * TuitaCommand.checkAutoLogin after 1.5 seconds. A LoginController observer checks for updates
 * once per login, waiting until the user is activated, and on logout saves the user cache, user
 * settings and app info.
 */
package com.quararex.tuita.activity;

import android.os.Bundle;
import android.os.Handler;

import com.quararex.tuita.R;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.AppInfoManager;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.UserCacheManager;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.util.ShortcutHelper;

public class MainActivity extends ActivityBase {

	/**
	 * Static, so once one check has run, no later instance or observer checks again.
	 */
	static boolean sUpdateChecked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		showMenu(false);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				TuitaCommand.checkAutoLogin(MainActivity.this);
			}
		}, 1500);
		ShortcutHelper.addShortcut(this);

		LoginController.addObserver(new LoginController.Observer() {

			@Override
			public void onLoginEnd(boolean suc) {
				super.onLoginEnd(suc);
				if (!sUpdateChecked) {
					if (LoginController.getUserInfo().isActivated()) {
						TuitaCommand.checkUpdate(MainActivity.this, false);
						sUpdateChecked = true;
					} else {
						// Poll until the account is activated, then check for updates once
						final Handler handler = new Handler();
						// Reposts itself every 2000 ms while the user is not activated, and stops
						// as soon as sUpdateChecked is true, even when another observer set it.
						handler.postDelayed(new Runnable() {
							public void run() {
								if (!sUpdateChecked)
									if (LoginController.getUserInfo()
											.isActivated()) {
										TuitaCommand.checkUpdate(
												MainActivity.this, false);
										sUpdateChecked = true;
									} else {
										handler.postDelayed(this, 2000);
									}
							}
						}, 2000);
					}
				}
			}

			@Override
			public void onLogoutEnd(boolean suc) {
				super.onLogoutEnd(suc);
				// Saves all three stores when logout finishes, whether or not it succeeded.
				UserCacheManager.save();
				UserSettingManager.save();
				AppInfoManager.save();
			}

		});
	}

}
