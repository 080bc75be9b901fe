/*
 * Lets the user request a password change for a numeric phone account. The OK handler validates
 * the two trimmed fields, shows a progress tip, and calls OpenAPI.modifyPassword; its callback
 * dismisses the tip and reports the outcome. Each overridden callback method dismisses that shared
 * final tip, so the progress view closes whichever way the request ends. The back button only
 * toasts and finishes, and the options menu inherited from ActivityBase is pruned of entries
 * unrelated to this screen.
 */
package com.quararex.tuita.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.sdw.woa.callback.CallBack;
import com.quararex.sdw.woa.interfaces.OpenAPI;
import com.quararex.tuita.R;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.Tip;
import com.quararex.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePwdActivity extends ActivityBase {

	Button mBtnOk;
	Button mBtnBack;
	EditText mEditAccount;
	EditText mEditPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The findViewById lookups below rely on this layout being set first.
		setView(R.layout.updatepwd, "推他--修改密码");

		mBtnOk = (Button) findViewById(R.id.OK);
		mBtnBack = (Button) findViewById(R.id.back);

		mEditAccount = (EditText) findViewById(R.id.Account);
		mEditPassword = (EditText) findViewById(R.id.passWord);
		/* 绑定返回监听器 */
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Prompt.toast(UpdatePwdActivity.this, "取消更新密码");
				finish();
			}
		});
		/* 绑定确认监听器 */
		mBtnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Both inputs are trimmed before checking, so whitespace-only input counts as
				// empty, and the trimmed values are what get sent.
				String Account = mEditAccount.getText().toString().trim();
				String passStr = mEditPassword.getText().toString().trim();
				// Checks run in order, and the first one that fails toasts and returns without any
				// request: empty fields, then a non-digit account, then password length, which
				// must lie in 6..10. For example, a 5-character password stops at the < 6 check,
				// and an 11-character one stops at the > 10 check.
				if (StringUtil.isEmpty(Account) || StringUtil.isEmpty(passStr)) {
					Prompt.toast(UpdatePwdActivity.this, "账号和密码不能为空");
					return;
				} else if (!StringUtil.isDigit(Account)) {
					Prompt.toast(UpdatePwdActivity.this, "请输入你当前的手机账号");
					return;
				} else if (passStr.length() < 6) {
					Prompt.toast(UpdatePwdActivity.this, "密码至少6位！");
					return;
				} else if (passStr.length() > 10) {
					Prompt.toast(UpdatePwdActivity.this, "密码长度不能查过10！");
					return;
				} else {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(R.layout.processbar, null);
					((TextView) view.findViewById(R.id.tiptext)).setText("密码修改中...");
					// The tip is final so the anonymous callback can dismiss it, and it is shown
					// before the request starts.
					final Tip tip = new Tip(UpdatePwdActivity.this, view);
					tip.show();

					// The activity is passed as the context, and the outcome arrives through one
					// of the callback methods overridden below.
					OpenAPI.modifyPassword(Account, passStr, UpdatePwdActivity.this, new CallBack() {

						@Override
						public void onSuccess(String responseStr) {
							// On success the activity stays open. Only the positive button
							// finishes it, while the negative button just closes the dialog and
							// leaves the user on this screen.
							tip.dismiss();
							AlertDialog.Builder AlertInfo = new AlertDialog.Builder(UpdatePwdActivity.this)
									.setMessage("密码修改请求成功，请查看短信已确定是否登录")
									.setPositiveButton("登录", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											UpdatePwdActivity.this.finish();
										}
									}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

							AlertInfo.create()
									.show();
						}

						@Override
						public void onFailure(String msg) {
							tip.dismiss();
							super.onFailure(msg);
							String ErroMessage;
							try {
								// The failure text is parsed as JSON and its "Message" field is
								// toasted. If msg is not JSON or lacks that key, the exception is
								// only printed and no toast appears.
								JSONObject reader = new JSONObject(msg);
								ErroMessage = reader.getString("Message");
								Prompt.toast(UpdatePwdActivity.this, ErroMessage);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return;
						}

						@Override
						public void onHTTPException(String msg) {
							tip.dismiss();
							super.onHTTPException(msg);
							Prompt.toast(UpdatePwdActivity.this, "密码修改失败，网络错误");
							return;
						}

						@Override
						public void onUnLogin(String msg) {
							// onUnLogin, onUnSIM and onWhiteListFinished each run the superclass
							// handling first and then show the same generic failure toast.
							super.onUnLogin(msg);
							tip.dismiss();
							Prompt.toast(UpdatePwdActivity.this, "密码修改失败");
							return;
						}

						@Override
						public void onUnSIM(String msg) {
							super.onUnSIM(msg);
							tip.dismiss();
							Prompt.toast(UpdatePwdActivity.this, "密码修改失败");
							return;
						}

						@Override
						public void onWhiteListFinished(String msg) {
							super.onWhiteListFinished(msg);
							tip.dismiss();
							Prompt.toast(UpdatePwdActivity.this, "密码修改失败");
							return;
						}

					});

				}

			}

		});

	}


	/*屏蔽不相关的菜单项*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// ActivityBase builds the menu first, then items are removed by id relative to Menu.FIRST,
		// and the base call's result is returned unchanged.
		boolean res = super.onCreateOptionsMenu(menu);
		menu.removeItem(Menu.FIRST);
		menu.removeItem(Menu.FIRST + 1);
		menu.removeItem(Menu.FIRST + 2);
		menu.removeItem(Menu.FIRST + 6);
		menu.removeItem(Menu.FIRST + 3);
		menu.removeItem(Menu.FIRST + 8);
		
		return res;
	}

}
