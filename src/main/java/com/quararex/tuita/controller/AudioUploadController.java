/*
 * Uploads a local audio file as a multipart POST from an AsyncTask and reports the outcome through
 * Callback on the UI thread. doInBackground checks that the file exists and is at most MAX_SIZE
 * bytes, posts it with token, sdid and post_type fields, and returns a success flag plus response
 * text. onPostExecute parses that text as JSON and turns it into onSuccess or onFailure.
 */
package com.quararex.tuita.controller;

import android.os.AsyncTask;
import android.util.Log;

import com.quararex.http.HttpClient;
import com.quararex.tuita.TuitaApplication;
import com.quararex.util.FileUtil;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.StringUtil;

import java.util.Map;

import org.json.JSONObject;

public class AudioUploadController {
	static final String LOG_TAG = "AudioUpload";
	// 上传语音大小控制
	public static long MAX_SIZE = 1024 * 1024 * 2;

	public interface Callback {
		void onSuccess(String aFileName, String aDLUrl, String aPlayerFlashVar, String aPlayer);

		void onFailure(String msg);

		void onCancelled();
	}

	/**
	 * The name argument is sent as the post_type field. Cancelling the returned task makes
	 * AsyncTask call onCancelled instead of onPostExecute, so the callback gets onCancelled rather
	 * than onSuccess or onFailure.
	 */
	public static AsyncTask upload(String path, String name, String token, String sdid, Callback callback) {
		return new UploadAsyncTask(TuitaApplication.getServerUploadAudioUrl(), path, name, token, sdid, callback).execute();
	}

	private static class UploadAsyncTask extends AsyncTask<Object, Object, Object> {

		private Callback mCb = null;
		private String mUrl = null;
		private String mFile = null;
		private String mType = null;
		private String mToken = null;
		private String mSdid = null;

		public UploadAsyncTask(String url, String path, String type, String token, String sdid, Callback callback) {
			this.mUrl = url;
			this.mFile = path;
			this.mType = type;
			this.mToken = token;
			this.mSdid = sdid;
			this.mCb = callback;
		}

		/**
		 * Slot 0 holds the success flag and slot 1 the response body or an error message;
		 * onPostExecute reads both back.
		 */
		private static Object makeResult(Object[] result, Object suc, Object res) {
			result[0] = suc;
			result[1] = res;
			return result;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object[] result = new Object[4];
			makeResult(result, false, null);

			Object ret = null;

			try {
				if (!FileUtil.isFileExist(mFile)) {
					ret = makeResult(result, false, "文件不存在");
					return ret;
				}

				long size = FileUtil.getFileSize(mFile);
				if (size > MAX_SIZE) {
					ret = makeResult(result, false, "文件过大");
					return ret;
				}

				HttpClient client = new HttpClient();
				client.setConnectTimeout(TuitaApplication.getUploadTimeout());
				// The read timeout is half the application's upload timeout, which is used in full
				// for connecting.
				client.setSocketTimeout(TuitaApplication.getUploadTimeout() / 2);
				client.setUploadFileField("upFile");
				client.addParam("token", mToken);
				client.addParam("sdid", mSdid);
				client.addParam("post_type", mType);

				Map<String, Object> postRes = client.doPostFileRequest(mUrl, mFile);

				// An empty result map counts as a failed post; otherwise the "content" entry is
				// passed on as the raw response body.
				if (postRes.size() > 0) {
					String httpRetValue = (String) postRes.get("content");
					ret = makeResult(result, true, httpRetValue);
				} else {
					ret = makeResult(result, false, "post 失败");
				}

			} catch (Exception e) {
				e.printStackTrace();
				ret = makeResult(result, false, StringUtil.toString(e.getMessage()));
			}

			return ret;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (null != mCb) {
				mCb.onCancelled();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Object[] res = (Object[]) result;
			String json = res[1].toString();
			if (null != mCb) {
				if (res[0].equals(true)) {
					try {
						// Success needs errno 0 and a data object holding all four fields. A
						// nonzero errno reports the "error" field, and any missing field or parse
						// error reports the raw response body through onFailure.
						JSONObject jsonObject = new JSONObject(JavaScriptUtil.trimJsonObject(json));
						int errno = jsonObject.getInt("errno");
						if (0 != errno) {
							Object o = jsonObject.get("error");
							mCb.onFailure(StringUtil.toString(o));
						} else {
							JSONObject data = jsonObject.getJSONObject("data");
							String fileName = data.getString("fileName");
							String dLUrl = data.getString("dlUrl");
							String playerFlashVar = data.getString("PlayerFlashVar");
							String player = data.getString("Player");
							mCb.onSuccess(fileName, dLUrl, playerFlashVar, player);
						}

					} catch (Exception e) {
						e.printStackTrace();
						Log.d(LOG_TAG, "Failure: " + StringUtil.toString(mFile));
						mCb.onFailure(res[1].toString());
					}
				} else {
					Log.d(LOG_TAG, "Failure: " + StringUtil.toString(mFile));
					mCb.onFailure(res[1].toString());
				}

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

	}

}
