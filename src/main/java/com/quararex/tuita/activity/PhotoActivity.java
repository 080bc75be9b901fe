/*
 * Lets a logged-in user pick, receive or photograph an image, shows a scaled preview with its
 * upload size, may run a native filter over it, and then uploads it with a text body and tags.
 * onCreate picks the source: a path extra, a shared stream, or the camera/gallery chooser.
 * onActivityResult handles the camera and gallery results. Both routes end in getHandlePath, which
 * previews through sendPic or sharePic and may scale and filter. Posting runs getSendPath, then
 * ImageUploadController.upload, then TuitaAPI.postPhoto, chained through handler. Instance fields
 * such as photoPath, bm, progressDialog and the two task fields carry state between these steps,
 * while the static photoDesc and mPhotoTags outlive any single instance.
 */
package com.quararex.tuita.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.AppInfoManager;
import com.quararex.tuita.controller.ImageUploadController;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UserCacheManager;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.Tip;
import com.quararex.util.FileUtil;
import com.quararex.util.ImageTools;
import com.quararex.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class PhotoActivity extends ActivityBase {
	/**
	 * Intent extra key under which a caller passes the initial comma-separated tags.
	 */
	public static final String TAGS = "PhotoActivity";
	/**
	 * Request code for the camera capture result; it differs from ACTIVITY_GET_IMAGE (0), so
	 * onActivityResult can tell the two apart.
	 */
	final int TAKE_PICTURE = 1;
	public static final int ACTIVITY_GET_IMAGE = 0x0000;
	/**
	 * Static, so typed text survives a new instance of this screen; setDefault copies it back into
	 * the body field, and a successful post clears it.
	 */
	private static String photoDesc = "";
    /**
     * Comma-separated tag list sent with the post; onCreate overwrites it from the intent and
     * falls back to this default tag when no extra is given.
     */
    static String mPhotoTags = "随手拍";
	/**
	 * Path of the image to show and upload; the empty string means no image is chosen, and cancel,
	 * back and a successful post all reset it to empty.
	 */
	private String photoPath = "";
	/**
	 * Filled from the logged-in user's info just before the upload starts.
	 */
	private String sdid = "";
	/**
	 * Byte size of the file that would be uploaded, computed by getPicSize and shown in KB.
	 */
	private long picLenth = 0;
	private EditText body;
	private Button Post;
	private Button cancel;
	private Button TAG;
	private Button add;
	/**
	 * Runs the upload and send steps on the main thread; onDestroy sets it to null.
	 */
	private Handler handler = new Handler();
	/**
	 * One dialog reused for the processing, uploading and sending stages; most paths dismiss it
	 * and then set it to null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Upload task returned by ImageUploadController.upload; canleTask and onDestroy cancel it.
	 */
	AsyncTask imageTask;
	/**
	 * Send task returned by TuitaAPI.postPhoto once the upload has succeeded.
	 */
	private RPC.RPCTask imgSendTask;

	public final String MIME_TYPE_IMAGE_JPEG = "image/*";
	public final int TAKE_PICTURE_WITH_CAMERA = 1;

	public final String KEY_FILE_NAME = "name";
	public final String KEY_FILE_TYPE = "type";
	public final String KEY_FILE_BITS = "bits";
	public final String KEY_FILE_OVERWRITE = "overwrite";
	public final String KEY_FILE_URL = "url";
	/**
	 * Holds the full path of a timestamped .jpg file rather than a directory; addPhoto sets it for
	 * the camera to write into, and onActivityResult reads it back.
	 */
	public String SD_CARD_TEMP_DIR = "";
	private Uri originalUri;
	TextView TextSize = null;

	/**
	 * Preview bitmap shown in img; each replacement frees the previous one unless the new bitmap
	 * equals it.
	 */
	private Bitmap bm = null;
	private ImageView img = null;
	/**
	 * sendPic sets this to false and sharePic to true; when it is true, cancelling skips opening
	 * MultiTableActivity and a successful post only finishes this screen.
	 */
	boolean isDestroy = false;

	/**
	 * Total rotation chosen by tapping the preview, always one of 0, 90, 180 or 270; it is passed
	 * to scalePicture when the upload copy is made.
	 */
	int mRolateAngle = 0;
	/**
	 * Size argument passed to ImageTools.getSmallBitmap for the preview.
	 */
	int mSmallSize = 200;

	View layout_btn_bar = null;
	View photo_lay = null;
	/**
	 * Filtered bitmap waiting for the user to accept or reject it in getHandlePath's dialog.
	 */
	Bitmap lomobmp = null;

	static {
		// Loads the native library that implements Lomo; if the library is missing, loading the
		// class throws UnsatisfiedLinkError.
		System.loadLibrary("fliter");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.send, "推他-分享图片");
		// Resize mode shrinks the layout when the keyboard opens, and the keyboard starts hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// When no one is logged in, only the login dialog is shown, and no views are looked up or
		// wired.
		if (!LoginController.isLogined()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("你还没有登录，请登录后操作");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent login = new Intent(PhotoActivity.this,
									LoginActivity.class);
							startActivity(login);
							PhotoActivity.this.setResult(Param.resultCode);
							PhotoActivity.this.finish();
						}
					});
			builder.create().show();
		} else {
			findViews(true);
			setListeners(true);
			Intent intent=getIntent();
			// Reads the tags the caller passed under the TAGS key; a missing extra gives null,
			// which is replaced by the default tag.
			mPhotoTags=intent.getStringExtra(TAGS);
			if(mPhotoTags==null){
			    mPhotoTags="随手拍";
			}
			Bundle bun = intent.getExtras();
			String intentAction =intent.getAction();
			// A caller-supplied file path takes priority over a shared stream.
			if (bun != null && bun.containsKey("PICPATH")) {
				photoPath = bun.getString("PICPATH");
				// A path inside the app's own data directory is dropped, and setDefault then opens
				// the chooser instead of loading it.
				if (isAppPrivatePath(photoPath)) {
					photoPath = "";
					setDefault();
				} else {
					// sendPic dismisses this dialog once the preview is built.
					progressDialog = Prompt.progressDialog(PhotoActivity.this,
							"请稍等...", "图片处理中");
					// Type 0 previews through sendPic, which assumes the user is already logged
					// in.
					getHandlePath(photoPath, 0);
				}
			}else if (intentAction != null && intentAction.equals(Intent.ACTION_SEND)){
				if (bun != null && bun.containsKey(Intent.EXTRA_STREAM)) {
					originalUri = (Uri) bun
							.getParcelable(Intent.EXTRA_STREAM);
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					if (cursor == null) {
						photoPath = originalUri.toString().substring(7); // file://
					} else {
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						photoPath = cursor.getString(column_index);
					}
					proj = null;
					if (cursor != null) {
						cursor.close();
					}
					// For shared content a private path ends the screen with a read-failure toast
					// rather than offering the chooser.
					if (isAppPrivatePath(photoPath)) {
						photoPath = "";
						Prompt.toast(this, "图片读取失败");
						finish();
					} else {
						// Type 1 previews through sharePic, which also handles an auto-login.
						getHandlePath(photoPath,1);
					}
				}
			} else {
				// No image was given, so the saved description is restored and the camera/gallery
				// chooser opens.
				setDefault();
				if (!LoginController.isLogined()) {
					Intent inten = new Intent(PhotoActivity.this,
							LoginActivity.class);
					setResult(Param.resultCode);
					startActivity(inten);
					setResult(Param.resultCode);
					finish();
				}
			}
            // The theme must be applied after findViews, because setThemeBg uses the button fields
            // it fills.
            int type =UserSettingManager.getTheme();
            setThemeBg(type);
		}
	}	

	/**
	 * Builds the preview for photoPath, swaps it into img, and then shows the size label and
	 * rotation handler through showPic.
	 */
	void sendPic() {
		Bitmap temp = null;
	
		try {
			this.isDestroy = false;
			if (bm != null) {
				temp = bm;
			}
			this.img = (ImageView) this.findViewById(R.id.img);
			// Clears the view first so it no longer draws the bitmap that may be freed below.
			img.setImageBitmap(null);
			bm = ImageTools.getSmallBitmap(0, photoPath, mSmallSize);
			img.setImageBitmap(bm);
			// Frees the old bitmap only when getSmallBitmap returned a different object, so the
			// one now on screen is never recycled.
			if (!bm.equals(temp)) {
				ImageTools.freeBitmap(temp);
			}
			if (progressDialog != null)
				progressDialog.dismiss();
			if (!StringUtil.isEmpty(photoPath)) {
				showPic();
			}

		} catch (Throwable e) {
			if (progressDialog != null)
				progressDialog.dismiss();
			e.printStackTrace();
		}
	}

	/**
	 * Does the same preview as sendPic for an image shared into the app, then makes sure a user is
	 * logged in before showing the size and rotation controls.
	 */
	void sharePic() {
		Bitmap temp = null;
		if (bm != null) {
			temp = bm;
		}
		try {
			this.img = (ImageView) this.findViewById(R.id.img);
			img.setImageBitmap(null);
			bm = ImageTools.getSmallBitmap(0, photoPath, mSmallSize);
			img.setImageBitmap(bm);
			if (progressDialog != null)
				progressDialog.dismiss();
			if (bm != temp) {
				ImageTools.freeBitmap(temp);
			}
			this.isDestroy = true;
		} catch (Throwable e) {
			e.printStackTrace();
			if (progressDialog != null)
				progressDialog.dismiss();
			// Any failure while decoding is reported as out of memory, and the login steps are
			// skipped.
			Prompt.toast(this, "内存不足");
			return;
		}
		// The image was read, so login is checked next: a logged-in user gets showPic straight
		// away, otherwise auto-login is tried if it is configured.
		if (!StringUtil.isEmpty(photoPath)) {
			if (!LoginController.isLogined()) {
				if (!LoginController.isAutoLogin(this)) {
					new AlertDialog.Builder(this)
							.setMessage("没有可用账号")
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											finish();
										}
									}).create().show();
				} else {
					LoginController
							.autoLogin(this, new LoginController.Callback() {

								@Override
								public void onSuccess(
										String sdid,
										String sessionId) {
									// After auto-login succeeds, the preview controls are shown
									// and an observer is added that saves the user cache, settings
									// and app info when a logout ends.
									showPic();
									LoginController
											.addObserver(new LoginController.Observer() {
												@Override
												public void onLoginEnd(
														boolean suc) {
													super.onLoginEnd(suc);
												}

												@Override
												public void onLogoutEnd(boolean suc) {
													super.onLogoutEnd(suc);
													UserCacheManager.save();
													UserSettingManager.save();
													AppInfoManager.save();
												}
											});
								}

								@Override
								public void onFailure(String msg) {
									// Failure and cancel of the auto-login behave the same: a
									// no-account dialog whose confirm button finishes the screen.
									new AlertDialog.Builder(
											PhotoActivity.this)
											.setMessage("没有可用账号")
											.setPositiveButton(
													"确认",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															finish();
														}
													})
											.create().show();
								}

								@Override
								public void onCancelled() {
									new AlertDialog.Builder(
											PhotoActivity.this)
											.setMessage("没有可用账号")
											.setPositiveButton(
													"确认",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															finish();
														}
													})
											.create().show();
								}
							});
				}
			} else {
				showPic();
			}
		} else {
			// An empty path means the shared image could not be read, and confirming the dialog
			// closes the screen.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("图片读取失败");
			builder.setTitle("分享图片失败");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			builder.create().show();
		}
	}
	
	/**
	 * Returns true when the path resolves inside the app's data directory but not inside the image
	 * upload directory; a null path gives false, and a path that cannot be canonicalised gives
	 * true.
	 */
	private boolean isAppPrivatePath(String path) {
		if (path == null) {
			return false;
		}
		try {
			// Canonical form resolves ".." and symbolic links, so "<dataDir>/../x" is judged by
			// where it really points.
			String canonical = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			// Adding the separator keeps a sibling such as "<dataDir>2/a.jpg" from counting as
			// inside "<dataDir>".
			if (!canonical.equals(dataDir)
					&& !canonical.startsWith(dataDir + File.separator)) {
				return false;
			}
			String uploadDir = TuitaApplication.getImageUploadPath();
			if (!StringUtil.isEmpty(uploadDir)) {
				String upload = new File(uploadDir).getCanonicalPath();
				// Files under the upload directory are exempt, because camera shots and scaled
				// copies are written there; the directory path itself is not exempt.
				if (canonical.startsWith(upload + File.separator)) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Type 0 sends to the plain preview and any other value to the shared-image preview with its
	 * login handling.
	 */
	private void showPicType(int type){
	    if (type==0){  
            sendPic();  
        }else{
            sharePic();  
        }  
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees both bitmaps, cancels any running upload or send task and clears the view fields
		// so the finished activity keeps no large objects.
		ImageTools.freeBitmap(lomobmp);
		this.isDestroy = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		ImageTools.freeBitmap(bm);
		if (imageTask != null) {
			imageTask.cancel(true);
			imageTask = null;
		}
		if (imgSendTask != null) {
			imgSendTask.cancel(true);
			imgSendTask = null;
		}
		photoPath = "";
		body = null;
		cancel = null;
		Post = null;
		add = null;
		sdid = null;
		originalUri = null;
		handler = null;
		SD_CARD_TEMP_DIR = null;
		TextSize = null;
		if (img != null) {
			img.destroyDrawingCache();
			img = null;
		}
		mPhotoTags=null;
		// Sets the cancel result code as the screen is destroyed.
		this.setResult(Param.resultCode);
		if (photo_lay != null) {
			photo_lay.setDrawingCacheEnabled(false);
		}
		System.gc();
	}

	/**
	 * Previews the image first, then, if isScalePic allows, writes a scaled copy to the upload
	 * directory and, when the filter setting is 0 and isHandlePic allows, offers a filtered
	 * version in a dialog.
	 */
	private void getHandlePath(String path,int type){
	    // ishandle and the scaling test read the photoPath field rather than path; every caller
	    // shown passes photoPath, so the two agree.
	    boolean ishandle=isHandlePic(photoPath);
	    showPicType(type);
        if (isScalePic(photoPath)) {
            int[] pixs=null;
            int bmpWidth = 0;
            int bmpHeight = 0;
            int maxWidth = 400;
            int maxHeight = 1000;
            int interval=UserSettingManager.getUploadQuality();
            String dirpath = TuitaApplication.getImageUploadPath();
            // This leaves maxHeight at 1000, since 400 * 1000 / 400 = 1000.
            maxHeight = maxWidth * maxHeight / maxWidth;
            Bitmap scalori = null;
            try {
                String FileExtName = FileUtil.getFileExtName(photoPath);
                // The scaled copy is named by the current time in milliseconds plus the source
                // extension, so repeated runs do not overwrite each other.
                String fileName = Long.toString(System.currentTimeMillis()) + FileExtName;
                String newpath=dirpath+"/"+fileName;
                // The scaled bitmap only feeds the filter; photoPath still points at the original
                // file after this step.
                scalori = ImageTools.scalePicture(0, path, newpath, maxWidth, maxHeight, 0, interval);
                if(scalori!=null){
                    bmpWidth = scalori.getWidth();
                    bmpHeight = scalori.getHeight();
                }
              }catch(Throwable e){
                  e.printStackTrace();
                  Prompt.toast(this,"内存不足");
                  // A failed scale stops processing, and the preview from showPicType stays in
                  // place.
                  return;
              }
              
              try {
                if(UserSettingManager.getCameraEffect()==0&&ishandle){
                        // The buffer holds four ints per pixel, while getPixels fills only width *
                        // height of them; for a 400x300 image that is 480000 ints (about 1.9 MB).
                        pixs=new int[bmpWidth * bmpHeight * 4];                                
                        scalori.getPixels(pixs,0,bmpWidth,0,0, bmpWidth,bmpHeight);
                        // The scaled bitmap is freed once its pixels are copied, before the
                        // filtered bitmap is built, so the two are not both held.
                        ImageTools.freeBitmap(scalori);
                        Lomo(pixs,bmpWidth,bmpHeight,0.2f);
                        // The filtered pixels become a new ARGB_8888 bitmap, which stays in
                        // lomobmp until the user decides.
                        this.lomobmp= Bitmap.createBitmap(pixs, bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                        pixs=null;
                        System.gc();
                        if (lomobmp!=null){
                        try {
                            final ImageView img=new ImageView(this); //建立一个ImageView
                            img.setImageBitmap(lomobmp);  //将图片加载到ImageView中
                            new AlertDialog.Builder(this).setView(img)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                               // Accepting makes the filtered bitmap the preview, frees the old
                               // one, saves the filtered image to the upload directory, points
                               // photoPath at the saved file and previews again from it.
                               @Override
                               public void onClick(DialogInterface arg0, int arg1) {
                                   arg0.dismiss();
                                   Bitmap oldbm=null;
                                   if (PhotoActivity.this.bm != null) {
                                       oldbm = PhotoActivity.this.bm;
                                   }
                                   PhotoActivity.this.bm=PhotoActivity.this.lomobmp;
                                   PhotoActivity.this.lomobmp=null;
                                   if (!PhotoActivity.this.bm.equals(oldbm)) {
                                       img.destroyDrawingCache();
                                       img.setImageBitmap(null);
                                       ImageTools.freeBitmap(oldbm);
                                   }
                                   // From here on the upload uses the saved filtered file instead
                                   // of the original.
                                   PhotoActivity.this.photoPath= ImageTools.storeBitmap(dirpath, PhotoActivity.this.bm, 0, 0);
                                   PhotoActivity.this.showPicType(type);
                               }
                            })
                            .setNegativeButton("取消",new DialogInterface.OnClickListener(){
                                // Rejecting frees only the filtered bitmap; the original preview
                                // and photoPath are kept.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (PhotoActivity.this.lomobmp!=null){
                                        img.destroyDrawingCache();
                                        img.setImageBitmap(null);
                                        ImageTools.freeBitmap(PhotoActivity.this.lomobmp);
                                    }
                                }
                            })
                            .setOnKeyListener(new DialogInterface.OnKeyListener(){
                                @Override
                                public boolean onKey(DialogInterface arg0, int arg1,
                                        KeyEvent arg2) {
                                    // Any key closes the dialog, but only the back key also frees
                                    // the filtered bitmap.
                                    arg0.dismiss();
                                    if(arg1 ==KeyEvent.KEYCODE_BACK){
                                       img.destroyDrawingCache();
                                       img.setImageBitmap(null);
                                       ImageTools.freeBitmap(PhotoActivity.this.lomobmp);
                                    }
                                    return false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    // Cancelling the dialog also frees the filtered bitmap,
                                    // matching what rejecting does.
                                    arg0.dismiss();
                                    img.destroyDrawingCache();
                                    img.setImageBitmap(null);
                                    ImageTools.freeBitmap(PhotoActivity.this.lomobmp);
                                }
                                })
                            .create().show();                                
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                     }
               
                }
            }catch (Throwable e) {
                e.printStackTrace();
            } 
          
        }
	}
	
    /**
     * Native filter from the library loaded in the static block; the caller then builds lomobmp
     * from the same pixel array.
     */
    public static native int Lomo(int[] pixels,int width, int heigth,float strength);
	/**
	 * Returns false, meaning the file is used as it is, when the original-photo setting is on,
	 * when the name ends in "gif" in any case, e.g. "a.GIF", or when less than 200 KB of the
	 * current heap is free. The path must be at least three characters long, or substring throws.
	 */
	public boolean isScalePic(String path) {
		boolean flag = true;
		boolean isOriginPic=UserSettingManager.getPhotoOri();
		if (isOriginPic) {
			flag = false;
		} else {
			int lenth = path.length();
			if (path.substring(lenth - 3, lenth).toString().toLowerCase().trim().equals("gif"))
				flag = false;
			if ((Runtime.getRuntime().freeMemory() / 1024) < 200) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Decides whether the filter may run: not when the original-photo setting is on, and not for
	 * names ending in "png" in any case.
	 */
	public boolean isHandlePic(String path) {
        boolean flag = true;
        boolean isOriginPic=UserSettingManager.getPhotoOri();
        if (isOriginPic) {
            flag = false;
        } else {
            int lenth = path.length();
            if (path.substring(lenth - 3, lenth).toString().toLowerCase().trim().equals("png"))
                flag=false;
        }
        return flag;
    }
	/**
	 * Must run before setThemeBg, setListeners and showPost, which all dereference these fields.
	 */
	private void findViews(boolean fisrt) {
		photo_lay = this.findViewById(R.id.photo_lay);
		layout_btn_bar = findViewById(R.id.layout_btn_bar);
		cancel = (Button) this.findViewById(R.id.cancel);
		body = (EditText) this.findViewById(R.id.body);
		Post = (Button) this.findViewById(R.id.Post);
		TAG = (Button) this.findViewById(R.id.TAG);
		add = (Button) this.findViewById(R.id.add);
		TextSize = (TextView) this.findViewById(R.id.picsize);
	}

    @Override
    public void setThemeBg(int type) {
        // Theme 0 and 1 have their own backgrounds, and any other value gets the third set.
        if(type == 0){
            layout_btn_bar.setBackgroundResource(R.drawable.move_bar);
            cancel.setBackgroundResource(R.xml.move_btn);
            Post.setBackgroundResource(R.xml.move_btn);
            TAG.setBackgroundResource(R.xml.move_btn);
        }else if(type ==1){
            layout_btn_bar.setBackgroundResource(R.drawable.move_bar_1);
            cancel.setBackgroundResource(R.xml.move_btn_1);
            Post.setBackgroundResource(R.xml.move_btn_1);
            TAG.setBackgroundResource(R.xml.move_btn_1);
        }else{
            layout_btn_bar.setBackgroundResource(R.drawable.move_bar_2);
            cancel.setBackgroundResource(R.xml.move_btn_2);
            Post.setBackgroundResource(R.xml.move_btn_2);
            TAG.setBackgroundResource(R.xml.move_btn_2);
        }
    }
    
	/**
	 * With no image chosen this opens the chooser, and with one it starts processing; a throw
	 * during processing also falls through to the chooser.
	 */
	private void setDefault() {
		body.setText(photoDesc);
		if (!StringUtil.isEmpty(photoPath)) {
			try {
				progressDialog = Prompt.progressDialog(PhotoActivity.this,
						"请稍等...", "图片处理中");
				getHandlePath(photoPath,0);
				return;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		addPhoto();
	}

	private void setListeners(boolean first) {
		cancel.setOnClickListener(cancelListener);
		// Returning false leaves the touch to the EditText's own handling.
		body.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		// Keeps the static photoDesc in step with every edit so a later instance can restore it;
		// the Post button uses the pressed style only while an image is chosen.
		body.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				photoDesc = body.getText().toString().trim();
				if (StringUtil.isEmpty(photoPath)) {
					showPost(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				photoDesc = body.getText().toString().trim();
				if (!StringUtil.isEmpty(photoPath)) {
					showPost(true);
				} else {
					showPost(false);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				photoDesc = body.getText().toString().trim();
				if (StringUtil.isEmpty(photoPath)) {
					showPost(false);
				}
			}
		});
		Post.setOnClickListener(PostListener);
		add.setOnClickListener(addListener);
		TAG.setOnClickListener(TagListener);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * True shows the pressed background; false restores the themed one, and a theme outside 0 to 2
	 * leaves the background as it is, unlike setThemeBg, which treats such values as theme 2.
	 */
	private void showPost(boolean show) {
		if (show) {
			Post.setBackgroundResource(R.drawable.btn_press);
		} else {
			int type=UserSettingManager.getTheme();
			switch(type){
			case 0:Post.setBackgroundResource(R.xml.move_btn);
			       break;
			case 1:Post.setBackgroundResource(R.xml.move_btn_1);
			       break;
			case 2:Post.setBackgroundResource(R.xml.move_btn_2);
			       break;
			}
		}
	}
	
	// 压缩文件大小
		private void getSendPath(int type) {
			DisplayMetrics dm = new DisplayMetrics(); 
	        getWindowManager().getDefaultDisplay().getMetrics(dm); 
	        int screenWidth=dm.widthPixels; 
	        int screeHeight=dm.heightPixels;
	                    
			int maxWidth = (int)(this.getResources().getDimension(R.dimen.picWidth));
			// Height follows the screen's aspect ratio, e.g. picWidth 480 on a 1080x1920 screen
			// gives 480 * 1920 / 1080 = 853.
			int maxHeight = (maxWidth * screeHeight) / screenWidth;
			String tempath = TuitaApplication.getImageUploadPath() + "/" + String.valueOf(System.currentTimeMillis())+".jpg";
			int interval=UserSettingManager.getUploadQuality();
			Bitmap bmp = ImageTools.scalePicture(mRolateAngle, photoPath,
					tempath, maxWidth, maxHeight, type,interval);
			if (bmp != null)
				ImageTools.freeBitmap(bmp);
			// isScalePic is checked after scaling and on the original path, so the copy is always
			// written first and then kept or deleted.
			if (isScalePic(photoPath)) {
				this.photoPath = tempath;
			} else {
				FileUtil.delete(tempath);
			}
		}

		/**
		 * With an image chosen the user must confirm; confirming clears the path and, outside the
		 * shared-image flow, opens MultiTableActivity with mod=post. With no image it goes there
		 * at once, without that extra.
		 */
		private View.OnClickListener cancelListener = new View.OnClickListener() {
			public void onClick(View project) {
				if (!StringUtil.isEmpty(photoPath)) {
					new AlertDialog.Builder(PhotoActivity.this)
							.setMessage("是否要取消发表")
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											photoPath = "";
											if(!PhotoActivity.this.isDestroy){
												Intent intent = new Intent(
														PhotoActivity.this,
														MultiTableActivity.class);
												intent.putExtra("mod", "post");
												startActivity(intent);
											}
											PhotoActivity.this
													.setResult(Param.resultCode);
											PhotoActivity.this.finish();
										}
									}).create().show();
				} else {
					photoPath = "";
					Intent intent = new Intent(PhotoActivity.this,
							MultiTableActivity.class);
					startActivity(intent);
					setResult(Param.resultCode);
					finish();
				}
			}
		};
		/**
		 * Opens a tag dialog filled with the current tags plus a trailing comma; on OK the text is
		 * split on commas, empty pieces are dropped and the rest are joined again.
		 */
		View.OnClickListener TagListener = new View.OnClickListener() {
	        public void onClick(View project) {
	            final Tip tip=new Tip(PhotoActivity.this,R.layout.tag);
	            Button Ok=(Button)tip.mDialog.findViewById(R.id.OK);
	            final EditText pass=(EditText)tip.mDialog.findViewById(R.id.tag_text);
	            pass.setText(mPhotoTags+",");
	            Ok.setOnClickListener(new View.OnClickListener() { //监听确定按钮
                    public void onClick(View project) {
                        String s=pass.getText().toString().trim();
                        mPhotoTags="";
                        // Blank input sets the default tag, and in this branch the dialog is not
                        // dismissed.
                        if(StringUtil.isEmpty(s)){
                            mPhotoTags="随手拍";
                        }
                        else{
                            // Trailing empty pieces vanish in split, so "a,,b," becomes "a,b,"
                            // after joining and "a,b" after the last comma is cut; input of only
                            // "," gives an empty array and is kept as ",".
                            String []alltag=s.split(",");
                            if(alltag.length>0){
                                for(String tag:alltag){
                                    if (TextUtils.isEmpty(tag)){
                                        continue;
                                    }
                                    mPhotoTags+=tag;
                                    mPhotoTags+=",";
                                }
                                int last=mPhotoTags.lastIndexOf(",");
                                 if(last!=-1){
                                     mPhotoTags=mPhotoTags.substring(0,last);
                                 }
                            }
                            else{
                                mPhotoTags=s;
                            }
                            tip.dismiss();
                       }
                    }
                });
	            tip.show();
	        }        
	    };
		/**
		 * Checks login, body length and the file, then shows a cancellable dialog, prepares the
		 * upload copy and posts the upload; a successful upload chains the send of the post.
		 */
		private View.OnClickListener PostListener = new View.OnClickListener() {
			public void onClick(View view) {

				if (!LoginController.isLogined()) {
					Prompt.toast(PhotoActivity.this, "你还没有登录");
				} else {
					final String Pbody = body.getText().toString().trim();
					// The limit counts trimmed characters, so exactly 300 is accepted and 301 is
					// refused.
					if (Pbody.length() > 300) {
						Prompt.toast(PhotoActivity.this, "字数超过300字，请做删减");
						return;
					}
					// The file must still exist on disk; otherwise the user is asked to pick an
					// image and the Post button returns to its themed style.
					if (FileUtil.isFileExist(photoPath)) {
						sdid = LoginController.getUserInfo().getSdid();
						if (!LoginController.isLogined()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									PhotoActivity.this);
							builder.setMessage("你还没有登录，请登录后操作");
							builder.setTitle("提示");
							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent login = new Intent(
													PhotoActivity.this,
													LoginActivity.class);
											startActivity(login);
											dialog.dismiss();
											PhotoActivity.this
													.setResult(Param.resultCode);
											finish();
										}
									});
							builder.create().show();
						} else {
							progressDialog = ProgressDialog.show(
									PhotoActivity.this, "请稍等...", "图片上传中...",
									true);
							// Cancelling the dialog or pressing back stops both tasks through
							// canleTask.
							progressDialog.setCancelable(true);
							progressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface dialog) {
											canleTask();
											dialog.dismiss();
										}
									});
							progressDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(
										DialogInterface dialog, int keyCode,
										KeyEvent event) {
									if(keyCode == KeyEvent.KEYCODE_BACK) {
									   canleTask();
									   dialog.dismiss();
									}
									return false;
								}
							});
							// Scaling runs on the main thread before the upload is posted, so
							// photoPath already names the file to send when the post runs.
							getSendPath(0);
							handler.post(new Runnable() {
								@Override
								public void run() {
									imageTask = ImageUploadController
											.upload(photoPath, "", "Pbody",
													sdid,
													new ImageUploadController.Callback() {

														@Override
														public void onCancelled() {
															try{
															progressDialog
																	.dismiss();
															progressDialog = null;
															if (imageTask != null) {
																imageTask.cancel(true);
																imageTask = null;
															}
															}catch(Exception e){
															}
															Prompt.toast(
																	PhotoActivity.this,
																	"取消上传图片");

														}

														@Override
														public void onFailure(
																String msg) {
															progressDialog
																	.dismiss();
															progressDialog = null;
															if (imageTask != null) {
																imageTask
																		.cancel(true);
																imageTask = null;
															}
															Prompt.toast(
																	PhotoActivity.this,
																	"图片上传失败");
														}

														// Swaps to a second dialog for the send stage and
														// posts the send, which builds the photo URL from
														// the upload reply and passes it with the body and
														// current tags.
														@Override
														public void onSuccess(
																final String url,
																final String info,
																final String imageId,
																final String sdid,
																final String type,
																final String serverIndex) {
															progressDialog
																	.dismiss();
															progressDialog = null;
															if (imageTask != null) {
																imageTask
																		.cancel(true);
																imageTask = null;
															}
															progressDialog = ProgressDialog
																	.show(PhotoActivity.this,
																			"请稍等...",
																			"推他发送中...",
																			true);
															progressDialog
																	.setCancelable(true);
															handler.post(new Runnable() {

																@Override
																public void run() {
																	final String path = ImageUploadController
																			.makePhotoUrl(
																					info,
																					imageId,
																					sdid,
																					type,
																					serverIndex);

																	imgSendTask = TuitaAPI
																			.postPhoto(
																					path,
																					type,
																					"",
																					Pbody,
																					mPhotoTags,
																					new RPC.Callback() {
																						@Override
																						public void onFailure(
																								String msg) {
																							progressDialog
																									.dismiss();
																							if (imgSendTask != null) {
																								imgSendTask
																										.cancel(true);
																								imgSendTask = null;
																							}
																							Prompt.toast(
																									PhotoActivity.this,
																									"推他发送失败");
																						}

																						// On success the static description and path are
																						// cleared; in the shared-image flow the screen just
																						// finishes, otherwise it opens MultiTableActivity
																						// with mod=dash, flags the dashboard and web view
																						// for refresh and returns RESULT_OK.
																						@Override
																						public void onSuccess(
																								JSONObject res) {
																							progressDialog
																									.dismiss();
																							progressDialog = null;
																							if (imgSendTask != null) {
																								imgSendTask
																										.cancel(true);
																								imgSendTask = null;
																							}
																							if (PhotoActivity.this.isDestroy) {
																								photoPath = "";
																								photoDesc = "";
																								PhotoActivity.this
																										.finish();
																							} else {
																								photoPath = "";
																								photoDesc = "";
																								body.setText("");
																								photoPath = "";

																								Intent intent = new Intent(
																										PhotoActivity.this,
																										MultiTableActivity.class);
																								intent.putExtra(
																										"mod",
																										"dash");
																								TuitaApplication
																										.setDashboardRefresh(true);
																								JSInterface
																										.setWebViewRefresh(true);
																								startActivity(intent);
																								setResult(RESULT_OK);
																								finish();
																							}
																						}

																						@Override
																						public void onCancelled() {
																							canleTask();
																							Prompt.toast(
																									PhotoActivity.this,
																									"取消推他发送");
																						}
																					});
																}
															});

														}
													});
									// Posted after the upload has started, leaving the Post button
									// in its pressed style.
									showPost(true);
								}
							});

						}
					} else {
						Toast.makeText(PhotoActivity.this, "请选择图片",
								Toast.LENGTH_SHORT).show();
						showPost(false);
					}
				}
			}
		};
		private View.OnClickListener addListener = new View.OnClickListener() {
			public void onClick(View view) {
				addPhoto();
			}
		};

		/**
		 * Makes sure the upload directory exists, then offers the camera or the gallery; the
		 * camera writes into a new timestamped .jpg there, whose path is kept in SD_CARD_TEMP_DIR.
		 */
		private void addPhoto() {

			String[] items = { "拍照", "选择相册图片" };
			String path = TuitaApplication.getImageUploadPath();
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (which == 0) {
						try {
							SD_CARD_TEMP_DIR = TuitaApplication
									.getImageUploadPath()
									+ "/"
									+ String.valueOf(System
											.currentTimeMillis()) + ".jpg";
							Intent takePictureFromCameraIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							takePictureFromCameraIntent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(SD_CARD_TEMP_DIR)));
							startActivityForResult(takePictureFromCameraIntent,
									TAKE_PICTURE);
						} catch (Throwable e) {
							e.printStackTrace();
							Prompt.toast(PhotoActivity.this, "无法打开相机");

						}
					} else {
						// The gallery returns a content Uri, which onActivityResult resolves to a
						// file path.
						Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
						getImage.addCategory(Intent.CATEGORY_OPENABLE);
						getImage.setType("image/*");
						startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
					}
				}
			});
			AlertDialog ad1 = builder.create();
			ad1.show();
		}

		/**
		 * A result that is not OK returns early and keeps the previous image; otherwise the camera
		 * file or the resolved gallery path becomes photoPath and is processed as type 0.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {

			DisplayMetrics dm = new DisplayMetrics(); 
	        getWindowManager().getDefaultDisplay().getMetrics(dm); 
			 
			if (requestCode == TAKE_PICTURE) {
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				img = (ImageView) this.findViewById(R.id.img);
				img.setImageBitmap(null);
				ImageTools.freeBitmap(bm);
				File f = new File(SD_CARD_TEMP_DIR);
				try {
					// The camera result carries no data; the image is the file named when the
					// capture was started.
					this.photoPath = f.getAbsolutePath();
				} catch (Throwable e1) {
					e1.printStackTrace();
					if (!bm.isRecycled()) {
						bm.recycle();
						System.gc();
					}
					bm = null;
					Prompt.toast(this, "内存不足");
					return;
				}
			} else if (requestCode == ACTIVITY_GET_IMAGE) {
				if (resultCode != Activity.RESULT_OK) {
					return;
				}
				try {
					this.img = (ImageView) this.findViewById(R.id.img);
					img.setImageBitmap(null);
					ImageTools.freeBitmap(bm);
					originalUri = data.getData();
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					if (cursor == null) {
						photoPath = originalUri.toString().substring(7); // file://
					} else {
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						photoPath = cursor.getString(column_index);
					}
					proj = null;
					if (cursor != null) {
						cursor.close();
					}
					// A private path is cleared, so the final processing step below is skipped.
					if (isAppPrivatePath(photoPath)) {
						photoPath = "";
						Prompt.toast(PhotoActivity.this, "图片读取失败");
					}
					System.gc();
				} catch (Throwable e) {
					e.printStackTrace();
					if (bm != null && !bm.isRecycled()) {
						bm.recycle();
						System.gc();
						Prompt.toast(PhotoActivity.this, "内存不足");
					}
					bm = null;
					return;
				}
			}
			// Request codes other than the two above also reach this step with whatever photoPath
			// already holds.
			if (!StringUtil.isEmpty(photoPath)) {
				progressDialog = Prompt.progressDialog(PhotoActivity.this,
						"请稍等...", "图片处理中");
				getHandlePath(photoPath,0);
			}
		}

		/**
		 * Sets picLenth to the size of what would be uploaded: when isScalePic allows, a scaled,
		 * rotated test copy is written, measured and deleted; otherwise the original file's size
		 * is used, and a size of 0 or less is reported as 0.
		 */
		public void getPicSize(){
		    String oldPic=photoPath;
			if(isScalePic(photoPath)){
			 	DisplayMetrics dm = new DisplayMetrics(); 
		        getWindowManager().getDefaultDisplay().getMetrics(dm); 
		        int screenWidth=dm.widthPixels; 
		        int screeHeight=dm.heightPixels;
		                    
				int maxWidth = (int)(this.getResources().getDimension(R.dimen.picWidth));
				int maxHeight = (maxWidth * screeHeight) / screenWidth;
				String tempath = TuitaApplication.getImageUploadPath() + "/" + String.valueOf(System.currentTimeMillis())+".jpg";
				int interval=UserSettingManager.getUploadQuality();
				Bitmap bitmap= ImageTools.scalePicture(mRolateAngle, photoPath,
						tempath, maxWidth, maxHeight, 0,interval);
				ImageTools.freeBitmap(bitmap);
				File f=new File(tempath);
				picLenth=f.length();
				if(picLenth<=0){
				   photoPath=oldPic;
				}else{
				  if(f.isFile())f.delete();
				}
			}else{
				File f=new File(photoPath);
				picLenth=f.length();
			}
			if(picLenth<=0){//不大于0，显示原始图片
			  photoPath=oldPic;
			  picLenth=0;
			}
		}
		/**
		 * Shows the size label in whole KB, e.g. 350000 bytes shows "341KB", and makes a tap on
		 * the preview rotate it by 90 degrees.
		 */
		public void showPic() {
			getPicSize();
			showPost(true);
			TextSize = (TextView) this.findViewById(R.id.picsize);
			TextSize.setVisibility(View.VISIBLE);
			TextSize.setText(picLenth / 1024 + "KB");
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Bitmap temp = null;
					if (bm != null) {
						temp = bm;
					}
					try {
						if (bm != null) {
							// Only images that would be scaled can be rotated, because the angle
							// is applied when the scaled upload copy is made.
							if (isScalePic(photoPath)) {
								Matrix matrix = new Matrix();
								matrix.postRotate(90);
								int width = bm.getWidth();
								int height = bm.getHeight();
								img.setImageBitmap(null);
								// The preview is rotated in memory, while mRolateAngle records the
								// turn for getSendPath and getPicSize, e.g. four taps return it to
								// 0.
								bm = Bitmap.createBitmap(temp, 0, 0, width, height, matrix, true);
								if (!bm.equals(temp)) {
									ImageTools.freeBitmap(temp);
								}
								mRolateAngle = mRolateAngle + 90;
								mRolateAngle = mRolateAngle % 360;
								// The size is measured again because rotation changes the scaled
								// copy's dimensions.
								getPicSize();
								showPost(true);
								img = (ImageView) PhotoActivity.this
										.findViewById(R.id.img);
								img.setImageBitmap(bm);
								
								TextSize = (TextView) PhotoActivity.this
										.findViewById(R.id.picsize);
								TextSize.setVisibility(View.VISIBLE);
								TextSize.setText(picLenth / 1024 + "KB");
							}else{
							     Prompt.toast(PhotoActivity.this, "当前图片不支持旋转");
							}
						}

					} catch (Throwable e) {
						e.printStackTrace();
					}

				}
			});
		}

		/**
		 * Dismisses the dialog and cancels whichever of the upload or send task is still running,
		 * then drops the dialog reference.
		 */
		public void canleTask() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (imageTask != null && !imageTask.isCancelled()) {
				imageTask.cancel(true);
				imageTask = null;
			}

			if (imgSendTask != null && !imgSendTask.isCancelled()) {
				imgSendTask.cancel(true);
				imgSendTask = null;
			}
			progressDialog = null;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back cancels any running task and clears the path before finishing; the event still
			// goes on to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				canleTask();
				photoPath = "";
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * resultCode 0 equals Activity.RESULT_CANCELED and is used for every setResult call here
		 * but a successful post, which returns RESULT_OK so the drawing screen that asked finishes.
		 */
		class Param{
			final static int RequestCode=100;	
			final static int resultCode=0;
		}
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			// An undefined or portrait orientation locks the screen to portrait; a landscape
			// change is passed on without requesting an orientation.
			if (newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			super.onConfigurationChanged(newConfig);
		}
	}
