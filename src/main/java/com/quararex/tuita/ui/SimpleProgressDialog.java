package com.quararex.tuita.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A ProgressDialog owned by an activity that may be gone by the time the work ends: show() is
 * skipped for a finishing activity, and dismiss() tolerates a window that is already detached.
 */
public class SimpleProgressDialog extends ProgressDialog {

	public SimpleProgressDialog(Activity act) {
		super(act);
		setOwnerActivity(act);
	}

	@Override
	public void show() {
		Activity act = getOwnerActivity();
		if (act != null && act.isFinishing()) {
			return;
		}
		super.show();
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
			// The owner's window was already removed.
			e.printStackTrace();
		}
	}
}
