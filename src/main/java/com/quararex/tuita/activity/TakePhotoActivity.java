/*
 * Takes a photo with the device camera, or lets the user pick an image through a content chooser,
 * then returns the resulting file path to the caller. surfaceCreated opens the camera and starts
 * the preview, surfaceChanged chooses a picture size into bestWidth/bestHeight, and the shutter
 * button calls takePicture. The JPEG callback downsamples, crops to a square using that chosen
 * size, stores the result in the upload folder and hands it to picCalute, which finishes with
 * PICPATH and PICSOURCE. The camera is released in surfaceDestroyed, onStop, onDestroy and
 * picCalute, and each nulls mCamera so later releases skip it.
 */
package com.quararex.tuita.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quararex.camera.ParametersAPI;
import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.ImageTools;
import com.quararex.util.PhoneUtil;
import com.quararex.util.StringUtil;

import java.util.Iterator;
import java.util.List;

public class TakePhotoActivity extends ActivityBase implements SurfaceHolder.Callback, OnClickListener {
	/**
	 * Picture size chosen in surfaceChanged and read by paitBitmap to work out the crop; it
	 * defaults to the 352x288 preview size.
	 */
	int bestWidth = 352;   
    int bestHeight = 288;
    /**
     * Set to 1 only for the two device models checked in onCreate, otherwise 0; returned to the
     * caller as PICSOURCE.
     */
    private int mPicSource = 0;//图片来源：
	private SurfaceView mSurfaceView; 
	private ImageView mImageView;
	private Camera mCamera; 
	private boolean mPreviewRunning; 
	public static final int ACTIVITY_GET_IMAGE = 0;// 定义请求码常量
	public static final String MIME_TYPE_IMAGE_JPEG = "image/*"; // 定义媒体类型为 任意
	/**
	 * Static, so the value is shared by every instance; it starts as the caller's PICPATH extra
	 * and is overwritten with the stored or scaled file path before it is returned.
	 */
	private static String photoPath = "";

	SurfaceHolder mSurfaceHolder = null;

	final String OUTMERAY = "内存不足";
	/**
	 * Shown for camera open failures and also when the picked gallery image cannot be loaded.
	 */
	final String NOCAMERA = "摄像头不可用";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		showMenu(false);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // 设置手机音乐
		String phonoType = Build.MODEL;
		photoPath = getIntent().getStringExtra("PICPATH");
		// These two models get a portrait layout and mark the picture source; all others use
		// landscape, with a smaller layout on screens 320 pixels wide or less.
		if(phonoType.equals("C8600") || phonoType.equals("E15i") ){ //只有是华为和索尼时，才可调用
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mPicSource = 1;
			this.setContentView(R.layout.camera_huawei);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			if(dm.widthPixels <= 320){
				this.setContentView(R.layout.repic_small);
			}else{
				this.setContentView(R.layout.repic);
			}	
		}
		// findView and the listeners must come after setContentView, since the views exist only
		// once a layout is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findView();
		this.setListeners();
		mImageView.setVisibility(View.GONE);
		mSurfaceView.setOnClickListener(this);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	public void findView() {
		mSurfaceView = (SurfaceView) findViewById(R.id.camera);
		mImageView = (ImageView) findViewById(R.id.image);
	}

	private void setListeners() {
		findViewById(R.id.cancle).setOnClickListener(cancelListener);
		findViewById(R.id.pic).setOnClickListener(picListener);
		findViewById(R.id.picSet).setOnClickListener(SelectListener);
	}
	
	private OnClickListener cancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Result code 10 lets the caller tell a cancel apart from RESULT_OK.
			TakePhotoActivity.this.setResult(10);
			finish(); 
		} 
	};

	// picListener   拍照监听器
	private OnClickListener picListener = new OnClickListener() {

		@Override
		public void onClick(View v) { 
			if(mCamera != null && mPreviewRunning){
				// The flag is cleared before takePicture, so a second tap during capture is
				// ignored until the preview is running again.
				mPreviewRunning = false;
				mCamera.takePicture(mShutterCallback, null, mPictureCallback);  
			}
		} 
	};

	// 选择listener
	private OnClickListener SelectListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The preview is stopped while the chooser is open; the result comes back in
			// onActivityResult with request code ACTIVITY_GET_IMAGE.
			if (mPreviewRunning && mCamera != null) {
				mCamera.stopPreview();
				mPreviewRunning = false;
			}
			Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT); // 设置动作为获取内容
			getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
			getImageIntent.setType(MIME_TYPE_IMAGE_JPEG); // 设置媒体类型
			startActivityForResult(getImageIntent, ACTIVITY_GET_IMAGE); // 启动Activity
		}
	};

	// 对焦
	private AutoFocusCallback mAutoFocusCallBack = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Takes the picture whether or not focusing succeeded.
			mCamera.takePicture(mShutterCallback, null, mPictureCallback);
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		// Parameters are changed with the preview stopped; the preview is restarted at the end of
		// this method.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}
		Camera.Parameters params = mCamera.getParameters();
		ParametersAPI api = ParametersAPI.getAPI(params);
    	api.getSupportedPreviewSizes();
    	List<Size> list = api.getSupportedPictureSizes();
    	
		params.setPictureFormat(PixelFormat.JPEG); 
		params.set("orientation", "portrait");
		params.setPreviewSize(352, 288);
		int MAX_WIDTH = 1280;
		int MAX_HEIGHT = 960;
		
		// 在不超过1280*960的支持尺寸中选最大的拍照尺寸
		bestWidth = 352;
		bestHeight = 288;
        // Each candidate must be larger than the current best in both dimensions and fit within
        // 1280x960, so the result depends on list order. For example, [640x480, 1280x960,
        // 1600x1200] gives 640x480, then 1280x960, then skips 1600x1200. A list with only one size
        // keeps 352x288.
        if(list != null && list.size() > 1){
        	Iterator<Camera.Size> itor = list.iterator();
            while (itor.hasNext()) {
              Camera.Size cur = itor.next();
              if (cur.width > bestWidth 
                      && cur.height > bestHeight&&cur.width<=MAX_WIDTH&&cur.height<=MAX_HEIGHT) {
            	  bestWidth = cur.width;
            	  bestHeight = cur.height;
              } 
            }        	
        }
        
        
		params.setPictureSize(bestWidth, bestHeight);
		try {
			mCamera.setParameters(params);
		} catch (RuntimeException e) {
			// 尺寸不被支持时沿用相机当前参数
			e.printStackTrace();
			// Reading back the size the camera actually uses keeps paitBitmap's crop consistent
			// with the real picture.
			Size size = mCamera.getParameters().getPictureSize();
			bestWidth = size.width;
			bestHeight = size.height;
		}
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (Exception e) {
			e.printStackTrace();
			Prompt.toast(this, OUTMERAY);
			this.finish();
		}
		mCamera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Any failure, including a missing camera, releases what was opened, nulls mCamera so
			// the other callbacks do nothing, and closes the screen.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (Throwable e) { 
			if (mCamera != null) {
				mCamera.release();
			}
			mCamera = null;
			e.printStackTrace();
			Prompt.toast(this, NOCAMERA);
			this.finish();
			return;
		}
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
	}

	Bitmap bitmap = null;
	
	
	PictureCallback mPictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] _data, Camera _camera) {
			// An empty byte array produces no result and leaves the screen open.
			if (_data.length > 0) {
				String folderPath;
				if (!PhoneUtil.isSdcardMounted()) {
					Prompt.alert(TuitaApplication.getCurrentActivity(), "请检查你的SD卡或存储空间");
					TakePhotoActivity.this.finish();
					return;
				} else {
					folderPath = TuitaApplication.getImageUploadPath();
				}
				// handle ultra large size image
				int max_width = (int) getResources().getDimension(R.dimen.picWidth);
				Bitmap.Config _config;
				_config = Bitmap.Config.ARGB_8888;
				BitmapFactory.Options old_options = new BitmapFactory.Options();
				old_options.inJustDecodeBounds = true;
				old_options.inPreferredConfig = _config;

				BitmapFactory.decodeByteArray(_data, 0, _data.length, old_options);

				int source_w = old_options.outWidth;
				int source_h = old_options.outHeight;
				int dest_h, dest_w;
				double sizeRate = 1;

				// sizeRate comes from integer division. For example, a source 1280 wide with
				// picWidth 480 gives 2, so dest_h is 960/2 = 480. When the source already fits,
				// sizeRate stays 1.
				if (max_width < source_w) {
					dest_w = max_width;
					sizeRate = source_w / max_width;
					dest_h = (int) (source_h / sizeRate);
				} else {
					dest_w = source_w;
					dest_h = source_h;
				}

				BitmapFactory.Options new_options = new BitmapFactory.Options();
				// The sample size is always one more than the rate, so it is 2 even when no
				// scaling is needed. The decoded size depends on inSampleSize, because outWidth
				// and outHeight are fields the decoder writes.
				new_options.inSampleSize = (int) sizeRate + 1;
				new_options.inJustDecodeBounds = false;
				new_options.outWidth = dest_w;
				new_options.outHeight = dest_h;
				new_options.inPreferredConfig = _config;

				String path = folderPath;
				bitmap = paitBitmap(BitmapFactory.decodeByteArray(_data, 0, _data.length, new_options));
				// photoPath becomes whatever path ImageTools.storeBitmap returns; picCalute
				// finishes with a result only if that path is not empty.
				photoPath = ImageTools.storeBitmap(path, bitmap, 0, 0);
				picCalute(bitmap); 
			}
		}
	}; 
	ShutterCallback mShutterCallback = new ShutterCallback() {
		public void onShutter() {
		}
	};
  
    /**
     * Trims the sides by a margin scaled from (bestWidth - bestHeight) / 2, then crops a centred
     * square whose side is the smaller of the trimmed width and the height. For 1280x960: margin
     * 160, trimmed width 960, a 960x960 square from x 160 to 1120.
     */
    private Bitmap paitBitmap(Bitmap bm){
    	Paint mPaint = new Paint();
    	mPaint.setAntiAlias(true); //抗锯齿
    	// The margin uses the chosen picture size but is applied in proportion to the decoded
    	// bitmap width, which may be smaller after sampling. For example, a 1280x960 size decoded
    	// at 640x480 gives a margin of 80, a trimmed width of 480 and, through the else branch, a
    	// 480x480 square from x 80 to 560.
    	int h = (bestWidth-bestHeight)/2;
    	int w = bm.getWidth()*h/bestWidth;
    	int bmpw = bm.getWidth()-2*w;
    	int bmph = bm.getHeight();
    	Bitmap mBmOverlay = null;
    	Rect left = null;
    	Rect right = null;
        if(bmpw > bmph){
        	h = bmph;
        	w = (bmpw - h) / 2;
            mBmOverlay = Bitmap.createBitmap(h, h, bm.getConfig());
            left = new Rect(w, 0, w + h, h);
            right = new Rect(0, 0, h, h);
        }else{
        	h = bmpw;
            mBmOverlay = Bitmap.createBitmap(h, h, bm.getConfig());
            left = new Rect(w, (bmph-h)/2, w + h, (bmph-h)/2 + h);
            right = new Rect(0, 0, h, h);
        }
        Canvas c = new Canvas(mBmOverlay);
    	c.drawBitmap(bm, left, right, mPaint);
    	// The source is freed once drawn, so callers must not use bm after this call.
    	if(mBmOverlay!=bm)
			ImageTools.freeBitmap(bm);
    	return mBmOverlay;
    } 
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCamera != null) {
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
		if (null != mImageView) {
			mImageView.destroyDrawingCache();
		}
		ImageTools.freeBitmap(bitmap);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mCamera != null) {
			mCamera.stopPreview();
			mPreviewRunning = false;
			mCamera.release();
			mCamera = null;
		}
	}
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screeHeight = dm.heightPixels;
		int maxWidth = (int) getResources().getDimension(R.dimen.picWidth);
		// The maximum height follows the screen's aspect ratio. For example, picWidth 480 on an
		// 800x480 screen gives 480*480/800 = 288.
		int maxHeight = maxWidth * screeHeight / screenWidth;
		if (// 如果返回码是可以用的
		requestCode == ACTIVITY_GET_IMAGE && resultCode == RESULT_OK) {
			try {
				Uri originalUri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// 好像是android多媒体数据库的封装接口，具体的看Android文档
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				
				if (cursor == null) {
					photoPath = originalUri.toString().substring(7);
				} else {
					// 按我个人理解 这个是获得用户选择的图片的索引值
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头 ，这个很重要，不小心很容易引起越界
					cursor.moveToFirst();
					// 最后根据索引值获取图片路径
					photoPath = cursor.getString(column_index);
				}
				if (cursor != null) {
					cursor.close();
				}
				
            	// A name from the current time in milliseconds gives each scaled copy its own
            	// file; the copy replaces the picked path before it is returned.
            	String tempath = TuitaApplication.getImageUploadPath() + "/" + System.currentTimeMillis() + ".jpg";
                int interval = UserSettingManager.getUploadQuality();
				bitmap = ImageTools.scalePicture(270, photoPath, tempath, maxWidth, maxHeight, 0, interval);
                photoPath = tempath; 
				// A null result from scalePicture is treated like a failure to load: a toast is
				// shown and the screen closes with no result set.
				if (bitmap == null) {
					Prompt.toast(this, NOCAMERA);
					finish();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Prompt.toast(this, NOCAMERA);
				finish();
				return;
			}
			picCalute(bitmap);
		}
	}

	public void picCalute(Bitmap bitmap)// 照完相后对图片操作
	{
		// 如果路径不空，将原来的相机头不显示
		mImageView.setVisibility(View.VISIBLE);
		mSurfaceView.setVisibility(View.GONE); 
		// With an empty path the screen still finishes, but no result intent is set.
		if (!StringUtil.isEmpty(photoPath)) {
			mImageView.setImageBitmap(bitmap);
			if (mCamera != null) {
				mCamera.stopPreview();
				mPreviewRunning = false;
				mCamera.release();
				mCamera = null;
			}
			// 关闭Camera 相机预览界面
			Intent intent = new Intent();
			intent.putExtra("PICPATH", photoPath);
			intent.putExtra("PICSOURCE", mPicSource);
			setResult(RESULT_OK, intent); 
			finish();
		} else {
			finish();
		}
	} 
	
	/**
	 * The preview surface is registered with this listener, so taps on it do nothing.
	 */
	@Override
	public void onClick(View v) {
		
	}
}
