/*
 * Screen for writing and sending a private message to one recipient, whose display title and sdid
 * come from a serialized "info" map extra. onCreate looks up the views, attaches the listeners,
 * loads the intent data and applies the saved theme, in that order. While the user types, the
 * trimmed body is copied into the static Param draft and the send button switches between a
 * pressed look and a themed look. On send, the recipient and text are checked, an egg-text match
 * may redirect to EggShellActivity, and otherwise a cancellable progress dialog is shown while
 * TuitaAPI.SendMessage runs; on success the draft is cleared, refresh flags are set and
 * MultiTableActivity opens.
 */
package com.quararex.tuita.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrivateLetterActivity extends ActivityBase {
	private ProgressDialog progressDialog = null;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	private Button cancel;
	TextView title;
	private EditText body;
	private Button Post;

	/**
	 * Holds the current send request so the progress dialog, the Back key and the cancel callback
	 * can cancel it; it is not reset after the request ends.
	 */
	private RPC.RPCTask wordTask;
	/**
	 * Recipient id, filled by setDefault; if it is empty, sending is refused.
	 */
	public String SDID = "";
	View layout_btn_bar = null;
	View letter_lay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_letter, "推他-私信");

		// If the user is not logged in, the login screen is started on top, and this activity
		// still goes on setting itself up underneath.
		if (!LoginController.isLogined()) {
			Intent inten = new Intent(PrivateLetterActivity.this,
					LoginActivity.class);
			startActivity(inten);
		}
		// findViews must fill the fields before setListeners and setDefault use them; setDefault's
		// setText calls then fire the watchers, which set the send button's look.
		findViews();
		setListeners();
		setDefault();
		int type = UserSettingManager.getTheme();
		setThemeBg(type);
	}

	@Override
	public void setThemeBg(int type) {
		if (type == 0) {
			letter_lay.setBackgroundResource(R.color.theme_0);
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar);
			cancel.setBackgroundResource(R.xml.move_btn);
			Post.setBackgroundResource(R.xml.move_btn);

		} else if (type == 1) {
			letter_lay.setBackgroundResource(R.color.theme_1);
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar_1);
			cancel.setBackgroundResource(R.xml.move_btn_1);
			Post.setBackgroundResource(R.xml.move_btn_1);
		} else {
			letter_lay.setBackgroundResource(R.color.theme_2);
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar_2);
			cancel.setBackgroundResource(R.xml.move_btn_2);
			Post.setBackgroundResource(R.xml.move_btn_2);
		}
	}

	private void findViews() {
		letter_lay = findViewById(R.id.letter_lay);
		layout_btn_bar = findViewById(R.id.layout_btn_bar);
		cancel = (Button) findViewById(R.id.cancel);
		title = (TextView) findViewById(R.id.title);
		body = (EditText) findViewById(R.id.body);
		Post = (Button) findViewById(R.id.Post);
	}

	private void setListeners() {
		cancel.setOnClickListener(cancelListener);
		// Attached to the title view, but every callback reads the body field: it warns above 300
		// trimmed characters, copies a non-empty trimmed body into the draft, and toggles the send
		// button, so setting the title text runs it too.
		title.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				// This only shows a toast; the text is not cut, so a 301-character body stays as
				// typed.
				if (body.getText().toString().trim().length() > 300) {
					Prompt.toast(PrivateLetterActivity.this, "最多只能输入300字！");
				}
				// An empty body does not overwrite the draft; when the last character is deleted,
				// beforeTextChanged has already saved it (e.g. "a"), and the later callbacks see
				// "" and skip.
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				
				if (body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (body.getText().toString().trim().length() > 300) {
					Prompt.toast(PrivateLetterActivity.this, "最多只能输入300字！");
				}
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (body.getText().toString().trim().length() > 300) {
					Prompt.toast(PrivateLetterActivity.this, "最多只能输入300字！");
				}
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}
		});
		// Applies the same draft copy and button toggle without the length warning;
		// beforeTextChanged sees the text before the edit, the other two see it after.
		body.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (body.getText().toString().trim().length() > 0) {
					Param.mContentDesc = body.getText().toString().trim();
				}
				if (body.getText().toString().trim().length() > 0) {
					showPost(true);
				} else {
					showPost(false);
				}
			}
		});
		Post.setOnClickListener(PostListener);
	}

	private void setDefault() {
		// Expects an "info" entry holding "title" and "sdid"; if the extra or that entry is
		// missing, the lookups below throw NullPointerException.
		@SuppressWarnings("unchecked")
		HashMap<String, Map<String, Object>> info = (HashMap<String, Map<String, Object>>) getIntent()
				.getSerializableExtra("info");
		title.setText(Html
				.fromHtml("<font color=\"#C5CFD9\">发私信给: </font><font color=\"#ffffff\">"
						+ info.get("info").get("title") + "  </font>"));
		SDID = info.get("info").get("sdid").toString();
		
		// Param is static, so this restores text left by an earlier instance in the same process.
		body.setText(Param.mContentDesc);
	}

	// Unsent draft text, kept across instances of this screen
	public static class Param {
		public static String mTitleDesc = "";
		public static String mContentDesc = "";
	}

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Returns RESULT_OK along with the same intent this activity was started with.
			showPost(false);
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener PostListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The trimmed text is what gets sent, so whitespace-only input counts as empty.
			final String pbody = body.getText().toString().trim();

			// Checks run in order: a missing recipient, then empty text, then an egg-text match,
			// which opens EggShellActivity and closes this screen without sending.
			if (StringUtil.isEmpty(SDID)) {
				Prompt.toast(PrivateLetterActivity.this, "发送对象为空");
			} else if (StringUtil.isEmpty(pbody)) {

				Prompt.toast(PrivateLetterActivity.this, "您还没有输入任何内容");
			} else if (EggShellActivity.matchEggText(pbody)) {
				Intent inten = new Intent(PrivateLetterActivity.this,
						EggShellActivity.class);
				startActivity(inten);
				finish();
			} else {
				progressDialog = ProgressDialog.show(PrivateLetterActivity.this,"请稍等...", "私信发送中...", true);
				// Back dismisses the dialog and cancels the request in progress.
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (wordTask != null) {
							wordTask.cancel(true);
						}
					}
				});
				// Posting lets the dialog appear first; wordTask is assigned only once this
				// runnable runs.
				handler.post(new Runnable() {
					public void run() {
						wordTask = TuitaAPI.SendMessage(SDID, pbody,
								new RPC.Callback() {
									@Override
									public void onFailure(String msg) {
										progressDialog.dismiss();
										Prompt.toast(
												PrivateLetterActivity.this,
												"发送私信失败");
									}

									@Override
									public void onSuccess(JSONObject res) {
										// The fields and both static drafts are cleared before
										// leaving, so the next letter screen opens empty.
										progressDialog.dismiss();
										title.setText("");
										body.setText("");
										Param.mTitleDesc = "";
										Param.mContentDesc = "";
										Intent intent = new Intent(PrivateLetterActivity.this, 
												MultiTableActivity.class );
										// Both extras are read by MultiTableActivity; the two
										// refresh flags are set before it starts.
										intent.putExtra("mod", "message");
										intent.putExtra(MessageActivity.Param.MOD, "private");

										TuitaApplication.setDashboardRefresh(true);
										JSInterface.setWebViewRefresh(true);
										
										startActivity(intent);
										
										finish();
									}

									@Override
									public void onCancelled() {
										// Cancels the task again if it is set, then closes the
										// dialog and shows a cancellation toast.
										if (wordTask != null) {
											wordTask.cancel(true);
										}
										progressDialog.dismiss();
										Prompt.toast(
												PrivateLetterActivity.this,
												"取消私信发送");
									}
								});
					}
				});
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog and cancels the request whenever a task was ever created,
		// resets the send button, and then passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (wordTask != null) {
				if (progressDialog != null)
					progressDialog.dismiss();
				wordTask.cancel(true);
			}
			showPost(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * true always uses the pressed drawable, whatever the theme; false first sets the theme-0
	 * look, and the switch swaps it for themes 1 and 2, so theme 2 ends with move_btn_2 while an
	 * unknown value such as 5 keeps move_btn.
	 */
	private void showPost(boolean show) {
		if (show) {
			Post.setBackgroundResource(R.drawable.btn_press);
		} else {
			Post.setBackgroundResource(R.xml.move_btn);
			int type = UserSettingManager.getTheme();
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
}
