package com.quararex.tuita.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quararex.http.HttpClient;
import com.quararex.tuita.TuitaApplication;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.StringUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * Update check and APK download.<br>
 * The check POSTs appid, version, channel and client to TuitaApplication.getServerUpdateUrl() and
 * reads {"errno":0,"data":{"update":0|1,"version","url","msg","force":0|1}}; "update":1 means a
 * newer version is at "url". download() fetches the URL of the last check. Callbacks arrive on the
 * UI thread.
 */
public class UpdateController {
	static final String LOG_TAG = "UpdateController";

	public interface CheckCallback {
		void onUpdated();

		void onOutdated(String newVersion, String url, String msg, boolean forceUpgrade);

		void onFailure(String msg);
	}

	public interface DownloadCallback {
		void onProgress(long cur, long total);

		void onSuccess(String apkPath);

		void onFailure(String msg);
	}

	/** The running check or download; a new check is not started while it runs. */
	private static AsyncTask sUpdateTask = null;

	/** The APK address of the last check that found a newer version. */
	private static String sApkUrl = null;

	public static void setUpdataTask(AsyncTask task) {
		sUpdateTask = task;
	}

	public static void check(Context ctx, CheckCallback cb) {
		if (sUpdateTask != null && sUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		sUpdateTask = new CheckAsyncTask(cb).execute();
	}

	public static void download(Context ctx, final String apkPath, final DownloadCallback cb) {
		AsyncTask task = null;
		if (sApkUrl != null) {
			new File(apkPath).getParentFile().mkdirs();
			task = FileDownloadController.download(sApkUrl, apkPath, false, true,
					new FileDownloadController.Callback() {
						public void onSuccess(String url, String file, Bitmap image) {
							cb.onSuccess(file);
						}

						public void onFailure(String msg) {
							cb.onFailure(msg);
						}

						public void onProgress(long curr, long total) {
							cb.onProgress(curr, total);
						}

						public void onCancelled() {
							cb.onFailure("下载已取消");
						}
					});
		}
		if (task == null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					cb.onFailure("没有可下载的更新");
				}
			});
		}
		sUpdateTask = task;
	}

	static class CheckAsyncTask extends AsyncTask<Object, Object, Object> {
		private CheckCallback mCb;

		CheckAsyncTask(CheckCallback cb) {
			mCb = cb;
		}

		@Override
		protected Object doInBackground(Object... params) {
			String res = "";
			try {
				HttpClient httpClient = new HttpClient();
				httpClient.setConnectTimeout(TuitaApplication.getApiTimeout() / 2);
				httpClient.setSocketTimeout(TuitaApplication.getApiTimeout());
				httpClient.addParam("appid", TuitaApplication.getAppId());
				httpClient.addParam("version", TuitaApplication.getVersion());
				httpClient.addParam("channel", TuitaApplication.getChannel());
				httpClient.addParam("client", TuitaApplication.getAndroidVersion());

				@SuppressWarnings("unchecked")
				Map<String, Object> response = httpClient.doPostRequest(TuitaApplication
						.getServerUpdateUrl());
				res = (String) response.get("content");
				return new JSONObject(JavaScriptUtil.trimJsonObject(res));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, StringUtil.toString(res));
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object res) {
			super.onPostExecute(res);
			JSONObject reply = (JSONObject) res;
			if (reply == null) {
				mCb.onFailure("网络请求失败");
				return;
			}
			String error = null;
			String version = null;
			String msg = null;
			boolean force = false;
			try {
				if (reply.getInt("errno") != 0) {
					error = StringUtil.toString(reply.opt("error"));
				} else {
					JSONObject data = reply.getJSONObject("data");
					if (data.getInt("update") == 1) {
						version = data.getString("version");
						sApkUrl = data.getString("url");
						msg = data.optString("msg");
						force = data.optInt("force") == 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = "Update Protocol Error";
			}
			if (error != null) {
				mCb.onFailure(error);
			} else if (version != null) {
				mCb.onOutdated(version, sApkUrl, msg, force);
			} else {
				mCb.onUpdated();
			}
		}
	}
}
