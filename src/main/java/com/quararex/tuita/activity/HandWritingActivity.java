/*
 * Handwriting variant of the drawing screen: a `GraffitiCanvas` is placed in
 * `hand_writing_canvas`, and one shared click listener drives colour and note-type panels, line
 * breaks, undo, cancel and post. `isHandWriting` is set before `setView` so the shared base class
 * sees the handwriting mode during setup. Posting captures the whole `mCavasLay` container instead
 * of the bare canvas, behind a progress dialog. The dialog is dismissed either at once when
 * storing fails or in `onResume` when the user comes back from `PhotoActivity`.
 */
package com.quararex.tuita.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.ImageTools;
import com.quararex.util.PhoneUtil;
import com.quararex.util.StringUtil;

public class HandWritingActivity extends GraffitiBaseActivity{

	private Button mBtnSend;
	private ImageView btnSelectColor;
	private ImageView mBtnPervious;
	private Button mBtnNext;
	private ImageView mBtnNotType;
    private ImageView mChangeLine;
	/**
	 * Kept as a field so that `onResume` can dismiss the dialog that `onPost` opened.
	 */
	ProgressDialog progressDialog;

	View graffitiTool = null;
	View handwriting_lay = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Set before `setView` so the flag is already true during whatever setup the base class
		// does there.
		isHandWriting = true;
		setView(R.layout.hand_writing,"推他-手写");
		findViews();
		setListeners();
		initGraffitiCanvas();
		int type= UserSettingManager.getTheme();
		setThemeBg(type);
	}
	
	
	@Override
	protected void findViews() {
		super.findViews();
		handwriting_lay = findViewById(R.id.handwriting_lay);
		graffitiTool = findViewById(R.id.graffitiTool);
		btnSelectColor = (ImageView) findViewById(R.id.hand_writing_tool_butSelectColor);
		mBtnSend = (Button) findViewById(R.id.hand_writing_tool_cancel);
		mBtnPervious = (ImageView) findViewById(R.id.hand_writing_tool_butprevious);
        mChangeLine = (ImageView) findViewById(R.id.hand_writing_changeline);
		mBtnNotType = (ImageView) findViewById(R.id.hand_writing_change_notetype);
		mBtnNext = (Button) findViewById(R.id.hand_writing_tool_Post);
	}
	@Override
	public void setThemeBg(int theme) {
		if(theme==0){
			 graffitiTool.setBackgroundResource(R.drawable.move_bar);
			 this.btnSelectColor.setImageResource(R.drawable.select_color);
			 this.mBtnNotType.setImageResource(R.drawable.theme);
			 this.mChangeLine.setImageResource(R.drawable.chanline);
			 this.mBtnSend.setBackgroundResource(R.xml.move_btn);
			 this.mBtnPervious.setImageResource(R.drawable.undo);
			 this.mBtnNext.setBackgroundResource(R.xml.move_btn);
		}else if(theme==1){
			 graffitiTool.setBackgroundResource(R.drawable.move_bar_1);
			 this.btnSelectColor.setImageResource(R.drawable.select_color_1);
			 this.mBtnNotType.setImageResource(R.drawable.theme_1);
			 this.mBtnSend.setBackgroundResource(R.xml.move_btn_1);
			 this.mChangeLine.setImageResource(R.drawable.chanline_1);
			 this.mBtnPervious.setImageResource(R.drawable.undo_1);
			 this.mBtnNext.setBackgroundResource(R.xml.move_btn_1);
			}else{
				 graffitiTool.setBackgroundResource(R.drawable.move_bar_2);
				 this.btnSelectColor.setImageResource(R.drawable.select_color_2);
				 this.mBtnNotType.setImageResource(R.drawable.theme_2);
				 this.mBtnSend.setBackgroundResource(R.xml.move_btn_2);
				 this.mChangeLine.setImageResource(R.drawable.chanline_2);
				 this.mBtnPervious.setImageResource(R.drawable.undo_2);
				 this.mBtnNext.setBackgroundResource(R.xml.move_btn_2);
				}
	}
	/**
	 * Here the layout params are set before `addView`, so the canvas joins `hand_writing_canvas`
	 * already sized to fill it.
	 */
	protected void initGraffitiCanvas(){
        LinearLayout llLay = (LinearLayout)this.findViewById(R.id.hand_writing_canvas);
        mGraffitiCanvas = new GraffitiCanvas(this);
        mGraffitiCanvas.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
        llLay.addView(mGraffitiCanvas);

	
	}
	
	
	@Override
	protected void setListeners(){
		super.setListeners();
		// Returning false leaves the long press unconsumed, so releasing the button also triggers
		// the click handler, which then runs `onCanClePre` after the clear.
		this.mBtnPervious.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				 mGraffitiCanvas.ClearCanvas(false);
				 return false;
			}
		});	
		this.mBtnNotType.setOnClickListener(butListener);
		this.mChangeLine.setOnClickListener(butListener);

		this.btnSelectColor.setOnClickListener(butListener);
		this.mBtnSend.setOnClickListener(butListener);
		this.mBtnPervious.setOnClickListener(butListener);
		this.mBtnNext.setOnClickListener(butListener);

	}
	private View.OnClickListener butListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(mGraffitiCanvas == null){
				return;
			}
			switch (v.getId()) {
			case R.id.hand_writing_tool_butSelectColor:
				// Opening the colour panel hides the note-type panel, so at most one of the two is
				// visible. Closing it leaves the other panel as it is.
				if(colorLayout.getVisibility() == View.GONE){
					colorLayout.setVisibility(View.VISIBLE);
					mTheme.setVisibility(View.GONE);
				}else{
					colorLayout.setVisibility(View.GONE);
				}
				break;
				case R.id.hand_writing_change_notetype:
					// Mirror of the colour toggle: showing `mTheme` hides `colorLayout`.
					if(mTheme.getVisibility() ==View.GONE){
						mTheme.setVisibility(View.VISIBLE);
						colorLayout.setVisibility(View.GONE);
					}else{
						mTheme.setVisibility(View.GONE);
					}
				break;
				case R.id.hand_writing_changeline:
                           mGraffitiCanvas.setNewLine();
				break;
			
			// Unlike the graffiti screen, cancel does not save `PATHLIST` and starts
			// `MultiTableActivity` without expecting a result.
			case R.id.hand_writing_tool_cancel:
			    Intent in1 = new Intent(HandWritingActivity.this, MultiTableActivity.class);
			    in1.putExtra("mod", "");
			    HandWritingActivity.this.startActivity(in1);
			    HandWritingActivity.this.finish();
				break;
			case R.id.hand_writing_tool_butprevious:
				mGraffitiCanvas.onCanClePre();
				break;				
			case R.id.hand_writing_tool_Post:
				// When storage is missing, the handler alerts and returns before any progress
				// dialog is created.
				if (!PhoneUtil.isSdcardMounted()) {
					Prompt.alert(TuitaApplication.getCurrentActivity(), "请检查你的SD卡或存储空间");
					break;
				}
				onPost();
				break;
			default:
				break;
			}
		}
	};
	private void onPost() {
		// The dialog stays up across the capture and the start of `PhotoActivity`; on success it
		// is dismissed in `onResume`.
		progressDialog = Prompt.progressDialog(this, "请稍等...", "图片生成中");
		mCavasLay.invalidate();
		// Turning the cache off and then on discards any earlier cached image, so the following
		// `getDrawingCache` renders the current strokes.
		mCavasLay.setDrawingCacheEnabled(false);
		mCavasLay.setDrawingCacheEnabled(true);
		Bitmap bm = mCavasLay.getDrawingCache();
		// Captures `mCavasLay`, the container around the canvas, so the stored image includes what
		// that container draws behind the strokes.
		String photoPath = ImageTools.storeBitmap(TuitaApplication.getImageUploadPath(), bm, 0,2);
		mGraffitiCanvas.setBackgroundColor(Color.TRANSPARENT);
		mCavasLay.setDrawingCacheEnabled(false);
		ImageTools.freeBitmap(bm);
		if (!StringUtil.isEmpty(photoPath)) {
			Intent intent = new Intent();
			intent.putExtra("PICPATH", photoPath);
			intent.putExtra("PhotoActivity", "手写");
			intent.setClass(this, PhotoActivity.class);
			startActivityForResult(intent, 100); 
		}else{
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this screen explicitly, and the key event still goes on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		if (mBtnPervious != null){
			mBtnPervious.destroyDrawingCache();
		}
		if (mBtnNotType != null){
			mBtnNotType.destroyDrawingCache();
		}
		if (mChangeLine != null){
			mChangeLine.destroyDrawingCache();
		}
		if (mGraffitiCanvas != null){
			mGraffitiCanvas.setDrawingCacheEnabled(false);
			mGraffitiCanvas.destroyDrawingCache();
		}
		if (handwriting_lay != null){
			handwriting_lay.setDrawingCacheEnabled(false);
			handwriting_lay.destroyDrawingCache();
		}
		// These are cleared outside the null checks, so both references are null before the base
		// class is destroyed.
		mGraffitiCanvas = null;
		handwriting_lay = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Null on the first resume. Afterwards it dismisses the "generating image" dialog when
		// returning from `PhotoActivity`.
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		super.onResume();
	}

}
