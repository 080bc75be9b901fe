package com.quararex.tuita.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.Session;
import com.quararex.tuita.Stub;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.model.UserInfo;
import com.quararex.tuita.ui.InterceptableLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Settings and the discover tag order, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Picks an entry of the single-choice dialog the row opens and confirms it. */
	private static void choose(SettingsActivity act, int row, int index) {
		act.findViewById(row).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dlg).clickOnItem(index);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean checked(SettingsActivity act, int id) {
		return ((CheckBox) act.findViewById(id)).isChecked();
	}

	private static String text(SettingsActivity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsAreKeptAfterRestart() throws Exception {
		Session.loginNewUser("set");
		SettingsActivity act = open();
		act.findViewById(R.id.check_ringtone_remind).performClick();
		act.findViewById(R.id.check_vibrate_remind).performClick();
		act.findViewById(R.id.check_upload_pic).performClick();
		choose(act, R.id.layout_remind_check_interval, 0);
		choose(act, R.id.layout_upload_pic_quality, 2);
		choose(act, R.id.layout_camera_effect, 1);
		act.findViewById(R.id.check_auto_remind).performClick();
		Dialog last = ShadowDialog.getLatestDialog();
		act.findViewById(R.id.layout_remind_check_interval).performClick(); // no picker while reminders are off
		assertSame(last, ShadowDialog.getLatestDialog());
		assertEquals("1 分钟", text(act, R.id.text_interval));
		assertEquals("高", text(act, R.id.text_upload_pic_quality));
		assertFalse(act.findViewById(R.id.check_ringtone_remind).isEnabled());

		// What logout and the next login do with the settings
		UserSettingManager.save();
		UserSettingManager.clear();
		UserSettingManager.load();

		act = open();
		assertFalse(checked(act, R.id.check_auto_remind));
		assertFalse(checked(act, R.id.check_ringtone_remind));
		assertFalse(checked(act, R.id.check_vibrate_remind));
		assertTrue(checked(act, R.id.check_upload_pic));
		assertEquals("1 分钟", text(act, R.id.text_interval));
		assertEquals("高", text(act, R.id.text_upload_pic_quality));
		assertEquals(60, UserSettingManager.getRemindCheckInterval());
		assertEquals(100, UserSettingManager.getUploadQuality());
		assertEquals(1, UserSettingManager.getCameraEffect());
	}

	private static String tryPassword(Dialog tip, String pass, String again) {
		((EditText) tip.findViewById(R.id.passWord)).setText(pass);
		((EditText) tip.findViewById(R.id.repassWord)).setText(again);
		tip.findViewById(R.id.OK).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void passwordIsChangedFromSettings() throws Exception {
		final String mobile = "13" + (System.nanoTime() % 100000000L + 100000000L);
		final String name = "pwd" + mobile;
		Stub.http("http://oa-server.example/_stub/account", "name", name, "password", Session.PASSWORD,
				"mobile", mobile, "nickname", name);
		final UserInfo me = Session.login(name, Session.PASSWORD);
		SettingsActivity act = open();
		act.findViewById(R.id.layout_modify_password).performClick();
		final Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals("密码不能为空", tryPassword(tip, "", ""));
		assertEquals("密码长度不合规范", tryPassword(tip, "12345", "12345"));
		assertEquals("密码长度不合规范", tryPassword(tip, "12345678901", "12345678901"));
		assertEquals("密码确认不一致", tryPassword(tip, "newpass1", "newpass2"));
		assertTrue(tip.isShowing());

		tryPassword(tip, "newpass1", "newpass1");
		Stub.waitFor("password request", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return !tip.isShowing();
			}
		});
		assertEquals("newpass1", me.getPassword());
		assertTrue(Stub.http("http://oa-server.example/_stub/sms?phone=" + mobile).contains(name));
	}

	@Test
	public void clearCacheEmptiesTheCacheFolders() throws Exception {
		final File cached = new File(TuitaApplication.getImageCachePath(), "a.jpg");
		final File upload = new File(TuitaApplication.getImageUploadPath(), "b.jpg");
		new FileOutputStream(cached).close();
		new FileOutputStream(upload).close();
		SettingsActivity act = open();
		act.findViewById(R.id.layout_clear_cache).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Stub.waitFor("cache cleaned", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing() && !cached.exists() && !upload.exists();
			}
		});
	}

	/** Drags the row at from onto the row at to, with the touches going to the list as on screen. */
	private static void drag(InterceptableLinearLayout list, int from, int to) {
		Rect a = new Rect();
		Rect b = new Rect();
		list.getChildAt(from).getGlobalVisibleRect(a);
		list.getChildAt(to).getGlobalVisibleRect(b);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, b.centerX(), b.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, b.centerX(), b.centerY(), 0));
	}

	@Test
	public void discoverOrderIsDraggedAndKept() throws Exception {
		Session.loginNewUser("ord");
		SettingsActivity settings = open();
		settings.findViewById(R.id.layout_discover_order).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(DiscoverOrderActivity.class.getName(), next.getComponent().getClassName());
		DiscoverOrderActivity act = Robolectric.buildActivity(DiscoverOrderActivity.class, next).setup().get();
		InterceptableLinearLayout list = (InterceptableLinearLayout) act.findViewById(R.id.layout_list_items);
		String[] before = UserSettingManager.getDiscoverTagOrder();
		assertEquals(before.length, list.getChildCount());

		drag(list, 0, 2);

		String[] after = UserSettingManager.getDiscoverTagOrder();
		assertEquals(Arrays.asList(before[1], before[2], before[0]), Arrays.asList(after).subList(0, 3));
		assertEquals(before[0], ((TextView) list.getChildAt(2).findViewById(R.id.text_discover)).getText().toString());
		assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
		UserSettingManager.save();
		UserSettingManager.load();
		assertEquals(Arrays.asList(after), Arrays.asList(UserSettingManager.getDiscoverTagOrder()));
	}
}
