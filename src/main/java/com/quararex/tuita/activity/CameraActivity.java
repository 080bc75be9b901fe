package com.quararex.tuita.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quararex.camera.ParametersAPI;
import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.DisplayUtil;
import com.quararex.util.FileUtil;
import com.quararex.util.ImageTools;
import com.quararex.util.PhoneUtil;

import java.util.List;

/**
 * 四格拍照. Takes four pictures in a row, from the camera or the album, showing each as a
 * thumbnail in its cell; after the fourth, MoveActivity gets the four paths (PICPATH) and
 * sources (PICSOURCE) to arrange and merge them. Camera shots are cropped to a centred square
 * and turned upright the way a retake in MoveActivity is, so every picture is stored upright and
 * reported with source 1 (no further turn).
 */
public class CameraActivity extends ActivityBase implements SurfaceHolder.Callback {
	public static final int ACTIVITY_GET_IMAGE = 0;
	static final int PICTURE_COUNT = 4;
	static final int SOURCE_UPRIGHT = 1;

	final String OUTMERAY = "内存不足";
	final String NOCAMERA = "摄像头不可用";
	final String NOSDCARD = "请检查你的SD卡或存储空间";

	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	private boolean mPreviewRunning = false;
	/**
	 * Set while a shot is being taken, so a second tap does not start another.
	 */
	private boolean mTaking = false;

	ImageView[] mCells = new ImageView[PICTURE_COUNT];
	Bitmap[] mThumbs = new Bitmap[PICTURE_COUNT];
	String[] mPicturePath = new String[PICTURE_COUNT];
	int[] mPictureSource = new int[PICTURE_COUNT];
	/**
	 * Pictures taken so far; the next one goes to this cell.
	 */
	int mCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showMenu(false);
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (dm.widthPixels <= 320) {
			setContentView(R.layout.camera_small);
		} else {
			setContentView(R.layout.camera);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mCells[0] = (ImageView) findViewById(R.id.first);
		mCells[1] = (ImageView) findViewById(R.id.second);
		mCells[2] = (ImageView) findViewById(R.id.third);
		mCells[3] = (ImageView) findViewById(R.id.fourth);

		findViewById(R.id.pic).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCamera != null && mPreviewRunning && !mTaking) {
					mTaking = true;
					mCamera.takePicture(null, null, mPictureCallback);
				}
			}
		});
		findViewById(R.id.picSet).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
				getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
				getImageIntent.setType("image/*");
				startActivityForResult(getImageIntent, ACTIVITY_GET_IMAGE);
			}
		});
		findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

		mSurfaceView = (SurfaceView) findViewById(R.id.camera);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (Throwable e) {
			e.printStackTrace();
			releaseCamera();
			Prompt.toast(this, NOCAMERA);
			finish();
			return;
		}
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	/**
	 * Takes the largest picture size within 1280x960, as TakePhotoActivity does.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		if (mPreviewRunning) {
			mCamera.stopPreview();
			mPreviewRunning = false;
		}
		try {
			Camera.Parameters params = mCamera.getParameters();
			params.setPictureFormat(PixelFormat.JPEG);
			List<Size> list = ParametersAPI.getAPI(params).getSupportedPictureSizes();
			int bestWidth = 0;
			int bestHeight = 0;
			if (list != null) {
				for (Size cur : list) {
					if (cur.width > bestWidth && cur.height > bestHeight && cur.width <= 1280 && cur.height <= 960) {
						bestWidth = cur.width;
						bestHeight = cur.height;
					}
				}
			}
			if (bestWidth > 0) {
				params.setPictureSize(bestWidth, bestHeight);
			}
			mCamera.setParameters(params);
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		mPreviewRunning = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Released whenever the screen is hidden; surfaceCreated opens it again on return.
		releaseCamera();
	}

	@Override
	protected void onDestroy() {
		releaseCamera();
		for (int i = 0; i < PICTURE_COUNT; i++) {
			if (mCells[i] != null) {
				mCells[i].setImageBitmap(null);
			}
			ImageTools.freeBitmap(mThumbs[i]);
			mThumbs[i] = null;
		}
		super.onDestroy();
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mPreviewRunning = false;
		mTaking = false;
	}

	PictureCallback mPictureCallback = new PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			mTaking = false;
			mPreviewRunning = false;
			if (data == null || data.length == 0) {
				restartPreview();
				return;
			}
			if (!PhoneUtil.isSdcardMounted()) {
				Prompt.alert(TuitaApplication.getCurrentActivity(), NOSDCARD);
				finish();
				return;
			}
			String path = null;
			Bitmap square = null;
			try {
				square = squareUpright(data);
				path = ImageTools.storeBitmap(TuitaApplication.getImageUploadPath(), square, 0, 0);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (path == null) {
				ImageTools.freeBitmap(square);
				Prompt.toast(CameraActivity.this, OUTMERAY);
				restartPreview();
				return;
			}
			addPicture(path, square);
		}
	};

	private void restartPreview() {
		if (mCamera != null && !mPreviewRunning) {
			mCamera.startPreview();
			mPreviewRunning = true;
		}
	}

	/**
	 * Decodes the shot at most about picWidth wide (a power-of-two sample), crops the centred
	 * square and turns it by 90 degrees in one step.
	 */
	Bitmap squareUpright(byte[] data) {
		int maxWidth = (int) getResources().getDimension(R.dimen.picWidth);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= maxWidth) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bmp == null) {
			return null;
		}
		int side = Math.min(bmp.getWidth(), bmp.getHeight());
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap square = Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2,
				side, side, matrix, true);
		if (square != bmp) {
			ImageTools.freeBitmap(bmp);
		}
		return square;
	}

	/**
	 * Puts the stored picture into the next cell as a thumbnail (bmp is recycled); the fourth one
	 * goes on to MoveActivity.
	 */
	void addPicture(String path, Bitmap bmp) {
		int index = mCount;
		mPicturePath[index] = path;
		mPictureSource[index] = SOURCE_UPRIGHT;
		int thumbSize = DisplayUtil.dipToPx(80);
		mThumbs[index] = ImageTools.zoomDrawable(bmp, thumbSize, thumbSize);
		if (mCells[index] != null) {
			mCells[index].setImageBitmap(mThumbs[index]);
		}
		mCount++;
		if (mCount < PICTURE_COUNT) {
			restartPreview();
			return;
		}
		releaseCamera();
		Intent intent = new Intent(this, MoveActivity.class);
		intent.putExtra(MoveActivity.Param.PICTURE_PATH, mPicturePath);
		intent.putExtra(MoveActivity.Param.PICTURE_SOURCE, mPictureSource);
		startActivity(intent);
		finish();
	}

	/**
	 * A picked picture is copied, scaled to fit the screen ratio at the upload quality, into the
	 * upload folder; the original is left alone.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != ACTIVITY_GET_IMAGE || resultCode != RESULT_OK || data == null || mCount >= PICTURE_COUNT) {
			return;
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int maxWidth = (int) getResources().getDimension(R.dimen.picWidth);
		int maxHeight = maxWidth * dm.heightPixels / dm.widthPixels;
		Bitmap bmp = null;
		String tempath = TuitaApplication.getImageUploadPath() + "/" + System.currentTimeMillis() + ".jpg";
		try {
			Uri uri = data.getData();
			String photoPath = null;
			Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					photoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
				cursor.close();
			}
			if (photoPath == null) {
				photoPath = uri.getPath();
			}
			bmp = ImageTools.scalePicture(0, photoPath, tempath, maxWidth, maxHeight, 0,
					UserSettingManager.getUploadQuality());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bmp == null) {
			Prompt.toast(this, OUTMERAY);
			return;
		}
		addPicture(tempath, bmp);
	}

	/**
	 * Leaving before the fourth picture deletes the ones taken.
	 */
	void cancel() {
		for (int i = 0; i < mCount; i++) {
			FileUtil.delete(mPicturePath[i]);
		}
		mCount = 0;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
