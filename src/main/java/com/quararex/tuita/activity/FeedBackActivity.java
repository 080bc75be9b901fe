/*
 * Lets a signed-in user write and send a text with a title, a body and comma-separated tags, with
 * a feedback mode that prefills the body and adds device and app versions when sending. The title
 * and body drafts live in static fields that the text watchers keep up to date, so reopening the
 * screen restores the last unsent text. Tags are edited in a dialog and also stored statically.
 * Sending is posted through a Handler to TuitaAPI.postText behind a cancellable progress dialog. A
 * cancel flag and the stored task let back or dialog cancel stop a request that is queued or
 * running, and success clears the draft and tags before finishing.
 */
package com.quararex.tuita.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.Tip;
import com.quararex.util.StringUtil;

import org.json.JSONObject;

public class FeedBackActivity extends ActivityBase {

	/**
	 * Values of the Param.TYPE intent extra; any value other than TYPE_FEEDBACK behaves as normal
	 * mode.
	 */
	public static class Type {
		public static final int TYPE_NORMAL = 0;
		public static final int TYPE_FEEDBACK = 1;
	}

	public static class Param {
		public static final String TYPE = "type";
		/**
		 * Static, so the draft outlives this activity and is shown again next time; a successful send
		 * and cancel in feedback mode reset these two fields.
		 */
		public static String mTitleDesc = "";
		public static String mContentDesc = "";
	}

	/**
	 * Created on the main thread with the activity, so a posted Runnable runs there after the
	 * current click handler has returned.
	 */
	private Handler handler = new Handler();
	private EditText title;
	private EditText body;
	private Button Post;

	private Button cancel;
	private ProgressDialog progressDialog = null;
	View layout_btn_bar = null;
	private int mType = Type.TYPE_NORMAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_text, "推他-分享文字");

		// A missing extra means normal mode. When not logged in, the login screen is started, but
		// this activity still sets itself up underneath and is not finished.
		mType = getIntent().getIntExtra(Param.TYPE, Type.TYPE_NORMAL);
		if (!LoginController.isLogined()) {
			Intent inten = new Intent(this, LoginActivity.class);
			startActivity(inten);
		}

		findViews();
		setListeners();
		// Listeners are attached before the draft is restored, so restoring runs the watchers. The
		// following setText("") fires the body watcher's onTextChanged, which stores the emptied
		// body into Param.mContentDesc.
		setDefault();
		body.setText("");
		if (mType == Type.TYPE_FEEDBACK) {
			body.setText("#android端用户反馈\n");
			// Moves the cursor to the end of the prefilled tag line so typing continues after it.
			body.setSelection(body.getText().length());
		}
		int type = UserSettingManager.getTheme();
		setThemeBg(type);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Added after the body is trimmed, so it starts with a newline, then lists the Android
	 * version, the app version and the device model on separate lines.
	 */
	private String getFeedbackSuffix() {
		return "\nandroid版本：" + TuitaApplication.getAndroidVersion() + "\n推他版本："
				+ TuitaApplication.getVersion() + "\n手机型号：" + Build.MODEL;
	}

	private void findViews() {
		layout_btn_bar = findViewById(R.id.layout_btn_bar);
		cancel = (Button) findViewById(R.id.cancel);
		title = (EditText) findViewById(R.id.title);
		body = (EditText) findViewById(R.id.body);
		Post = (Button) findViewById(R.id.Post);
		TAG = (Button) findViewById(R.id.TAG);

	}

	@Override
	public void setThemeBg(int type) {
		// Theme 0 and 1 pick their own styles; any other value falls through to the third style
		// set.
		if (type == 0) {
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar);
			cancel.setBackgroundResource(R.xml.move_btn);
			Post.setBackgroundResource(R.xml.move_btn);
			TAG.setBackgroundResource(R.xml.move_btn);
		} else if (type == 1) {
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar_1);
			cancel.setBackgroundResource(R.xml.move_btn_1);
			Post.setBackgroundResource(R.xml.move_btn_1);
			TAG.setBackgroundResource(R.xml.move_btn_1);
		} else {
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar_2);
			cancel.setBackgroundResource(R.xml.move_btn_2);
			Post.setBackgroundResource(R.xml.move_btn_2);
			TAG.setBackgroundResource(R.xml.move_btn_2);
		}
	}

	private void setDefault() {
		title.setText(Param.mTitleDesc);
		body.setText(Param.mContentDesc);
	}

	private void setListeners() {
		cancel.setOnClickListener(cancelListener);
		TAG.setOnClickListener(TagListener);

		title.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				// A field is saved when emptied only by its own onTextChanged; elsewhere only a
				// non-empty field is saved. Post is highlighted while either field has text.
				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}

				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}

				if (title.getText().toString().trim().length() <= 0
						&& body.getText().toString().trim().length() <= 0) {
					showPost(false);
				} else {
					showPost(true);
				}
			}

			// Runs before the edit, so what it stores and the Post highlight it sets are replaced
			// by onTextChanged and afterTextChanged of the same edit.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}

				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}

				if (title.getText().toString().trim().length() <= 0
						&& body.getText().toString().trim().length() <= 0) {
					showPost(false);
				} else {
					showPost(true);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Example: deleting the only character of "a" stores "" here, while the other
				// callbacks would have kept "a".
				Param.mTitleDesc = title.getText().toString().trim();

				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}

				if (title.getText().toString().trim().length() <= 0
						&& body.getText().toString().trim().length() <= 0) {
					showPost(false);
				} else {
					showPost(true);
				}
			}
		});

		body.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}

				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}

				if (title.getText().toString().trim().length() <= 0
						&& body.getText().toString().trim().length() <= 0) {
					showPost(false);
				} else {
					showPost(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}

				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}

				if (title.getText().toString().trim().length() <= 0
						&& body.getText().toString().trim().length() <= 0) {
					showPost(false);
				} else {
					showPost(true);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}

				// Whitespace-only input such as "  " is trimmed and stored as "".
				Param.mContentDesc = body.getText().toString().trim();

				if (title.getText().toString().trim().length() <= 0
						&& body.getText().toString().trim().length() <= 0) {
					showPost(false);
				} else {
					showPost(true);
				}
			}
		});
		Post.setOnClickListener(PostListener);
	}

	/**
	 * True uses the pressed background whatever the theme. False restores the theme style, but a
	 * theme outside 0–2 leaves the current background as it is.
	 */
	private void showPost(boolean show) {
		int type = UserSettingManager.getTheme();

		if (show) {
			Post.setBackgroundResource(R.drawable.btn_press);
		} else {
			switch (type) {
			case 0:
				Post.setBackgroundResource(R.xml.move_btn);
				break;
			case 1:
				Post.setBackgroundResource(R.xml.move_btn_1);
				break;
			case 2:
				Post.setBackgroundResource(R.xml.move_btn_2);
				break;
			}
		}
	}

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.v("reg", "reg");
			// Only feedback mode drops the draft; in normal mode the text is kept for the next
			// open. Tags are not reset here.
			if (mType == Type.TYPE_FEEDBACK) {
				Param.mTitleDesc = "";
				Param.mContentDesc = "";
			}
			showPost(false);
			finish();
		}
	};

	View.OnClickListener TagListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final Tip tip = new Tip(FeedBackActivity.this, R.layout.tag);
			Button Ok = (Button) tip.mDialog.findViewById(R.id.OK);

			final EditText pass = (EditText) tip.mDialog.findViewById(R.id.tag_text);

			if (!TextUtils.isEmpty(mTextTags)) {
				// Existing tags get a trailing comma so the user can type the next tag straight
				// after them.
				pass.setText(mTextTags+",");
			}

			Ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String tag_text = pass.getText().toString().trim();

					mTextTags = "";
					if (StringUtil.isEmpty(tag_text)) {
						mTextTags = "";
					} else {
						// Example: input "a,,b," splits to ["a", "", "b"] (trailing empties are
						// dropped) and becomes "a,b". Input ",," splits to zero parts, so the else
						// branch leaves no tags.
						String[] tags = tag_text.split(",");
						if(tags.length>0){
							for(String tag:tags){
								// Parts are not trimmed, so "a, b" is stored as "a, b" with the
								// space kept before b.
								if(!TextUtils.isEmpty(tag)){
									mTextTags += tag;
									mTextTags += ",";
								}
							}
							
							// drop the trailing separator
							int end = mTextTags.lastIndexOf(",");
							if(end != -1){
								mTextTags = mTextTags.substring(0, end);
							}
							
							
						}else{
							mTextTags = "";
						}
					}
					tip.dismiss();

				}
			});
			tip.show();

		}
	};

	private Button TAG;

	private View.OnClickListener PostListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both fields are trimmed before use. In feedback mode the suffix makes pbody
			// non-empty, so the empty-input toast can only appear in normal mode.
			final String ptitle = title.getText().toString().trim();
			String bodyText = body.getText().toString().trim();
			if (mType == Type.TYPE_FEEDBACK) {
				bodyText = bodyText + getFeedbackSuffix();
			}
			final String pbody = bodyText;
			if (StringUtil.isEmpty(ptitle) && StringUtil.isEmpty(pbody)) {
				Prompt.toast(FeedBackActivity.this, "您还没有输入任何内容");
			} else if (EggShellActivity.matchEggText(ptitle)
					|| EggShellActivity.matchEggText(pbody)) {
				// Matching text in either field opens EggShellActivity instead of sending, and the
				// draft stays saved.
				Intent inten = new Intent(FeedBackActivity.this,
						EggShellActivity.class);
				startActivity(inten);
				finish();
			} else {
				// Indeterminate and cancellable. Both the cancel listener and the key listener
				// call cancleTask, so tapping outside or pressing back stops the request.
				progressDialog = ProgressDialog.show(FeedBackActivity.this,
						"请稍等...", "推他发送中...", true);
				progressDialog.setCancelable(true);

				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								cancleTask();
								dialog.dismiss();
							}

						});

				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Only back cancels the request and closes the dialog. Returning false
						// leaves the key unconsumed.
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							cancleTask();
							dialog.dismiss();
						}
						return false;
					}

				});

				// Reset before each send, so a cancel from an earlier attempt does not block this
				// one. If cancleTask runs before the Runnable does, postText is never called.
				mPostCancelled = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mPostCancelled)
							return;

						// Stored so cancleTask and onCancelled can cancel it. The callbacks use
						// the progressDialog field, which is assigned before this Runnable is
						// queued.
						wordTask = TuitaAPI.postText(ptitle, pbody,
								mTextTags, new RPC.Callback() {

									@Override
									public void onSuccess(JSONObject res) {

										progressDialog.dismiss();
										// A sent text is no draft any more.
										Param.mTitleDesc = "";
										Param.mContentDesc = "";
										mTextTags = "";
										finish();
									}

									@Override
									public void onFailure(String msg) {

										progressDialog.dismiss();
										try {
											JSONObject jsonObject = new JSONObject(
													msg);
											String error = jsonObject
													.getString("error");
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Shown whether or not msg parses as JSON; the draft and
										// tags are kept so the user can retry.
										Prompt.toast(FeedBackActivity.this,
												"发送推他失败");

									}

									@Override
									public void onCancelled() {
										// Cancels the stored task again and then reports the
										// cancellation to the user.
										if (wordTask != null)
											wordTask.cancel(true);
										progressDialog.dismiss();
										Prompt.toast(FeedBackActivity.this,
												"取消推他发送");
									}

								});

					}
				});

			}
		}
	};

	/**
	 * Before a request has been started it only keeps a pending one from starting; the dialog is
	 * closed only when there is a task to cancel.
	 */
	public void cancleTask() {

		mPostCancelled = true;
		// wordTask stays null until the first send actually starts, so before that only the flag
		// takes effect.
		if (wordTask != null) {
			if (progressDialog != null)
				progressDialog.dismiss();
			wordTask.cancel(true);
		}

	}

	/**
	 * Back cancels any request and resets the Post look, then passes the key on to the superclass.
	 * Unlike the cancel button, it keeps the draft even in feedback mode.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancleTask();
			showPost(false);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Set inside the posted Runnable and never cleared, so it holds the latest request even after
	 * that request has finished.
	 */
	private RPC.RPCTask wordTask;

	private boolean mPostCancelled = false;

	/**
	 * Static and package-visible, so tags also outlive the activity. Entries are joined by commas
	 * with empty parts and any trailing separator removed, and the field is cleared only after a
	 * successful send.
	 */
	static String mTextTags = "";

}
