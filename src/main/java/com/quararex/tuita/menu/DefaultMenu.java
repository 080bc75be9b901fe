/*
 * Builds the options menu shared by activities, enables its items by login state, and sends each
 * chosen item id to a matching static TuitaCommand handler. The three methods follow the Android
 * options-menu callbacks: create adds the items, prepare sets which are enabled before each
 * showing, and selection dispatches on the ids defined in MenuItem.
 */
package com.quararex.tuita.menu;

import android.app.Activity;
import android.view.Menu;

import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.misc.Refreshable;

public class DefaultMenu {

	/**
	 * Order values 0 to 6 set the display order, and returning true lets the menu be shown.
	 */
	public static boolean onCreateOptionsMenu(Activity act, Menu menu) {
        menu.add(Menu.NONE, MenuItem.CHECK_UPDATE, 0, "检查更新");
		menu.add(Menu.NONE, MenuItem.ABOUT, 1, "更换主题");
		// The refresh entry appears only when the activity implements Refreshable and currently
		// reports itself refreshable.
		if(act instanceof Refreshable && ((Refreshable)act).isRefreshable()) {
			menu.add(Menu.NONE, MenuItem.REFRESH, 2, "刷新");
		}
		menu.add(Menu.NONE, MenuItem.FEEDBACK, 3, "意见反馈");
		// Both labels use the LOGOUT id, so onOptionsItemSelected checks the login state again to
		// pick the action.
		if(!LoginController.isLogined()) {
			menu.add(Menu.NONE, MenuItem.LOGOUT, 4, "登录");
		} else {
			menu.add(Menu.NONE, MenuItem.LOGOUT, 4, "切换用户");
		}
		menu.add(Menu.NONE, MenuItem.EXIT, 5, "退出程序");
		menu.add(Menu.NONE, MenuItem.SETTINGS, 6, "设置");
		return true;
	}

	/**
	 * When logged out, every item is disabled and then EXIT, CHECK_UPDATE, ABOUT, LOGOUT and
	 * REFRESH are turned back on, so FEEDBACK and SETTINGS stay disabled. REFRESH is null-checked
	 * because onCreateOptionsMenu may not add it.
	 */
	public static boolean onPrepareOptionsMenu(Activity act, Menu menu) {
		if (!LoginController.isLogined()) {
			// Every item was added with group Menu.NONE, so this call reaches all of them.
			menu.setGroupEnabled(Menu.NONE, false);
			menu.findItem(MenuItem.EXIT).setEnabled(true);
			menu.findItem(MenuItem.CHECK_UPDATE).setEnabled(true);
			menu.findItem(MenuItem.ABOUT).setEnabled(true);
			if(menu.findItem(MenuItem.LOGOUT) != null) {
				menu.findItem(MenuItem.LOGOUT).setEnabled(true);
			}
			
			if(menu.findItem(MenuItem.REFRESH) != null) {
				menu.findItem(MenuItem.REFRESH).setEnabled(true);
			}
		} else {
			menu.setGroupEnabled(Menu.NONE, true);
		}
		return true;
	}

	public static boolean onOptionsItemSelected(Activity act,
			android.view.MenuItem item) {
		switch (item.getItemId()) {
		case MenuItem.SENDWORD:
			TuitaCommand.onSendWord(act);
			break;
		case MenuItem.SENDPIC:
			TuitaCommand.onSendPicture(act);
			break;
		case MenuItem.REFRESH:
			TuitaCommand.onRefresh(act);
			break;
		case MenuItem.RECOMMEND:
			TuitaCommand.onRecommend(act);
			break;
		case MenuItem.SAVE_POWER:
			TuitaCommand.onSavePower(act);
			break;
		// Logged out, this entry is labelled login and calls doLogout; logged in, it is labelled
		// switch user and calls onLogout.
		case MenuItem.LOGOUT:
			if (!LoginController.isLogined()) {
				TuitaCommand.doLogout(act);
			} else {
				TuitaCommand.onLogout(act);
			}
			break;
		case MenuItem.SETTINGS:
			TuitaCommand.onSettings(act);
			break;
		case MenuItem.EXIT:
			TuitaCommand.onExit(act);
			break;
		case MenuItem.CHECK_UPDATE:
			TuitaCommand.onCheckUpdate(act);
			break;
		// The ABOUT id carries the change-theme label in onCreateOptionsMenu, so it starts the
		// theme change.
		case MenuItem.ABOUT:
		    TuitaCommand.ThemeChangeEvent(act);
			break;
		case MenuItem.FEEDBACK:
			TuitaCommand.onFeedback(act);
			break;
		default:
			break;
		}
		// True is returned for every id, unknown ones included, so the selection always counts as
		// handled.
		return true;
	}

	/**
	 * Item ids used by the switch and by findItem, so each value must stay distinct.
	 */
	public static class MenuItem {
		public static final int SENDWORD = 1;
		public static final int SENDPIC = 2;
		public static final int REFRESH = 3;
		public static final int RECOMMEND = 4;
		public static final int CHECK_UPDATE = 5;
		public static final int ABOUT = 6;
		public static final int LOGOUT = 7;
		public static final int EXIT = 8;
		public static final int SAVE_POWER = 9;
		public static final int SETTINGS = 10;
		public static final int FEEDBACK = 11;
		
	}
}
