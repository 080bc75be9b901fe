/*
 * Shows one image in a WebView from the URL passed in the "url" extra and lets the user save it to
 * the download directory. onCreate registers a connectivity receiver, wires the buttons and
 * WebView, loads the given URL and then the full-size URL from getoriginUrl, and applies the
 * theme. Saving first looks up the full-size URL in the WebView cache. A cached GIF is copied byte
 * for byte, other cached images are decoded and re-encoded as JPEG, and an uncached image is
 * fetched by FileDownloadController. One progressDialog field is shared by page loading, saving
 * and the network handler.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CacheManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.FileDownloadController;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.misc.NetAvaible;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.FileUtil;
import com.quararex.util.StringUtil;
import com.quararex.util.URLUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class ViewImageActivity extends ActivityBase implements NetAvaible {
	/**
	 * Intent extra key holding the image URL; onCreate finishes at once if it is missing or empty.
	 */
	public static final String URL = "url";

	/**
	 * mOldUrl is the URL as passed in, kept so doNetStatus can reload it. mUrl is the full-size
	 * variant, which is also the URL that gets saved.
	 */
	String mOldUrl;
	String mUrl;
	View layout_btn_bar = null;
	private Button cancel;
	private Button Post;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter it;
		it = new IntentFilter();
		it.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Every connectivity broadcast goes to doNetStatus. The receiver is kept in a field so
		// onDestroy can unregister it.
		mNetworkStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				doNetStatus();
			}

		};
		registerReceiver(mNetworkStateReceiver, it);
		showMenu(false);
		setView(R.layout.activity_view_image, "推他--图片查看");

		// The buttons and WebView clients are set up before any load, so they exist when the first
		// page starts.
		findViews();
		initWebView();

		mOldUrl = getIntent().getStringExtra(URL);
		// With no URL the activity finishes without loading anything or applying the theme.
		if (StringUtil.isEmpty(mOldUrl)) {
			finish();
		} else {
			// 先加载传入的图片地址
			WebView wv = (WebView) findViewById(R.id.webview);
			wv.loadUrl(mOldUrl);
			// 根据图片url规则加载原始图片
			mUrl = getoriginUrl(mOldUrl);
			wv.loadUrl(mUrl);
			wv.loadUrl(mUrl);
    	// The theme is applied only on this path, after findViews has assigned the views that
    	// setThemeBg touches.
    	int type = UserSettingManager.getTheme();
		setThemeBg(type);
		}
	}
	//change the theme
	@Override
        public void setThemeBg(int type) {
		// Values 0 and 1 select their own drawables, and any other value falls through to the
		// third set.
		if (type == 0) {
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar);
			cancel.setBackgroundResource(R.xml.move_btn);
			Post.setBackgroundResource(R.xml.move_btn);

		} else if (type == 1) {
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar_1);
			cancel.setBackgroundResource(R.xml.move_btn_1);
			Post.setBackgroundResource(R.xml.move_btn_1);
		} else {
			layout_btn_bar.setBackgroundResource(R.drawable.move_bar_2);
			cancel.setBackgroundResource(R.xml.move_btn_2);
			Post.setBackgroundResource(R.xml.move_btn_2);
		}

	}
	String getoriginUrl(String url) {
		// url最后的-200或-400标志去掉即可得到原图
		int lenth = url.length();
		String result;

		String suffix = url.substring(lenth - 8, lenth).toString()
				.toLowerCase().trim();

		if (suffix.equals("-400.jpg")) {
			result = url.substring(0, lenth - 8) + ".jpg";
		} else if (suffix.equals("-200.jpg")) {
			result = url.substring(0, lenth - 8) + ".gif";
		} else {
			result = url;
		}

		return result;

	}

	@Override
	protected void onDestroy() {
		WebView wv = (WebView) findViewById(R.id.webview);

		// Passing false clears only the in-memory cache and leaves cached disk files in place.
		wv.clearCache(false);

		// 取消注册广播
		unregisterReceiver(mNetworkStateReceiver);
		super.onDestroy();
	}

	private void findViews() {
		layout_btn_bar = (View) findViewById(R.id.layout_btn_bar);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewImageActivity.this.finish();

			}
		});
		Post = (Button) findViewById(R.id.Post);
		Post.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 显示等待对话框
				progressDialog = ProgressDialog.show(ViewImageActivity.this,
						"请稍等...", "图片保存中...", true);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {

						if (downloadTask != null) {
							downloadTask.cancel(true);
						}
						dialog.dismiss();

					}
				});
				// A back key also cancels downloadTask. The dialog is dismissed on any key, and
				// returning false leaves the event to default handling.
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							if (downloadTask != null) {
								downloadTask.cancel(true);
							}

						}
						dialog.dismiss();
						return false;
					}
				});

				// The Handler was created with the activity on the main thread, so this save work
				// runs on the UI thread after the dialog is shown.
				handler.post(new Runnable() {
					@Override
					public void run() {

						String FilePathName;
						String filename;
						// The file name comes from the URL without its query parameters. If
						// trimParams gives null, the current time in milliseconds plus the URL's
						// extension is used, e.g. "123456.gif".
						String shortFileName = URLUtil.trimParams(mUrl);
						String exetName = FileUtil.getFileExtName(mUrl);
						if (shortFileName != null)
							filename = FileUtil.getFileName(shortFileName);
						else
							filename = Long.toString(System.currentTimeMillis())
									+ exetName;

						FilePathName = TuitaApplication.getDownloadPath() + "/"
								+ filename;

						int curr = 0;
						// 先找webviewCache中有没有，没有从网上再去取

						CacheManager.CacheResult cache_result = CacheManager.getCacheFile(
								mUrl, new HashMap<String, String>());
						if (cache_result == null) {
							FileDownloadController.download(mUrl,
									FilePathName, false,
									new FileDownloadController.Callback() {

										@Override
										public void onSuccess(String url,
												final String file, Bitmap bmp) {

											// Success is toasted and the dialog closed only if the
											// file actually exists on disk.
											if (FileUtil.isFileExist(file)) {
												Prompt.toast(ViewImageActivity.this,
														"保存图片成功" + file);
												progressDialog.dismiss();
											}

										}

										@Override
										public void onProgress(long max, long cur) {
										}

										@Override
										public void onFailure(String msg) {

											progressDialog.dismiss();
										}

										@Override
										public void onCancelled() {
											progressDialog.dismiss();
										}

									});

						} else {
							// webview Cache中有缓存信息

							if (exetName.equals(".gif")) {
								// 如果是gif,就获取webviewcache,这样动态gif才不会丢
								try {
									OutputStream fileOutStream = new FileOutputStream(
											FilePathName);
									InputStream bufferInStream = cache_result
											.getInputStream();
									byte[] buf = new byte[2048];
									int write_bytes;
									int read_bytes;
									// Reads up to 2048 bytes at a time until read returns -1 (or
									// 0) and writes exactly the bytes read each pass.
									while ((read_bytes = bufferInStream.read(
											buf, 0, buf.length)) > 0) {
										curr += read_bytes;

										write_bytes = read_bytes;
										// 将content中真实数据写入文件

										fileOutStream.write(buf, 0, write_bytes);
									}

									fileOutStream.close();
									bufferInStream.close();
									Prompt.toast(ViewImageActivity.this, "保存图片成功"
											+ FilePathName);
									progressDialog.dismiss();
								} catch (IOException e) {
									e.printStackTrace();
									progressDialog.dismiss();
									Prompt.toast(ViewImageActivity.this, "保存图片失败");
								}
							} else // 非gif类型,从Cache读出来之后，编码保存
							{
								try {

									OutputStream fileOutStream = new FileOutputStream(
											FilePathName);

									InputStream cacheInStream = cache_result
											.getInputStream();
									// decodeStream returns null for data it cannot decode. The
									// output file has already been created, stays empty, and a
									// failure is toasted. Decoded images are written as JPEG at
									// quality 100, whatever their source format.
									Bitmap bp = BitmapFactory
											.decodeStream(cacheInStream);

									if (bp != null) {
										bp.compress(Bitmap.CompressFormat.JPEG,
												100, fileOutStream);

										Prompt.toast(ViewImageActivity.this, "保存图片成功"
												+ FilePathName);
									} else {
										Prompt.toast(ViewImageActivity.this, "保存图片失败");
									}
									fileOutStream.close();
									cacheInStream.close();
									progressDialog.dismiss();
								} catch (IOException e) {
									// Any IOException from opening, reading, writing or closing
									// closes the dialog and toasts failure.
									e.printStackTrace();
									progressDialog.dismiss();
									Prompt.toast(ViewImageActivity.this, "保存图片失败");
								}

							}

						}
					}
				});

			}
		});
		

	}

	@SuppressWarnings("deprecation")
	protected void initWebView() {
		WebView wv = (WebView) findViewById(R.id.webview);

		WebSettings settings = wv.getSettings();
		// JavaScript is enabled for the jsUse bridge added below, and zoom is allowed so the image
		// can be inspected. SINGLE_COLUMN fits content to the view width.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setSupportZoom(true);
		settings.setSupportMultipleWindows(false);

		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wv.setDrawingCacheEnabled(true);
		wv.setFocusableInTouchMode(true);

		// The bridge's close callback hands its result code to setResult and then finishes this
		// activity.
		JSInterface jsInterface = new JSInterface(this, wv, -1);
		jsInterface.setOnCloseListener(new JSInterface.OnCloseListener() {

			@Override
			public void onClose(int result) {
				ViewImageActivity.this.setResult(result);
				ViewImageActivity.this.finish();
			}
		});

		wv.addJavascriptInterface(jsInterface, "jsUse");
		// 处理新窗口请求和确认框
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) {

				// A window request from a user gesture is answered by sending resultMsg back as
				// is; other requests go to the default handler.
				if (isUserGesture) {
					resultMsg.sendToTarget();
					return true;

				} else {
					return super.onCreateWindow(view, isDialog, isUserGesture,
							resultMsg);
				}

			}

			public void onProgressChanged(WebView view, int progress) {

				super.onProgressChanged(view, progress);

			}

			// Shows a native dialog for JavaScript confirm(). OK confirms, while the Cancel button
			// and cancelling the dialog both call cancel, so each way of closing it answers the
			// JsResult. Returning true marks the prompt as handled here.
			public boolean onJsConfirm(final WebView view, String url,
					String message, final JsResult result) {

				new AlertDialog.Builder(view.getContext())
						.setTitle("提示")
						.setMessage(message)
						.setPositiveButton("确定",
								new android.content.DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
										dialog.dismiss();
									}

								})
						.setNeutralButton("取消",
								new android.content.DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
										dialog.dismiss();

									}

								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										result.cancel();
										dialog.dismiss();
									}
								}).create().show();

				return true;
			}

		});
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (!TuitaCommand.openOutside(view.getContext(), url))
					view.loadUrl(url);
				return true;
			}

			// Any earlier dialog is dismissed before a new one is stored, so successive page loads
			// do not stack dialogs.
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// 显示等待对话框
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(ViewImageActivity.this,
						"请稍等...", "图片下载中...", true);
				progressDialog.setCancelable(true);
				
				super.onPageStarted(view, url, favicon);

			}

			public void onPageFinished(WebView view, String url) {

				// Closes whichever dialog the shared field holds, which after onPageStarted is the
				// page-load dialog.
				progressDialog.cancel();
				progressDialog.dismiss();
				super.onPageFinished(view, url);

			}

		});

	}

	
	/**
	 * Holds whichever dialog was shown last, whether for page loading or saving; doNetStatus
	 * checks it for null.
	 */
	private ProgressDialog progressDialog = null;
	private BroadcastReceiver mNetworkStateReceiver = null;
	/**
	 * Only the dialog's cancel and key handlers read this; while it is null they just dismiss.
	 */
	public AsyncTask downloadTask = null;
	
	private Handler handler = new Handler();
	/**
	 * Runs on each connectivity broadcast. When the network is down and a dialog has ever been
	 * shown, it reloads the original URL, and either way it toasts that the network is
	 * unavailable. It returns true in every case.
	 */
	public boolean doNetStatus() {
		if (!TuitaCommand.isNetAvaible(this)) {
			if (progressDialog != null) {
				WebView wv = (WebView) findViewById(R.id.webview);
				wv.loadUrl(mOldUrl);

				wv.loadUrl(mOldUrl);
			
			}
			Prompt.toast(ViewImageActivity.this, "当前网络连接不可用");
		}
		return true;
	}

	@Override
	public boolean isNetAvaible() {
		return false;
	}
}
