/*
 * Shows three buttons: one opens PhotoActivity, and each of the other two opens a single-choice
 * dialog in which any pick only dismisses it. findViews must run before setLIsteners, which
 * attaches the listener fields to the buttons it looks up.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.quararex.tuita.R;
import com.quararex.tuita.ui.ActivityBase;

public class PostToActivity extends ActivityBase {
	private Button caop;
	private Button bloglist;
	private Button time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posto);
		findViews();
		setLIsteners();
	}

	private void findViews() {

		time = (Button) findViewById(R.id.time);
		bloglist = (Button) findViewById(R.id.bloglist);
		caop = (Button) findViewById(R.id.caop);
	}

	private void setLIsteners() {

		// The listener fields are set when the activity is constructed, before onCreate, so they
		// are non-null here.
		caop.setOnClickListener(caopListener);
		bloglist.setOnClickListener(bloglistListener);
		time.setOnClickListener(timeListener);
	}

	/*
	 * 按钮监听器
	 */
	private View.OnClickListener caopListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.v("reg", "reg");
			Intent intent = new Intent(PostToActivity.this,
					PhotoActivity.class);
			startActivity(intent);
		}
	};
	private View.OnClickListener bloglistListener = new View.OnClickListener() {
		public void onClick(View v) {
			final String[] items = { "fist blog", "second" };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PostToActivity.this);
			// No item is preselected (-1), and both branches only dismiss, so the choice is not
			// kept.
			builder.setTitle("").setSingleChoiceItems(items, -1,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
						}
					});
			AlertDialog ad1 = builder.create();
			ad1.show();

		}
	};
	private View.OnClickListener timeListener = new View.OnClickListener() {
		public void onClick(View v) {
			final String[] items = { "Publish now", "Add to queue",
					"Publish on....", "Sava as draft", "Private" };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PostToActivity.this);
			// Same as the blog list: of the five options none is stored, and any pick closes the
			// dialog.
			builder.setTitle("").setSingleChoiceItems(items, -1,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								dialog.dismiss();
							} else {
								dialog.dismiss();
							}
						}
					});
			AlertDialog ad1 = builder.create();
			ad1.show();
		}
	};
}
