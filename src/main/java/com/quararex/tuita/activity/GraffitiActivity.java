/*
 * Hosts a free-drawing canvas (a `GraffitiCanvas` added into the `graffiticanvas` layout) and
 * routes toolbar clicks to canvas actions through one shared click listener. `onCreate` binds
 * views, attaches listeners, creates the canvas, then applies the theme images; listeners only
 * touch `mGraffitiCanvas` when clicked, so it may be created after them. Posting snapshots the
 * canvas over a white background, stores it under the upload path and opens `PhotoActivity` with
 * the file path. Cancel copies the canvas path list into the inherited `PATHLIST` before leaving
 * for `MultiTableActivity`. `onDestroy` nulls the canvas, and the listener's null check then
 * ignores any late clicks.
 */
package com.quararex.tuita.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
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

public class GraffitiActivity extends GraffitiBaseActivity{
	public static final int ACTIVITY_GET_IMAGE  = 0;
	public static final int TAKE_PICTURE_WITH_CAMERA = 1;	
	private ImageView butClear;//清除
	private ImageView butImage;//icon
	/**
	 * Bound to the view with id `cancel`, so its clicks reach the cancel branch of `butListener`.
	 */
	private Button butSend;//取消
	private ImageView butPervious;//撤销
	/**
	 * Bound to the view with id `Post`, so its clicks reach the post branch of `butListener`.
	 */
	private Button butNext;//发送
	
    public String SD_CARD_TEMP_DIR = "";
    
    View graffitiTool = null;
    View graffi_lay = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.graffiti,"推他-涂鸦");
		findViews();
		setListeners();
		initGraffitiCanvas(); 
		// Flag shared with `GraffitiBaseActivity`; set to false here, where `HandWritingActivity`
		// sets it to true.
		isHandWriting = false;
		int type= UserSettingManager.getTheme();
		setThemeBg(type);
	}

	
	@Override
	protected void findViews() {
		super.findViews();
		graffi_lay = findViewById(R.id.graffi_lay);
		graffitiTool = findViewById(R.id.graffitiTool);
		this.butClear = (ImageView) this.findViewById(R.id.butclear);
		this.butImage = (ImageView) this.findViewById(R.id.butimage);
		this.butSend = (Button) this.findViewById(R.id.cancel);
		this.butPervious = (ImageView) this.findViewById(R.id.butprevious);
		this.butNext = (Button) this.findViewById(R.id.Post);
	}
	@Override
	public void setThemeBg(int theme) {
		if(theme==0){
		     graffitiTool.setBackgroundResource(R.drawable.move_bar);
		     this.butClear.setImageResource(R.drawable.clean);
			 this.butImage.setImageResource(R.drawable.insertpic);
			 this.butSend.setBackgroundResource(R.xml.move_btn);
			 this.butPervious.setImageResource(R.drawable.undo);
			 this.butNext.setBackgroundResource(R.xml.move_btn);
		}else if(theme==1){
		     graffitiTool.setBackgroundResource(R.drawable.move_bar_1);
		     this.butClear.setImageResource(R.drawable.clean_1);
			 this.butImage.setImageResource(R.drawable.insertpic_1);
			 this.butSend.setBackgroundResource(R.xml.move_btn_1);
			 this.butPervious.setImageResource(R.drawable.undo_1);
			 this.butNext.setBackgroundResource(R.xml.move_btn_1);
			}else{
				 graffitiTool.setBackgroundResource(R.drawable.move_bar_2);
			     this.butClear.setImageResource(R.drawable.clean_2);
				 this.butImage.setImageResource(R.drawable.insertpic_2);
				 this.butSend.setBackgroundResource(R.xml.move_btn_2);
				 this.butPervious.setImageResource(R.drawable.undo_2);
				 this.butNext.setBackgroundResource(R.xml.move_btn_2);
				}
		
	}
	
	/**
	 * The canvas is added first and then given fill-parent layout params, so it fills the
	 * `graffiticanvas` container in both directions.
	 */
	protected void initGraffitiCanvas(){
        LinearLayout llLay = (LinearLayout)this.findViewById(R.id.graffiticanvas);
        mGraffitiCanvas = new GraffitiCanvas(this);
        llLay.addView(mGraffitiCanvas);
        mGraffitiCanvas.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
 
	}
	
	@Override
	protected void setListeners(){
		super.setListeners();
		
		// Long press clears with argument false, while the clear button passes true. Returning
		// false leaves the long press unconsumed, so releasing the button also delivers a click,
		// and that click runs `onCanClePre` after the clear.
		this.butPervious.setOnLongClickListener( new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				mGraffitiCanvas.ClearCanvas(false);
				return false;
			}
		});
		
		this.butClear.setOnClickListener(butListener);
		
		this.butImage.setOnClickListener(butListener);
		this.butSend.setOnClickListener(butListener);
		this.butPervious.setOnClickListener(butListener);
		this.butNext.setOnClickListener(butListener);

	}
	private View.OnClickListener butListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// After `onDestroy` sets the canvas to null, any click that still arrives is dropped
			// here.
			if(mGraffitiCanvas == null){
				return;
			}
			switch (v.getId()) {
			case R.id.butclear:
				mGraffitiCanvas.ClearCanvas(true);
				break;
			case R.id.butimage:				
   			    mGraffitiCanvas.changeTheme();
				break;
			case R.id.cancel:
			    // The current stroke list is kept in `PATHLIST` before this screen finishes, so it
			    // outlives the activity.
			    PATHLIST = mGraffitiCanvas.getPathList();
			    Intent in1 = new Intent(GraffitiActivity.this, MultiTableActivity.class);
			    in1.putExtra("mod", "");
			    GraffitiActivity.this.startActivityForResult(in1, 100);
			    
			    GraffitiActivity.this.finish();
				break;
			case R.id.butprevious:
				mGraffitiCanvas.onCanClePre();
				break;				
			case R.id.Post:
				// Without mounted storage an alert is shown on the current activity and the screen
				// stays as it is; nothing is captured.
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
    /**
     * Releases the drawing caches of the image buttons, the canvas and the root layout before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (butClear != null){
        	butClear.destroyDrawingCache();
        }
        if (butImage != null){
        	butImage.destroyDrawingCache();
        }
        if (butPervious != null){
        	butPervious.destroyDrawingCache();
        }
        if (mGraffitiCanvas != null){
        	mGraffitiCanvas.setDrawingCacheEnabled(false);
        	mGraffitiCanvas.destroyDrawingCache();
        	// Clearing the reference makes `butListener` ignore further clicks.
        	mGraffitiCanvas = null;
        }
        if (graffi_lay != null){
        	graffi_lay.setDrawingCacheEnabled(false);
        	graffi_lay.destroyDrawingCache();
        	graffi_lay = null;
        }
        super.onDestroy();
    }
    
	/**
	 * 截图保存并返回到发表界面
	 */
	private void onPost() {
		// The canvas is normally transparent, so a white background is set first to give the
		// stored bitmap opaque white behind the strokes.
		mGraffitiCanvas.setBackgroundColor(Color.WHITE);
		mGraffitiCanvas.invalidate();
		// The cache must be enabled before `getDrawingCache` can return a bitmap of the current
		// content.
		mGraffitiCanvas.setDrawingCacheEnabled(true);
		Bitmap savebmp = mGraffitiCanvas.getDrawingCache();
		String path = TuitaApplication.getImageUploadPath();
		String photoPath = ImageTools.storeBitmap(path, savebmp, 0, 1);
		// Disabled only after `storeBitmap` has written the bitmap, because the bitmap comes from
		// this cache.
		mGraffitiCanvas.setDrawingCacheEnabled(false);
		PATHLIST = mGraffitiCanvas.getPathList();
		// Restores the on-screen transparent background after the capture.
		mGraffitiCanvas.setBackgroundColor(Color.TRANSPARENT);
		ImageTools.freeBitmap(savebmp);
		// `PhotoActivity` is opened only when `storeBitmap` returned a non-empty path; otherwise
		// the post click has no visible effect.
		if (!StringUtil.isEmpty(photoPath)) {
			Intent intent = new Intent();
			intent.putExtra("PICPATH", photoPath);
			intent.putExtra("PhotoActivity", "涂鸦");
			intent.setClass(this, PhotoActivity.class);
			startActivityForResult(intent, 100); 
		}
		
	}

}
