/*
 * Static helpers that show an OK-only alert dialog, a toast or an indeterminate progress dialog
 * from any caller holding a Context. Each helper first checks the context and does nothing when it
 * is null; progressDialog returns null in that case. The two systemAlert variants differ from
 * alert only in raising the dialog's window to the system-alert type, so it is not tied to an
 * activity's window. The toast overloads differ only in where the toast sits and who picks its
 * duration.
 */
package com.quararex.tuita.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

public class Prompt {

	/**
	 * Same dialog as alert(ctx, title, message), but shown as a system-alert window.
	 */
	public static void systemAlert(final Context ctx, String title, String message) {
		if (ctx != null) {
			Builder buidler = new Builder(ctx);
			AlertDialog dlg = buidler.setTitle(title).setMessage(message).setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			// The window type is changed after create() but before show(), while the window has
			// not yet been added; Android does not apply a type change to a window that is already
			// showing.
			dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dlg.show();
		}
	}
	
	/**
	 * Message-only variant of the system-alert dialog, with no title bar text.
	 */
	public static void systemAlert(final Context ctx, String message) {
		if (ctx != null) {
			Builder buidler = new Builder(ctx);
			AlertDialog dlg = buidler.setMessage(message).setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dlg.show();
		}
	}
	
	/**
	 * Plain dialog attached to ctx's own window; the single confirm button only dismisses it, so
	 * callers get no result back.
	 */
	public static void alert(final Context ctx, String title, String message) {
		if (ctx != null) {
			new Builder(ctx).setTitle(title).setMessage(message).setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}
	public static void alert(final Context ctx, String message) {
		if (ctx != null) {
			new Builder(ctx).setMessage(message).setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}
	
	/**
	 * Short toast centred on screen with zero offsets.
	 */
	public static void toast(final Context ctx, String message) {
		if (ctx != null) {
			Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Caller picks the duration (Toast.LENGTH_SHORT or Toast.LENGTH_LONG), and the toast sits at
	 * the bottom edge.
	 */
	public static void toast(final Context ctx, String message, int duration) {
		if (ctx != null) {
			Toast toast = Toast.makeText(ctx, message, duration);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Caller picks both duration and a Gravity constant, for example Gravity.TOP; offsets stay at
	 * zero.
	 */
	public static void toast(final Context ctx, String message, int duration, int gravity) {
		if (ctx != null) {
			Toast toast = Toast.makeText(ctx, message, duration);
			toast.setGravity(gravity, 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Returns the shown dialog so the caller can dismiss it later; callers must handle null when
	 * ctx is null.
	 */
	public static ProgressDialog progressDialog(final Context ctx, String title, String msg) {
		if (ctx == null) {
			return null;
		}
		// The true argument makes the progress indeterminate (a spinner rather than a percentage).
		ProgressDialog progressDialog = ProgressDialog.show(ctx, title, msg, true);
		// The back key can cancel the dialog, so callers cannot assume it stays up until they
		// dismiss it.
		progressDialog.setCancelable(true);
		return progressDialog;
	}
}
