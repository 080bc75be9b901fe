/*
 * Collects one piece of text and returns it to the caller in the `content` extra of the result
 * intent. Post returns the text with `RESULT_OK`, and cancel returns it with `RESULT_CANCELED`.
 * The input hint depends on the part of the `type` extra before the first underscore. Post rejects
 * empty text, which is trimmed first, with a toast. Text that `EggShellActivity.matchEggText`
 * accepts opens that screen instead, and no result is set. A `TextWatcher` restyles the post
 * button whenever the trimmed length crosses zero.
 */
package com.quararex.tuita.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.tuita.R;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.util.StringUtil;

public class InputActivity extends ActivityBase {

	private Button mCancel;
	private EditText mContent;
	private Button mPost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input);
		Bundle bundle=this.getIntent().getExtras();
		// The `type` extra is required; a missing extras bundle or a missing key throws
		// `NullPointerException`. Example: "anwear_12" splits into ["anwear","12"], and `type[0]`
		// selects the reply hint; a value without an underscore is used whole.
		String[] type=bundle.getString("type").toString().split("_");
		findViews();
		setListeners();	
		// Both checks ignore case. When neither matches, the hint from the layout stays.
		if(type[0].equalsIgnoreCase("anwear"))
		{
			mContent.setHint("请输入您的回复内容");
		}
		if(type[0].equalsIgnoreCase("TurnPush"))
			{
			mContent.setHint("请输入您的转推原因");
			}

		
	}	
	private void findViews() {
		this.mCancel = (Button)this.findViewById(R.id.cancel);
		this.mContent = (EditText)this.findViewById(R.id.body);
		this.mPost = (Button) this.findViewById(R.id.Post);
	}
	private void setListeners(){
		this.mCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Cancel still returns the trimmed text, so the caller can see it together with
				// `RESULT_CANCELED`.
				String content = mContent.getText().toString().trim();
				Intent intent = new Intent();
				intent.putExtra("content", content);
				InputActivity.this.setResult(RESULT_CANCELED, intent);
				InputActivity.this.finish();
			}
			
		});
		this.mPost.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				String content = mContent.getText().toString().trim();
				if(!StringUtil.isEmpty(content))
				{
					// On this path `finish` runs without `setResult`, so the caller receives
					// `RESULT_CANCELED` with null data.
					if(EggShellActivity.matchEggText(content))
					{
						 Intent inten=new Intent(InputActivity.this,EggShellActivity.class);
	       			     startActivity(inten); 
						 InputActivity.this.finish();
					}else
					{
						Intent intent = new Intent();
						intent.putExtra("content", content);
						InputActivity.this.setResult(RESULT_OK, intent);
						InputActivity.this.finish();
					}

				}
				else
				{
					Toast.makeText(InputActivity.this, "您输入的内容为空", Toast.LENGTH_SHORT).show();
				}
			}
			
		});	
		// All three callbacks re-evaluate the trimmed text. `beforeTextChanged` sees the text
		// before the edit, and `afterTextChanged` settles the final style. No call happens before
		// the first edit, so until then the button keeps its layout style.
		this.mContent.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable arg0) {				
				if(mContent.getText().toString().trim().length()>0){
					showPost(true);
				}else{
					showPost(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				if(mContent.getText().toString().trim().length()>0){
					showPost(true);
				}else{
					showPost(false);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if(mContent.getText().toString().trim().length()>0){
					showPost(true);
				}else{
					showPost(false);
				}
			}
			
		});
	}
	/**
	 * 
	 * @param b true, enable; false,disable
	 */
	private void showPost(boolean b) {
		if (b) {
			mPost.setBackgroundResource(R.drawable.post_btn_shade);
			mPost.setTextColor(Color.BLACK);
		} else {
			mPost.setBackgroundResource(R.drawable.grayshape);
			mPost.setTextColor(Color.WHITE);
		}
		
	}
    @Override
    public void finish() {
        super.finish();
    }

	
}
