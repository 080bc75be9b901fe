/*
 * An Android screen for composing and posting a text entry with a title, body and comma-separated
 * tags, which also serves as a feedback form when started with the feedback type. The draft title
 * and body live in the static fields of Param, and text watchers on both editors keep them in
 * sync, so within one process a draft outlasts the screen. The tags live in the static mTextTags.
 * Posting checks the input, shows a cancelable progress dialog and then calls TuitaAPI.postText
 * from a posted Runnable. Success clears the draft and opens MultiTableActivity in "dash" mode;
 * cancel opens it in "post" mode.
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
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.Tip;
import com.quararex.util.StringUtil;

import org.json.JSONObject;

public class TextActivity extends ActivityBase {
	private Handler handler = new Handler();

	/**
	 * Comma-joined tags with no trailing comma, shared by all instances; only a successful post
	 * clears them.
	 */
	static String mTextTags = "";

	/**
	 * Public static draft holders; setDefault loads them into the editors, so whatever they hold
	 * when the screen is created becomes its starting text.
	 */
	public static class Param {
		public static final String TYPE = "type";
		/**
		 * 标题描述
		 */
		public static String mTitleDesc = "";
		/**
		 * 内容描述(文字)
		 */
		public static String mContentDesc = "";
	}

	public static class Type {
		public static final int TYPE_NORMAL = 0;
		public static final int TYPE_FEEDBACK = 1;
	}

	private EditText title;
	private EditText body;

	private Button cancel;
	private Button Post;
	private Button TAG;

	private ProgressDialog progressDialog = null;

	private RPC.RPCTask wordTask;

	View layout_btn_bar = null;
	
	/**
	 * Read from the intent extra Param.TYPE; any value other than TYPE_FEEDBACK behaves as a
	 * normal post.
	 */
	private int mType = Type.TYPE_NORMAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_text, "推他-分享文字");
		
		mType = getIntent().getIntExtra(Param.TYPE, Type.TYPE_NORMAL);

		// finish() does not end this method, so the views below are still found and set up before
		// the screen closes.
		if (!LoginController.isLogined()) {
			Intent inten = new Intent(this, LoginActivity.class);
			startActivity(inten);
			this.finish();
		}
		findViews();
		setListeners();
		// Must run after setListeners, because the setText calls fire the watchers, which set the
		// Post button background to match the loaded text.
		setDefault();
		
		// setText replaces the body, and the body watcher then copies the feedback header into
		// Param.mContentDesc; saving and restoring the draft keeps the stored text from being
		// overwritten by that header.
		if(mType == Type.TYPE_FEEDBACK){
			String draftBody = Param.mContentDesc;
			body.setText("#android端用户反馈\n");
			body.setSelection(body.getText().length());
			Param.mContentDesc = draftBody;
		}
		
		// Applied last because setThemeBg needs the views that findViews looks up.
		int type = UserSettingManager.getTheme();
		setThemeBg(type);
	}

	/**
	 * Appended to the body only when posting in feedback mode, so the device details never appear
	 * in the editor.
	 */
	private String getFeedbackSuffix(){
		String deviceAddition = "\nandroid版本：" + TuitaApplication.getAndroidVersion() + "\n推他版本："
			+ TuitaApplication.getVersion() + "\n手机型号：" + Build.MODEL;
		return deviceAddition;
	}
	
	private void findViews() {
		layout_btn_bar = (View) this.findViewById(R.id.layout_btn_bar);
		cancel = (Button) this.findViewById(R.id.cancel);
		title = (EditText) this.findViewById(R.id.title);
		body = (EditText) findViewById(R.id.body);
		Post = (Button) this.findViewById(R.id.Post);
		TAG = (Button) this.findViewById(R.id.TAG);
	}

	@Override
	public void setThemeBg(int type) {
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
		// Each callback trims both editors and writes them to Param. beforeTextChanged runs before
		// the edit, so it still sees the old text.
		title.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Copied here even when empty, so clearing the title clears the stored title. The
				// body is copied only if non-empty, so setDefault's title setText runs before the
				// body is filled and does not wipe the stored content.
				Param.mTitleDesc = title.getText().toString().trim();
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (title.getText().toString().trim().length() > 0
						|| body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (title.getText().toString().trim().length() > 0
						|| body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			public void afterTextChanged(Editable arg0) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (title.getText().toString().trim().length() > 0
						|| body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}
		});
		body.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}
				// Copied even when empty, so clearing the body clears the stored content. The
				// guarded copies in the other two callbacks then skip it because the text is
				// empty.
				Param.mContentDesc = body.getText().toString().trim();
				if (title.getText().toString().trim().length() > 0
						|| body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (title.getText().toString().trim().length() > 0
						|| body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			public void afterTextChanged(Editable arg0) {

				if (title.getText().toString().trim().length() > 0) {
					Param.mTitleDesc = title.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (title.getText().toString().trim().length() > 0
						|| body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}
		});

		Post.setOnClickListener(PostListener);
	}

	/**
	 * Any text gives the pressed background. Otherwise the theme background is used, but the
	 * switch has no default, so a theme outside 0–2 leaves the background as it is, unlike
	 * setThemeBg.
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

	/**
	 * Feedback drafts are thrown away, while normal drafts stay in Param and reappear the next
	 * time the screen opens.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.v("reg", "reg");
			if(mType == Type.TYPE_FEEDBACK){
				Param.mTitleDesc = "";
				Param.mContentDesc = "";
			}
			showPost(false);
			Intent intent = new Intent(TextActivity.this, MultiTableActivity.class);
			intent.putExtra("mod", "post");
			startActivity(intent);
			finish();
		}
	};

	View.OnClickListener TagListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dialog is prefilled with the current tags plus a trailing comma so the user can
			// type a new one straight after.
			final Tip tip = new Tip(TextActivity.this, R.layout.tag);
			Button Ok = (Button) tip.mDialog.findViewById(R.id.OK);
			final EditText pass = (EditText) tip.mDialog
					.findViewById(R.id.tag_text);
			if (!TextUtils.isEmpty(mTextTags)) {
				pass.setText(mTextTags + ",");
			}

			Ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String tag_text = pass.getText().toString().trim();

					// Tags are rebuilt from scratch on OK only; closing the dialog another way
					// keeps the previous tags.
					mTextTags = "";
					if (StringUtil.isEmpty(tag_text)) {
						mTextTags = "";
					} else {
						// split drops trailing empty pieces and the loop skips inner empty ones.
						// For example, "a,,b," splits to ["a","","b"], builds "a,b," and is cut to
						// "a,b". A lone "," splits to an empty array, which reaches the else
						// branch. Spaces inside a piece are kept.
						String[] tags = tag_text.split(",");
						if (tags.length > 0) {
							for (String tag : tags) {

								if (!TextUtils.isEmpty(tag)) {
									mTextTags = mTextTags + tag;
									mTextTags = mTextTags + ",";
								}
							}

							int end = mTextTags.lastIndexOf(",");
							if (end != -1) {
								mTextTags = mTextTags.substring(0, end);
							}
						} else {
							mTextTags = "";
						}
					}
					tip.dismiss();
				}
			});

			tip.show();
		}
	};

	private View.OnClickListener PostListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!LoginController.isLogined()) {
				Prompt.toast(TextActivity.this, "你还没有登录");
				return;
			}

			// The login check above runs at click time; without a login nothing is sent.
			final String ptitle = title.getText().toString().trim();
			String bodyText = body.getText().toString().trim();
			
			// The suffix is added before the empty check, so a feedback body is never empty and
			// the check below rejects only normal posts whose title and body are both empty.
			if(mType == Type.TYPE_FEEDBACK){
				// 用户反馈，添加android客户端信息
				bodyText += getFeedbackSuffix(); 
			}
			
			final String pbody = bodyText;

			if (StringUtil.isEmpty(ptitle) && StringUtil.isEmpty(pbody)) {
				Prompt.toast(TextActivity.this, "您还没有输入任何内容");
				return;
			}
			
			
			// A match in either text opens EggShellActivity instead of posting; nothing is sent
			// and the draft stays in Param.
			if(EggShellActivity.matchEggText(ptitle) || EggShellActivity.matchEggText(pbody)){
				Intent inten = new Intent(TextActivity.this, EggShellActivity.class);
				startActivity(inten);
				TextActivity.this.finish();
				return;
			}

			progressDialog = ProgressDialog
					.show(TextActivity.this, "请稍等...", "推他发送中...", true);
			// Cancelling by touch or by the back key stops the pending request through cancleTask.
			progressDialog.setCancelable(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						cancleTask();
						dialog.dismiss();
					}
					// Returning false lets the dialog's own back handling run too, which cancels
					// the dialog and so also reaches the cancel listener.
					return false;
				}
			});
			// The request starts on a later turn of the main loop; until then wordTask still holds
			// the previous task, or null on the first post, so a cancel in that gap does not reach
			// the new request.
			handler.post(new Runnable() {
				@Override
				public void run() {
					wordTask = TuitaAPI.postText(ptitle, pbody, mTextTags,
							new RPC.Callback() {

								@Override
								public void onFailure(String error) {
									progressDialog.dismiss();
									// The error text is parsed as JSON, but the value is not used
									// and parse errors are only logged; the same toast is shown
									// either way.
									try {
										JSONObject result = new JSONObject(
												error);
										result.getString("error");

									} catch (Exception e) {
										e.printStackTrace();
									}
									Prompt.toast(TextActivity.this, "发送推他失败");
								}

								@Override
								public void onSuccess(JSONObject res) {

									progressDialog.dismiss();
									// Clearing the editors fires the watchers; the drafts and tags
									// are then reset directly, and the refresh flags make the
									// dashboard and web view reload when MultiTableActivity opens.
									title.setText("");
									body.setText("");
									Param.mTitleDesc = "";
									Param.mContentDesc = "";
									mTextTags = "";

									Intent intent = new Intent(
											TextActivity.this,
											MultiTableActivity.class);
									intent.putExtra("mod", "dash");
									TuitaApplication.setDashboardRefresh(true);
									JSInterface.setWebViewRefresh(true);
									startActivity(intent);
									TextActivity.this.finish();
								}

								@Override
								public void onCancelled() {
									if (wordTask != null) {
										wordTask.cancel(true);
									}
									progressDialog.dismiss();
									Prompt.toast(TextActivity.this, "取消推他发送");

								}

							});
				}
			});
		}
	};

	/**
	 * Does nothing unless a task has been started; in that case it dismisses the dialog and then
	 * cancels the task with interruption allowed.
	 */
	public void cancleTask() {
		if (wordTask != null) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			wordTask.cancel(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels any pending post and resets the Post background before the default handling
		// closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancleTask();
			showPost(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
