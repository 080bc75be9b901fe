/*
 * Collects a nickname for the account passed in the launching Intent under "Account" and finishes
 * activation through LoginController.loginByActivate. With no account, it shows a toast, opens
 * LoginActivity and finishes. Otherwise the confirm button checks the trimmed nickname and builds
 * a progress Tip from the processbar layout. The controller callback shows that tip on progress
 * and dismisses it on cancel, failure or success, and success runs TuitaCommand.onAfterActivate
 * and closes the screen.
 */
package com.quararex.tuita.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.Tip;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.StringUtil;

public class RegisterActivity extends ActivityBase
{
	Button mBtnRegOk;
	TextView mTextAlert;
	EditText mEditNick;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setView(R.layout.register, "推他--注册");
		// 取帐号
		final String account = this.getIntent().getStringExtra("Account");
		mEditNick = (EditText) findViewById(R.id.name);
		mBtnRegOk = (Button) findViewById(R.id.regOk);
		mTextAlert = (TextView) findViewById(R.id.alert);
		mTextAlert.setText("注册已经成功，请您输入您的个性昵称");
		// An empty account leaves nothing to activate, so control passes to the login screen and
		// the click listener is never attached.
		if (StringUtil.isEmpty(account))
		{
			Prompt.toast(this, "账号不能为空，请直接登录");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else
		{
			mBtnRegOk.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					String nickName = mEditNick.getText().toString().trim();
					if (StringUtil.isEmpty(nickName))
					{
						Prompt.toast(RegisterActivity.this, "昵称不能为空");
					} else
					{
						LayoutInflater factory = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE); 
						View convertView = factory.inflate(
						R.layout.processbar, null); 
						// A fresh Tip is made on each click and captured by the callback, so
						// whichever outcome arrives dismisses the same tip that was shown.
						final Tip tip = new Tip(RegisterActivity.this,convertView);
						
						LoginController.loginByActivate(account, nickName,
								RegisterActivity.this,
								new LoginController.Callback()
								{
									@Override
									public void onCancelled()
									{
										super.onCancelled();
										tip.dismiss();
									}
									public void onFailure(String text)
									{
										super.onFailure(text);
										tip.dismiss();
										// The failure text goes through getJsonString with the key
										// "Message" and a default login-error message, and the
										// result is what the user sees.
										String alert = JavaScriptUtil.getJsonString(text,"Message", "登录异常");
										Prompt.toast(RegisterActivity.this, alert);

									};
									public void onProgress(int step)
									{
										// The tip is shown only when the controller reports a
										// progress step, not before the call starts.
										tip.show();
										super.onProgress(step);
									};
									public void onSuccess(String sdid, String token)
									{
										super.onSuccess(sdid, token);
										tip.dismiss();
										// Post-activation work runs before finish() while this
										// activity is still usable as its context.
										TuitaCommand.onAfterActivate(RegisterActivity.this);
										finish();
									}
								});
					}
				}

			});
		}
	}
}
