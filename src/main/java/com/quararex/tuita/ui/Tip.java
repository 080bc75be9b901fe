/*
 * Wraps a Dialog in the app's R.style.dialog theme, with its window set to full screen, centred,
 * full width and wrapping its content's height. The content comes from a layout resource id or a
 * ready-made view. show and dismiss just delegate to the dialog, which is also public for direct
 * access.
 */
package com.quararex.tuita.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quararex.tuita.R;

public class Tip {
	public Dialog mDialog;

	public Tip(Context context, int id) {
		// The window must be configured here, before setContentView, so that the flags and layout
		// apply to the content.
		mDialog = new Dialog(context, R.style.dialog);
		Window window = mDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setGravity(Gravity.CENTER);
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		mDialog.setContentView(id);
		mDialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
	}

	public Tip(Context context, View root) {
		mDialog = new Dialog(context, R.style.dialog);
		Window window = mDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setGravity(Gravity.CENTER);
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		mDialog.setContentView(root);
		mDialog.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
