/*
 * Lets the user add a text note to an audio file that is already recorded, then publishes it in
 * two stages. The file path arrives as an intent extra. onOk uploads the audio through
 * AudioUploadController, and only that upload's success callback starts the TuitaAPI post, which
 * uses the download URL and player variable the upload returns. Each stage shows its own progress
 * dialog, and cancelling that dialog cancels the matching task. After a successful post the
 * activity sets refresh flags, opens MultiTableActivity with mod "dash" and finishes.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.AudioUploadController;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.model.UserInfo;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.FileUtil;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.StringUtil;

import org.json.JSONObject;

public class SoundEditActivity extends ActivityBase {

	/**
	 * Intent extra key under which the caller passes the path of the audio file; onCreate reads
	 * it.
	 */
	public final static String FILE = "file";
	EditText mTextEdit;
	Button mBtnPost;
	String mAudioFile;
	View layout_btn_bar = null;
	Button cancel;
	View sound_edit_lay=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setView(R.layout.activity_sound_edit, "推他--分享语音");
		
		findViews();
		// The path must be supplied in the extras; an empty path or a file that does not exist is
		// handled just below.
		mAudioFile = getIntent().getExtras().getString(FILE);
		// Both the confirm button and dismissing the dialog finish the activity; the listener and
		// theme setup after this block still runs in either case.
		if (StringUtil.isEmpty(mAudioFile) || !FileUtil.isFileExist(mAudioFile)) {
			new AlertDialog.Builder(this)
					.setTitle("录音")
					.setMessage("录音文件不存在")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									arg0.dismiss();
									SoundEditActivity.this.finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {
							arg0.dismiss();
							SoundEditActivity.this.finish();
						}
					}).create().show();
		} else {
			// The size is shown in whole kilobytes by integer division, so a 2560-byte file shows
			// as "2KB".
			long size = FileUtil.getFileSize(mAudioFile);
			((TextView) findViewById(R.id.audiosize)).setText(String.valueOf(size / 1024) + "KB");
		}
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onCancel();
			}
		});
		mBtnPost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onOk();
			}
		});
		// Each of the three callbacks reads the field's current contents rather than its
		// arguments; afterTextChanged runs last, so the button reflects the text after the edit.
		mTextEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String content_string = mTextEdit.getText().toString().trim();
				if (content_string.length() > 0) {
					showPost(true);

				} else {
					showPost(false);

				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				String content_string = mTextEdit.getText().toString().trim();
				if (content_string.length() > 0) {
					showPost(true);

				} else {
					showPost(false);

				}
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String content_string = mTextEdit.getText().toString().trim();
				if (content_string.length() > 0) {
					showPost(true);

				} else {
					showPost(false);

				}

			}
		});
		// Runs after findViews because setThemeBg sets backgrounds on the view fields that
		// findViews assigns.
		int type = UserSettingManager.getTheme();
		setThemeBg(type);
	}

	/**
	 * Must run before setThemeBg, showPost or the listener setup, since all of them use these
	 * fields.
	 */
	public void findViews() {
		sound_edit_lay = (View) findViewById(R.id.sound_edit_lay);
		mTextEdit = (EditText) findViewById(R.id.text_edit);
		layout_btn_bar = (View) this.findViewById(R.id.layout_btn_bar);
		cancel = (Button) this.findViewById(R.id.cancel);
		mBtnPost = (Button)findViewById(R.id.Post);
	}

	@Override
	public void setThemeBg(int type) {
		// Themes 0 and 1 get their own resources, and any other value falls through to the theme 2
		// set.
		if (type == 0) {
			sound_edit_lay.setBackgroundResource(R.color.theme_0);
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar);
			cancel.setBackgroundResource(R.xml.move_btn);
			mBtnPost.setBackgroundResource(R.xml.move_btn);
		} else if (type == 1) {
			sound_edit_lay.setBackgroundResource(R.color.theme_1);
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar_1);
			cancel.setBackgroundResource(R.xml.move_btn_1);
			mBtnPost.setBackgroundResource(R.xml.move_btn_1);
		} else {
			sound_edit_lay.setBackgroundResource(R.color.theme_2);
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar_2);
			cancel.setBackgroundResource(R.xml.move_btn_2);
			mBtnPost.setBackgroundResource(R.xml.move_btn_2);
		}

	}

	/**
	 * Gives the pressed look when true; when false it restores the theme's button, but a theme
	 * value outside 0 to 2 leaves the current background in place.
	 */
	private void showPost(boolean b) {
		if (b) {
			mBtnPost.setBackgroundResource(R.drawable.btn_press);
		} else {
			int type = UserSettingManager.getTheme();
			switch (type) {
			case 0:
				mBtnPost.setBackgroundResource(R.xml.move_btn);
				break;
			case 1:
				mBtnPost.setBackgroundResource(R.xml.move_btn_1);
				break;
			case 2:
				mBtnPost.setBackgroundResource(R.xml.move_btn_2);
				break;
			}
		}
	}

	/**
	 * The negative button only closes the dialog; the positive one sets RESULT_CANCELED and
	 * finishes the activity.
	 */
	protected void onCancel() {
		new AlertDialog.Builder(this)
				.setMessage("是否要取消发表")
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();

							}
						})
				.setPositiveButton("确认",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								setResult(RESULT_CANCELED);
								finish();
							}
						}).create().show();
	}

	protected void onOk() {
		final UserInfo user = LoginController.getUserInfo();

		final ProgressDialog uploadDlg = new ProgressDialog(this);
		final String text = mTextEdit.getEditableText().toString().trim();
		// The limit is checked on trimmed text, so 300 characters pass and 301 are rejected before
		// any upload starts; an empty note is not blocked here.
		if (text.length() > 300) {
			Prompt.toast(this, "字数超过300字，请做删减");
			return;
		}
		uploadDlg.setTitle("上传音频中....");
		uploadDlg.setIcon(R.drawable.logo);
		uploadDlg.setIndeterminate(false);
		uploadDlg.show();
		// The "record" argument and the logged-in user's token and sdid go to the upload; the
		// returned task is kept so that the dialog can cancel it.
		final AsyncTask uploadTask = AudioUploadController.upload(mAudioFile,
				"record", user.getToken(), user.getSdid(),
				new AudioUploadController.Callback() {

					@Override
					public void onCancelled() {
						uploadDlg.dismiss();
					}

					@Override
					public void onFailure(String error) {
						uploadDlg.dismiss();
						Prompt.toast(SoundEditActivity.this, "上传失败:" + error);
					}

					@Override
					public void onSuccess(String name, String dlUrl,
							String playerFlashVar, String player) {
						uploadDlg.dismiss();

						final ProgressDialog dialog = new ProgressDialog(
								SoundEditActivity.this);
						dialog.setTitle("发送推他中....");
						dialog.setIcon(R.drawable.logo);
						dialog.setIndeterminate(false);
						dialog.show();

						// The post is built only from the upload results: the title is the user's
						// blog title plus a suffix, and the body is the trimmed text checked
						// above.
						final RPC.RPCTask postTask = TuitaAPI
								.postAudio(
										dlUrl,
										playerFlashVar,
										user.getBlogTitle() + "的录音",
										text,
										"语音推他",
										new RPC.Callback() {

											@Override
											public void onCancelled() {
												super.onCancelled();
												dialog.dismiss();
											}

											@Override
											public void onFailure(String error) {
												super.onFailure(error);
												dialog.dismiss();
												// The failure string is parsed as JSON, and only its
												// "error" field is shown to the user.
												Prompt.toast(
														SoundEditActivity.this,
														JavaScriptUtil
																.getJsonString(
																		error,
																		"error"));
											}

											@Override
											public void onSuccess(
													JSONObject result) {
												super.onSuccess(result);
												dialog.dismiss();
												Intent intent = new Intent(
														SoundEditActivity.this,
														MultiTableActivity.class);
												intent.putExtra(
														"mod",
														"dash");
												// Both refresh flags are set before the dashboard
												// activity starts, so it reloads and shows the new
												// post.
												TuitaApplication
														.setDashboardRefresh(true);
												JSInterface.setWebViewRefresh(true);
												startActivity(intent);
												finish();
											}
										});
						// Cancelling the posting dialog cancels the RPC task, whose onCancelled
						// then dismisses the dialog.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								postTask.cancel(true);
							}
						});
					}
				});
		// The listener is attached after the upload task exists, because it needs that reference;
		// a cancel here triggers the upload callback's onCancelled, which dismisses uploadDlg.
		uploadDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				uploadTask.cancel(true);
			}
		});
	}
}
