/*
 * Shows four pictures, whose paths and source flags arrive in the launching Intent, in a grid, and
 * lets the user edit them before they are merged into one image. The user can reorder them by
 * dragging, rotate one by 90 degrees, or retake one through TakePhotoActivity. The arrays
 * mPicturePath, mPictureSource, bm and the view arrays share one index per grid cell, and every
 * edit keeps them in step. The views are wired and the bitmaps loaded only after the grid reports
 * four children, so onCreate's listeners run later than its Intent reads. Touch handling flows
 * from the grid's intercept listener through startDragging, dragging and stopDragging to onDrop
 * and exchange.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.InterceptableGridView;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.DisplayUtil;
import com.quararex.util.FileUtil;
import com.quararex.util.ImageTools;
import com.quararex.util.PhoneUtil;
import com.quararex.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

public class MoveActivity extends ActivityBase {
    /**
     * File path of each cell's picture. It may be replaced in place by its URL-decoded form,
     * swapped by exchange, or overwritten after a retake.
     */
    String[]                  mPicturePath;

    ImageView[]               mImageViews;
    Button[]                   mButtons;
    Button[]                   mRolate;
    /**
     * Layout of the floating drag window; it is non-null only while mDragView is.
     */
    WindowManager.LayoutParams   mDragLayout;
    /**
     * Floating copy of the dragged picture, added straight to the WindowManager; a non-null value
     * means a drag is in progress.
     */
    View                       mDragView;

    /**
     * Source flag per cell. onActivityResult uses a value of zero or less to apply an extra
     * 90-degree rotation to a retaken photo.
     */
    int[]                       mPictureSource;
    /**
     * Message shown whenever loading, decoding or merging a picture throws.
     */
    final String OUTMERAY="内存不足";
    ProgressDialog progressDialog;
    /**
     * Counts rotate presses per cell; rolate increments it on every call.
     */
    int[] mRolateCount = new int[4];
    /**
     * Cell where the current drag began; it is set on ACTION_DOWN over an image and compared with
     * the drop cell on ACTION_UP.
     */
    int              mStartIndex  = -1;
    
    /**
     * Position of the most recently inflated cell, written by getView only when no view is
     * recycled.
     */
    int pos=0;
    /**
     * Extra keys used for the incoming Intent, for TakePhotoActivity's request and result, and for
     * the merged path sent to PhotoActivity.
     */
    public static class Param {
        public static final String PICTURE_PATH   = "PICPATH";
        public static final String PICTURE_SOURCE = "PICSOURCE";
    }

    /**
     * Always reports four cells, each an inflated grid_item_move with no data bound; images and
     * listeners are attached later through the view arrays.
     */
    class MoveAdapter extends BaseAdapter {

        public MoveAdapter() {
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            View view;
            // A recycled view is returned unchanged, so the children and listeners wired earlier
            // stay attached.
            if (arg1 != null) {
                view = arg1;
            } else {
            	pos=arg0;
                RelativeLayout rl = (RelativeLayout) LayoutInflater.from(
                        MoveActivity.this).inflate(R.layout.grid_item_move, null);
                view = rl;
            }
            return view;
        }
    }
    @Override
    protected void onDestroy() {
    	// Dismissing the dialog here avoids a window that outlives the activity.
    	if(progressDialog!=null){
    		progressDialog.dismiss();
    	}
        // Views drop their bitmaps before the loop below recycles them, so no view is left drawing
        // a recycled bitmap.
        if (mImageViews != null) {
            for (ImageView img : mImageViews) {
                img.destroyDrawingCache();
                img.setImageBitmap(null);
            }
        }
        // Removes any floating drag window still attached to the WindowManager.
        stopDragging();
        mDragView=null;
        if (bm != null) {
            for (Bitmap bmp : bm) {
                if (bmp != null&&!bmp.isRecycled()) {
                	bmp.recycle();
                    System.gc();
                }
            }
        }
        bm=null;
        mPictureSource=null;
        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move);
        bindEvent();
        final InterceptableGridView gridView = (InterceptableGridView) findViewById(R.id.layout_move);
        gridView.setAdapter(new MoveAdapter());
        gridView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewRemoved(View arg0, View arg1) {
            }

            @Override
            public void onChildViewAdded(View arg0, View arg1) {
                // The hierarchy listener fires once per added child; the work runs only when the
                // count is exactly four, so all cells exist before the arrays are built.
                if (gridView.getChildCount() == 4) {

                     mImageViews = new ImageView[4];
                     mButtons = new Button[4];
                     mRolate=new Button[4];

                    for (int i = 0; i < 4; i++) {
                    	// If a path is missing on disk it is decoded as UTF-8. On failure an alert
                    	// is shown whose OK and cancel both finish the activity, while the loop
                    	// still goes on wiring the cells.
                    	try{
                    		// paths that do not exist as given may be URL-encoded
                    		File f=new File(mPicturePath[i]);
                    		if(!f.exists()){
                    			mPicturePath[i] = URLDecoder.decode(mPicturePath[i],"UTF-8");
                    		}
                    	}catch (Throwable e) {
                    		e.printStackTrace();
                    		new AlertDialog.Builder(MoveActivity.this)
                            .setTitle("错误")
                            .setMessage(OUTMERAY)
                            .setPositiveButton(
                                    "确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                        	dialog.dismiss();
                                        	MoveActivity.this.finish();
                                        }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog) {
											dialog.dismiss();
                                        	MoveActivity.this.finish();
										}
									}).create().show();
						}
                        
                        
                        // Each cell is forced to a height of 140 dp.
                        View v = gridView.getChildAt(i);
                        ViewGroup.LayoutParams vp = v.getLayoutParams();
                        vp.height = DisplayUtil.dipToPx(140);
                        v.setLayoutParams(vp);

                        // The index is captured as final so each cell's listeners act on their own
                        // slot.
                        final int index = i;
                        mImageViews[i] = (ImageView) v.findViewById(R.id.img_image);
                        mRolate[i]=(Button)v.findViewById(R.id.rolate);
                        mButtons[i] = (Button) v.findViewById(R.id.btn_retake);
                        mRolate[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	mImageViews[index].setImageBitmap(rolate(index));
                            }
                        });
                        mButtons[i].setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retakePhoto(index);
                            }
                        });
                    }
                    // Loads all four bitmaps once every cell's views are wired.
                    update();
                }
            }
        });

        // Sees touches before the grid's children. Returning false lets the rotate and retake
        // buttons receive their clicks, and returning true keeps other touches for dragging.
        gridView.setInterceptTouchEventListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                final int action = arg1.getAction();
                final int rawX = (int) arg1.getRawX();
                final int rawY = (int) arg1.getRawY();
                final Rect r = new Rect();
                // The button check is skipped during ACTION_MOVE, so a drag passing over a button
                // is not cancelled.
                if (action != MotionEvent.ACTION_MOVE) {
                	for (int i = 0; i < mButtons.length; i++) {
                		mRolate[i].getGlobalVisibleRect(r);
                        if (r.contains(rawX, rawY)) {
                            stopDragging();
                            return false;
                        }
                    }
	                for (int i = 0; i < mButtons.length; i++) {
	                    mButtons[i].getGlobalVisibleRect(r);
	                    if (r.contains(rawX, rawY)) {
	                        stopDragging();
	                        return false;
	                    }
	                }
                }
                // Global visible rects are in screen coordinates, matching getRawX/getRawY, so
                // they give the cell under the finger; the result is -1 when the finger is over no
                // image.
                int index = -1;
                for (int i = 0; i < mImageViews.length; i++) {
                    mImageViews[i].getGlobalVisibleRect(r);
                    if (r.contains(rawX, rawY)) {
                        index = i;
                        break;
                    }
                }

                if (action == MotionEvent.ACTION_DOWN && index >= 0) {
                    mStartIndex = index;
                    startDragging(mStartIndex, rawX, rawY);
                }
                if (action == MotionEvent.ACTION_MOVE && isDragging()) {
                    dragging(rawX, rawY);
                }
                if (action == MotionEvent.ACTION_UP && isDragging()) {
                    stopDragging();
                    // A drop on the start cell or outside every image only ends the drag.
                    if (index >= 0 && index != mStartIndex) {
                        onDrop(mStartIndex, index);
                    }
                }
                if (action == MotionEvent.ACTION_OUTSIDE) {
                    stopDragging();
                }
                if (action == MotionEvent.ACTION_CANCEL) {
                    stopDragging();
                }
                return true;
            }
        });

        // The extras are read after the listeners are set but before the grid lays out its
        // children. The activity finishes unless both arrays exist and hold exactly four entries.
        Intent intent = getIntent();
        mPicturePath = intent
                .getStringArrayExtra(Param.PICTURE_PATH);
        mPictureSource = intent
                .getIntArrayExtra(Param.PICTURE_SOURCE);
        if (mPicturePath == null || mPictureSource == null
                || mPicturePath.length != 4 || mPictureSource.length != 4) {
            this.finish();
        }
    }

    /**
     * Adds a translucent overlay the size of the source image, flagged not focusable and not
     * touchable so touch events keep going to the grid. It ends any earlier drag first and then
     * centres the overlay on the finger.
     */
    protected void startDragging(int startIndex, int x, int y) {
        stopDragging();
        mDragLayout = new WindowManager.LayoutParams();
        mDragLayout.x = x;
        mDragLayout.y = y;
        mDragLayout.gravity = Gravity.LEFT | Gravity.TOP;
        mDragLayout.height = mImageViews[startIndex].getHeight();
        mDragLayout.width = mImageViews[startIndex].getWidth();
        mDragLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mDragLayout.format = PixelFormat.TRANSLUCENT;
        mDragLayout.windowAnimations = 0;
        ImageView dragView = new ImageView(this);
        dragView.setScaleType(ImageView.ScaleType.FIT_XY);
        dragView.setImageBitmap(bm[startIndex]);
        mDragView = dragView;
        getWindowManager().addView(mDragView, mDragLayout);
        dragging(x, y);
    }

    /**
     * Safe to call repeatedly; it acts only while an overlay is attached.
     */
    protected void stopDragging() {
        if (mDragView != null) {
            getWindowManager().removeView(mDragView);
            mDragView = null;
            mDragLayout = null;
        }
    }

    /**
     * Centres the overlay on the touch point. Example: a touch at (300, 500) with a 200x140 view
     * gives x=200, y=430.
     */
    protected void dragging(int x, int y) {
        if (mDragView != null) {
            mDragLayout.alpha = 0.6f;
            mDragLayout.x = x - mDragView.getWidth() / 2;
            mDragLayout.y = y - mDragView.getHeight() / 2;
            getWindowManager().updateViewLayout(mDragView, mDragLayout);
        }
    }

    protected boolean isDragging() {
        return mDragView != null;
    }

    /**
     * Only exchanges the two slots; no files are moved.
     */
    void onDrop(int start, int stop) {
        exchange(start, stop);
    }

    /**
     * Decodes each picture scaled to half the picWidth dimension. Each cell has its own try, so
     * one failure shows a toast and the other cells still load.
     */
    void update() {
    	 int maxWidth = (int)this.getResources().getDimension(R.dimen.picWidth);
        for (int i = 0; i < mImageViews.length; i++) {
        	try{
	            if (mPictureSource[i] <= 0) {
	            	// Clears the view before the bitmap is replaced.
	            	mImageViews[i].setImageBitmap(null);
	            	bm[i] = ImageTools.getSmallBitmap(0, mPicturePath[i],maxWidth/2);
	            	mImageViews[i].setImageBitmap(bm[i]);
	            } else {
	            	mImageViews[i].setImageBitmap(null);
	            	bm[i] = ImageTools.getSmallBitmap(0, mPicturePath[i],maxWidth/2);
	            	mImageViews[i].setImageBitmap(bm[i]);
	            }
        	}catch (Throwable e) {
        		e.printStackTrace();
        		Prompt.toast(this,OUTMERAY);
			}
        }
        // Forces the grid to lay out again with the new images.
        findViewById(R.id.layout_move).requestLayout();
    }

    

    /**
     * With a bitmap present it shows a preview dialog whose positive button starts the retake;
     * without one it starts the retake directly. The request code is the cell index, which
     * onActivityResult uses to pick the slot. The SD card must be mounted, or an alert is shown
     * instead.
     */
    void retakePhoto(final int index) {
    	try{
        final ImageView img = new ImageView(this);
        if (bm[index]!=null) {
            img.setImageBitmap(bm[index]);
            
            new AlertDialog.Builder(this)
                    .setView(img)
                    .setPositiveButton("重拍", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // The preview view drops the bitmap it borrowed from bm without
                            // recycling it, because the cell still shows it.
                            img.setImageBitmap(null);
                            img.destroyDrawingCache();
                            if (!PhoneUtil.isSdcardMounted()) {
                                Prompt.alert(TuitaApplication
                                        .getCurrentActivity(),"请检查你的SD卡或存储空间");
                            } else {
                                Intent takePhotoIntent = new Intent(
                                        MoveActivity.this, TakePhotoActivity.class);
                                takePhotoIntent.putExtra(Param.PICTURE_PATH, mPicturePath[index]);
                                startActivityForResult(takePhotoIntent, index);
                            }

                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	
                            dialog.dismiss();
                            img.setImageBitmap(null);
                            img.destroyDrawingCache();
                        }
                    }).create().show();

        } else {
            if (!PhoneUtil.isSdcardMounted()) {
                Prompt.alert(TuitaApplication.getCurrentActivity(),"请检查你的SD卡或存储空间");
            } else {
                Intent takePhotoIntent = new Intent(this, TakePhotoActivity.class);
                takePhotoIntent.putExtra(Param.PICTURE_PATH, mPicturePath[index]);
                startActivityForResult(takePhotoIntent, index);
            }
        }
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    }

    /**
     * Bitmaps shown in the cells, owned by this activity; they are freed when replaced and
     * recycled in onDestroy.
     */
    Bitmap bm[] = new Bitmap[4];
    /**
     * Swaps the paths and bitmaps of two cells and rebinds both views; source flags and rotate
     * counts stay where they are.
     */
    void exchange(int from, int to) {
        String temp = mPicturePath[from];
        mPicturePath[from] = mPicturePath[to];
        mPicturePath[to] = temp;
        Bitmap temBmp=bm[from];
        bm[from]=bm[to];
        bm[to]=temBmp;
        mImageViews[from].setImageBitmap(bm[from]);
        mImageViews[to].setImageBitmap(bm[to]);
    }

    /**
     * The request code is the cell index. The picture is rescaled to picWidth by a height in the
     * screen's aspect ratio, for example picWidth 600 on a 720x1280 screen gives 600*1280/720 =
     * 1066. If scalePicture returns null, the old bitmap is restored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screeHeight = dm.heightPixels;
           int maxWidth=(int)this.getResources().getDimension(R.dimen.picWidth);
            int maxHeight=maxWidth*screeHeight/screenWidth;
            String path = data.getStringExtra(Param.PICTURE_PATH);
            // The source defaults to 1 when the result carries no flag, which skips the extra
            // rotation.
            int source = data.getIntExtra(Param.PICTURE_SOURCE, 1);
            try{
            	int interval=UserSettingManager.getUploadQuality();
            	Bitmap newtemBmp=bm[requestCode];
                mImageViews[requestCode].setImageBitmap(null);
            	// Scales the file back onto the same path, using the upload quality from user
            	// settings.
            	bm[requestCode]=ImageTools.scalePicture(0,path, path, maxWidth,maxHeight,0, interval);
                if(bm[requestCode]==null){
                	bm[requestCode]=newtemBmp;
                	mImageViews[requestCode].setImageBitmap(bm[requestCode]);
                }else{
                	// The old bitmap is freed only once a replacement exists.
                	ImageTools.freeBitmap(newtemBmp);
	            	mPicturePath[requestCode]=path;
	            	mPictureSource[requestCode]=source;
	                if (mPictureSource[requestCode] <= 0) {
	                	Bitmap newtemBmpnew=bm[requestCode];
	                	// Rotates the picture read from its file by 90 degrees. If that fails, the
	                	// scaled bitmap is kept and shown.
	                	bm[requestCode]=ImageTools.rolate(90, mPicturePath[requestCode]);
	                	if(bm[requestCode]!=null){
	                		mImageViews[requestCode].setImageBitmap(bm[requestCode]);
	                		ImageTools.freeBitmap(newtemBmpnew);
	                	}else{
	                		bm[requestCode]=newtemBmpnew;
	                		mImageViews[requestCode].setImageBitmap(bm[requestCode]);
	                	}
	                } else {
	                	mImageViews[requestCode].setImageBitmap(bm[requestCode]);
	                }
                }
            }catch (Throwable e) {
            	  e.printStackTrace();
  				Prompt.toast(this,OUTMERAY);
			}
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity and still passes the event to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Wires the two bottom buttons. One merges the four bitmaps and hands the result to
     * PhotoActivity; the other deletes the picture files and returns to MultiTableActivity in post
     * mode.
     */
    public void bindEvent() {
        findViewById(R.id.pic).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The merge runs synchronously after the dialog is created. The dialog is
            	// dismissed on failure, or later by onResume or onDestroy.
            	progressDialog = Prompt.progressDialog(MoveActivity.this,
                        "请稍等...", "图片生成中");  
            	try{
	                // All four bitmaps are merged in cell order, so reordering by drag changes the
	                // layout of the result.
	                Bitmap temBmp = ImageTools.mergeBitmapByBmp(bm);
	                String photoPath = ImageTools.storeBitmap(TuitaApplication.getImageUploadPath(),
	                		temBmp,0,0);
	                // An empty stored path dismisses the dialog and keeps the user on this screen.
	                if (!StringUtil.isEmpty(photoPath)) {
	                	
	                    Intent intent = new Intent();
	                    intent.putExtra(Param.PICTURE_PATH, photoPath);
	                    intent.putExtra("PhotoActivity", "随手拍");
	                    intent.setClass(MoveActivity.this, PhotoActivity.class);
	                    startActivity(intent);
	                    finish();
	                    // The merged bitmap can be recycled after hand-off because PhotoActivity
	                    // receives only its file path.
	                    if (temBmp != null&&!temBmp.isRecycled()) {
	                    	temBmp.recycle();
	                        System.gc();
	                    }
	                }else{
	                	progressDialog.dismiss();
	                }
            	  }catch (Throwable e) {
             		  e.printStackTrace();
         			  if(progressDialog!=null){
         				  progressDialog.dismiss();
         			  }
                     Prompt.toast(MoveActivity.this,OUTMERAY);
         		}
            }
        });

        findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the files at the current paths, so swaps and retakes are reflected in
                // what is removed.
                for (int i = 0; i < mPicturePath.length; i++) {
                	FileUtil.delete(mPicturePath[i].toString().trim());
                }
                Intent intent=new Intent();
				intent.setClass(MoveActivity.this, MultiTableActivity.class);
				intent.putExtra("mod", "post");
				startActivity(intent);
				finish();
            }
        });
    }
    
    
    /**
     * Rotates the cell's bitmap by 90 degrees, so 300x400 becomes 400x300. It then writes it as a
     * quality-100 JPEG over the picture's file, so merges and later loads see the rotation. The
     * old bitmap is freed only if createBitmap returned a different object. After an exception the
     * method returns whatever bm[pos] holds at that point.
     */
    Bitmap rolate(int pos){
    	
    	try {
    		Bitmap bitmapTemp=bm[pos];
	    	Matrix matrix = new Matrix(); 
	    	mRolateCount[pos]++;
	        matrix.postRotate(90);
		    /* 翻轉圖片 */
		    int width = bm[pos].getWidth();
		    int height = bm[pos].getHeight();
		    bm[pos] = Bitmap.createBitmap(bitmapTemp, 0, 0, width, height, matrix, true);
		    File myCaptureFile = new File(mPicturePath[pos].toString().trim());
	        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
	        bm[pos].compress(Bitmap.CompressFormat.JPEG, 100, bos);
	        bos.flush();
		    bos.close();
		    if(!bitmapTemp.equals(bm[pos])){
		    	ImageTools.freeBitmap(bitmapTemp);
		    }
    	}catch (Exception e) {
    		e.printStackTrace();
		}
    	return bm[pos];
    }
    /**
     * Dismisses a progress dialog left open when the user returns to this screen.
     */
    @Override
    protected void onResume() {
    	if(progressDialog!=null){
    		progressDialog.dismiss();
    	}
        super.onResume();
    }
}
