/*
 * Login screen that signs in with the typed account and password, and registers a phone number by
 * one of two paths chosen from the SIM country code. One path calls RegisterController.register
 * directly. The other asks for a phone number and country code, stores them in the activity
 * preferences, requests a registration SMS and watches the SMS provider until
 * OpenAPI.filterRegisterSms accepts the newest message, then registers with the stored values.
 * Both paths retry failures through the shared mRegCount and end in regSuccess, which opens
 * RegisterActivity, or regExisit, which checks activation and may log in by mobile and IMEI.
 */
package com.quararex.tuita.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quararex.sdw.woa.interfaces.OpenAPI;
import com.quararex.tuita.R;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RegisterController;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.Tip;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityBase {
	Button mBtnLogin;
	Button mBtnRegister;
	EditText mEditAccount;
	EditText mEditPassword;
	Button mForgetP;
	/**
	 * Failure counter shared by registerAboard() and registerBySMS(). It is reset to 0 after a
	 * success or after the final failure is reported.
	 */
	int mRegCount = 0;
	/**
	 * Watches the SMS provider only after the manual-entry form is confirmed in registe(). It
	 * unregisters itself once a matching message arrives, and onDestroy unregisters it as well.
	 */
	private ContentObserver mRegistObserver = new ContentObserver(new Handler()) {
		private final String[] PROJECTION = new String[] { "address", "body", };
		private final int ADDRESS_INDEX = 0;
		private final int BODY_INDEX = 1;

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Cursor c = null;
			// The sort order "date desc LIMIT 1" keeps only the newest message, with address and
			// body at indexes 0 and 1 of PROJECTION.
			c = LoginActivity.this.getContentResolver().query(
					Uri.parse("content://sms/"), PROJECTION, null, null,
					"date desc LIMIT 1");
			if (c.moveToNext()) {
				if (OpenAPI.filterRegisterSms(c.getString(ADDRESS_INDEX),
						c.getString(BODY_INDEX), LoginActivity.this)) {
					// Unregistering first keeps later provider changes from starting a second
					// registration for the same number.
					LoginActivity.this.getContentResolver()
							.unregisterContentObserver(this);
					SharedPreferences settings = LoginActivity.this
							.getPreferences(Activity.MODE_PRIVATE);
					// These keys, including the spelling "contrynum", must match the ones written
					// in registe(); a missing value becomes the empty string.
					String phoneNum = settings.getString("phonenum", "");
					String countryNum = settings.getString("contrynum", "");
					registerAboard(countryNum, phoneNum);
					// process is the dialog opened when the manual-entry form was confirmed; it
					// stays null until then.
					if (process != null) {
						process.dismiss();
					}
				} else {
					// A non-matching newest message only shows a toast, and the observer stays
					// registered to check the next change.
					Prompt.toast(LoginActivity.this, "请继续稍等短信验证信息...");
				}
			}
			c.close();
		}
	};
	/**
	 * Waiting dialog for the registration SMS, created in registe() and dismissed by the observer
	 * or by the SmsForReg failure and account-exists callbacks.
	 */
	ProgressDialog process = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.login, "推他--登录");
		mBtnLogin = (Button) findViewById(R.id.login);
		mBtnRegister = (Button) findViewById(R.id.reg);
		mEditAccount = (EditText) findViewById(R.id.Account);
		mEditPassword = (EditText) findViewById(R.id.passWord);
		mForgetP = (Button) findViewById(R.id.forget);
		// Both fields are trimmed before being handed to TuitaCommand.doLogin.
		mBtnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String account = mEditAccount.getText().toString().trim();
				String password = mEditPassword.getText().toString().trim();
				TuitaCommand.doLogin(LoginActivity.this, account, password);
			}
		});
		mBtnRegister.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				registe();
			}
		});
		mForgetP.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,
						UpdatePwdActivity.class);
				startActivity(intent);
			}
		});
		// Pre-fills the account field with the account LoginController remembers from the last
		// login.
		mEditAccount.setText(LoginController.getLastLoginAccount(this));
		if (!TuitaCommand.isNetAvaible(this)) {
			Prompt.toast(this, "网络不可用");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The base class builds the menu first, so the items with ids 1, 2, 3, 7, 4 and 9 can then
		// be removed from it for this screen.
		boolean res = super.onCreateOptionsMenu(menu);

		menu.removeItem(1);
		menu.removeItem(2);
		menu.removeItem(3);
		menu.removeItem(7);
		menu.removeItem(4);
		menu.removeItem(9);
		return res;
	}

	@Override
	protected void onDestroy() {
		// Removes the SMS observer so it can no longer fire after the activity is gone.
		getContentResolver().unregisterContentObserver(mRegistObserver);
		super.onDestroy();
	}

	/**
	 * Reads MobileNum from the JSON reply and opens RegisterActivity with it as the "Account"
	 * extra; if parsing fails, only the stack trace is printed and nothing opens.
	 */
	public void regSuccess(String msg) {
		try {
			JSONObject jsonObj = new JSONObject(msg);
			String account = jsonObj.getString("MobileNum");
			Intent intent = new Intent(LoginActivity.this,
					RegisterActivity.class);
			intent.putExtra("Account", account);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a number that is already registered by asking LoginController.isActivated about the
	 * MobileNum in the message. If the activation reply gives sdid "1", it logs in with
	 * loginByMobileIMEI and opens MultiTableActivity on success; any other sdid opens
	 * RegisterActivity with the number. Each failure shows a dialog: "yes" fills the account field
	 * with the number, "no" opens UpdatePwdActivity.
	 */
	public void regExisit(String jsonMessage) {

		try {
			JSONObject jsonObj = new JSONObject(jsonMessage);
			final String mobile = jsonObj.getString("MobileNum");
			// One cancelable dialog covers both the activation check and the nested login, and is
			// dismissed in every callback except onProgress.
			final ProgressDialog progressDialog = ProgressDialog.show(this,
					"账号已存在", "登录中...", true);
			progressDialog.setCancelable(true);
			progressDialog.show();
			LoginController.isActivated(mobile, this,
					new LoginController.Callback() {
						public void onCancelled() {
							progressDialog.dismiss();
							Prompt.toast(LoginActivity.this, "您取消了登录验证");
							super.onCancelled();
						}

						public void onFailure(String jsonObjectError) {
							super.onFailure(jsonObjectError);
							progressDialog.dismiss();
							AlertDialog dialog = new AlertDialog.Builder(
									LoginActivity.this)
									.setMessage(
											"账号已存在，要登录请点击“是”，如果忘记了密码点击否可以直接修改密码")
									.setPositiveButton(
											"是",
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													mEditAccount
															.setText(mobile);
													dialog.dismiss();
												}
											})
									.setNegativeButton(
											"否",
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													Intent intent = new Intent(
															LoginActivity.this,
															UpdatePwdActivity.class);
													startActivity(intent);
												}
											}).create();
							dialog.show();
						}

						public void onProgress(int process) {
							super.onProgress(process);
						}

						public void onSuccess(String sdid, String token) {
							super.onSuccess(sdid, token);
							// The sdid is trimmed before the comparison, so " 1 " also counts as
							// activated.
							if (sdid.trim().equals("1")) {
								LoginController.loginByMobileIMEI(mobile,
										LoginActivity.this,
										new LoginController.Callback() {
											public void onCancelled() {
												progressDialog.dismiss();
												super.onCancelled();
											}

											public void onFailure(
													String jsonObjectError) {
												super
														.onFailure(jsonObjectError);
												progressDialog.dismiss();
												// The dialog text starts with the reply's "Message"
												// value, or with the given fallback text when that
												// key is absent.
												String message = JavaScriptUtil
														.getJsonString(
																jsonObjectError,
																"Message",
																"登录异常");
												AlertDialog dialog = new AlertDialog.Builder(
														LoginActivity.this)
														.setMessage(
																message
																		+ ",账号已存在，要登录请点击“是”，如果忘记了密码点击否可以直接修改密码")
														.setPositiveButton(
																"是",
																new DialogInterface.OnClickListener() {

																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		mEditAccount
																				.setText(mobile);
																		dialog
																				.dismiss();
																	}
																})
														.setNegativeButton(
																"否",
																new DialogInterface.OnClickListener() {

																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		Intent intent = new Intent(
																				LoginActivity.this,
																				UpdatePwdActivity.class);
																		startActivity(intent);
																	}
																}).create();
												dialog.show();
											}

											public void onProgress(int process) {
												super.onProgress(process);
											}

											public void onSuccess(String sdid,
													String token) {
												super.onSuccess(sdid, token);
												// The session is updated before the main screen
												// opens.
												LoginController.updateSession();
												progressDialog.dismiss();
												Intent intent = new Intent(
														LoginActivity.this,
														MultiTableActivity.class);
												startActivity(intent);
											}
										});
							} else {
								progressDialog.dismiss();
								Intent intent = new Intent(
										LoginActivity.this,
										RegisterActivity.class);
								intent.putExtra("Account", mobile);
								startActivity(intent);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts registration. For a SIM country code other than 86 it opens a form for phone number
	 * and country code and waits for a verification SMS; for 86 it goes straight to registerBySMS.
	 */
	public void registe() {
		int coutryCode = OpenAPI.getSimCountryAreaNum(this);
		if (coutryCode != 86) {
			final Tip tip = new Tip(this, R.layout.single_input);
			Button cancel = (Button) tip.mDialog.findViewById(R.id.cancel);
			Button Ok = (Button) tip.mDialog.findViewById(R.id.OK);
			final EditText phoneNumEdit = (EditText) tip.mDialog
					.findViewById(R.id.phoneNum);
			final EditText countryNumEdit = (EditText) tip.mDialog
					.findViewById(R.id.countryNum);
			// The country field starts with the SIM's code but can be edited.
			countryNumEdit.setText(String.valueOf(coutryCode));
			tip.show();
			cancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					tip.dismiss();
				}
			});
			Ok.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String phoneNum = phoneNumEdit.getText().toString().trim();
					String countryNum = countryNumEdit.getText().toString()
							.trim();
					// Checks run in order (empty phone, empty country code, non-digit phone,
					// non-digit country code); the first failure shows a toast and the form stays
					// open.
					if (StringUtil.isEmpty(phoneNum)) {
						Prompt.toast(LoginActivity.this, "请输入您的手机号");
					} else if (StringUtil.isEmpty(countryNum)) {
						Prompt.toast(LoginActivity.this, "请输入您的国际区号");
					} else if (!StringUtil.isDigit(phoneNum)) {
						Prompt.toast(LoginActivity.this, "请检查您的手机账号是否正确");
					} else if (!StringUtil.isDigit(countryNum)) {
						Prompt.toast(LoginActivity.this, "请检查您的国际区号是否正确");
					} else {
						tip.dismiss();
						// Saved so the SMS observer can read the same values when the verification
						// message arrives.
						SharedPreferences uiState = getPreferences(Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = uiState.edit();
						editor.putString("phonenum", phoneNum);
						editor.putString("contrynum", countryNum);
						editor.commit();
						process = ProgressDialog.show(LoginActivity.this,
								"请耐心等待", "注册验证中......", true);
						process.setCancelable(true);
						process.show();
						// onSuccess does nothing here, because finishing the registration is left
						// to the SMS observer; failure or an existing account unregisters the
						// observer and closes the dialog.
						RegisterController.SmsForReg(countryNum, phoneNum,
								LoginActivity.this,
								new RegisterController.Callback() {
									public void onFailure(
											String jsonObjectError) {
										LoginActivity.this.getContentResolver()
												.unregisterContentObserver(mRegistObserver);
										process.dismiss();
									}

									public void onSuccess(String jsonObj) {

									}

									public void onAccountExist(
											String jsonObjectError) {
										LoginActivity.this.getContentResolver()
												.unregisterContentObserver(mRegistObserver);
										process.dismiss();
									}

								});
						getContentResolver().registerContentObserver(
								Uri.parse("content://sms/"), true,
								mRegistObserver);
					}

				}
			});
		} else {
			registerBySMS();
		}
	}

	/**
	 * Registers a phone number with its international country code.
	 */
	private void registerAboard(final String countyCode, final String phoneNum) {
		// Each retry calls this method again with the same arguments, so every attempt gets its
		// own dialog and callback.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "",
				"注册中......", true);
		progressDialog.setCancelable(true);
		progressDialog.show();
		RegisterController.registerAboard(countyCode, phoneNum, this,
				new RegisterController.Callback() {
					// The first call plus 3 retries gives at most 4 attempts before
					// onRegisterFailed(). Each retry closes this attempt's dialog and opens its
					// own.
					public void onFailure(String jsonObject) {
						// The first call plus 3 retries gives at most 4 attempts before
						// onRegisterFailed(). Each retry closes this attempt's dialog and opens its own.
						if (mRegCount < 3) {
							mRegCount++;
							progressDialog.dismiss();
							registerAboard(countyCode, phoneNum);
						} else {
							progressDialog.dismiss();
							onRegisterFailed(LoginActivity.this, jsonObject);
							mRegCount = 0;
						}

					}

					public void onSuccess(String jsonObj) {
						mRegCount = 0;
						progressDialog.dismiss();
						regSuccess(jsonObj);
					}

					// An existing account closes this dialog and hands the reply to regExisit,
					// which opens its own dialog.
					public void onAccountExist(String jsonObjectError) {
						progressDialog.dismiss();
						regExisit(jsonObjectError);
					}

				});

	}

	/**
	 * Registers without a typed number and retries on failure the same way registerAboard does,
	 * sharing mRegCount with it.
	 */
	private void registerBySMS() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, "",
				"注册中......", true);
		progressDialog.setCancelable(true);
		progressDialog.show();
		RegisterController.register(this, new RegisterController.Callback() {
			public void onFailure(String jsonObject) {
				// Trace from mRegCount 0: failures 1 to 3 raise it to 1, 2 and 3 and retry; the
				// fourth sees 3, reports through onRegisterFailed and resets it to 0, so at most 4
				// requests are made.
				if (mRegCount < 3) {
					mRegCount++;
					progressDialog.dismiss();
					registerBySMS();
				} else {
					progressDialog.dismiss();
					onRegisterFailed(LoginActivity.this, jsonObject);
					mRegCount = 0;
				}
			}

			public void onSuccess(String jsonObj) {
				mRegCount = 0;
				progressDialog.dismiss();
				regSuccess(jsonObj);
			}

			public void onAccountExist(String jsonObjectError) {
				progressDialog.dismiss();
				regExisit(jsonObjectError);
			}

		});
	}
}
