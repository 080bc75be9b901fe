/*
 * Sends an SMS invitation to phone numbers passed in by the launching intent. onCreate binds the
 * views and appends the user's nickname to the preset message. It then reads the count and the
 * number list from the intent to fill the title, and finally wires up the buttons. Posting sends
 * the edited message and the number list through TuitaAPI.SmsSend. The screen closes on success
 * and stays open on failure or cancel.
 */
package com.quararex.tuita.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;

import org.json.JSONObject;

public class RecommentTuiTaActivity extends ActivityBase {
	private Button btnCancel;
	private Button btnPost;
	private int iPhoneNumberCount;
	private String strPhoneNumberList = "";
	EditText txtMessage;
	private TextView txtTitle;
	private String mPostMsg = "";
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_recoment_tuita, "");
        iPhoneNumberCount = 0;
        strPhoneNumberList = "";
        // findViews must run before getData, because getData writes to txtTitle and reads
        // txtMessage.
        findViews();
        getData();
        setListeners();
    }

    /**
     * 设置监听器
     */
	void setListeners(){
		btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text box is read at sending, so the user's edits go out.
				mPostMsg = txtMessage.getText().toString().trim();
				// An empty message or an empty number list shows an error and closes the screen
				// without sending.
				if (TextUtils.isEmpty(mPostMsg) || TextUtils.isEmpty(strPhoneNumberList)) {
					Prompt.toast(RecommentTuiTaActivity.this, "联系人信息错误，请察看通讯录");
					RecommentTuiTaActivity.this.finish();
					return;
				}
				progressDialog = Prompt.progressDialog(RecommentTuiTaActivity.this, "请稍等...", "短信邀请发送中");
				
				TuitaAPI.SmsSend(strPhoneNumberList,mPostMsg,new RPC.Callback() {
					@Override
					public void onSuccess(JSONObject res) {
						progressDialog.dismiss();
						Prompt.toast(RecommentTuiTaActivity.this, "邀请短信已经发送");
						RecommentTuiTaActivity.this.finish();
					}
					// On failure or cancel the screen stays open, so the user can try sending
					// again.
					@Override
					public void onFailure(String msg) {
						progressDialog.dismiss();
						Prompt.toast(RecommentTuiTaActivity.this, "邀请短信发送失败");
					}
					@Override
					public void onCancelled() {
						progressDialog.dismiss();
						Prompt.toast(RecommentTuiTaActivity.this, "邀请短信发送失败");

					}
				});
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RecommentTuiTaActivity.this.finish();
			}
		});
	}
	
    /**
     * 设置传递值
     */
	void getData(){
		Intent intent = getIntent();
		if(intent != null){
			try{
				// Missing extras fall back to a count of 0 and an empty list, and the post button
				// then rejects the empty list.
				iPhoneNumberCount = intent.getIntExtra("PhoneNumberCount", 0);
				strPhoneNumberList = intent.getStringExtra("PhoneNumberList");
				if(strPhoneNumberList == null) strPhoneNumberList ="";
			}
			catch(Exception e){
			}
		}
		txtTitle.setText("已选择了"+iPhoneNumberCount+"个好友，将通过短信的方式给他们：");
		// The message as shown, after findViews has appended the nickname.
		mPostMsg = txtMessage.getText().toString().trim();
	}
	/**
	 * 组织按钮功能
	 */
	private void findViews() {
		btnCancel = (Button) findViewById(R.id.cancel);
		txtMessage = (EditText) findViewById(R.id.txtMessage);
		// The nickname is cut to its first 10 characters before it is appended. For example, a
		// 12-character title keeps 10 characters.
		String strTmp = LoginController.getUserInfo().getBlogTitle();
        try{
        	if(strTmp.length() >= 10){
        		strTmp = strTmp.subSequence(0, 10).toString();
        	}
        }
        catch(Exception e){        	
        }
		
        txtMessage.setText(txtMessage.getText().toString()+" (" + strTmp + ")");
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		btnPost = (Button) findViewById(R.id.Post);
	}
}
