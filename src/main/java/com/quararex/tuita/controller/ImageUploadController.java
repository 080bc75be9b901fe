/*
 * Uploads a local image file to the photo upload server in the background and reports the parsed
 * outcome to a Callback on the UI thread. upload starts an UploadAsyncTask. Its doInBackground
 * signs the request with makeToken, posts the file, and packs the outcome into a four-slot array.
 * onPostExecute then decodes the server reply and builds the public address with makePhotoFullUrl.
 * Cancelling the returned AsyncTask routes to Callback.onCancelled instead.
 */
package com.quararex.tuita.controller;

import android.os.AsyncTask;
import android.util.Log;

import com.quararex.http.HttpClient;
import com.quararex.tuita.TuitaApplication;
import com.quararex.util.CryptUtil;
import com.quararex.util.FileUtil;
import com.quararex.util.StringUtil;
import com.quararex.util.URLUtil;

import java.util.Map;

public class ImageUploadController {

    /**
     * Each method is called from onPostExecute or onCancelled, so it runs on the UI thread, and at
     * most one fires per task.
     */
    public interface Callback { // 上传图片回调
        /**
         * url is the full address built by makePhotoFullUrl. sdid is the one that was sent. The
         * other arguments are the raw fields of the server reply.
         */
        void onSuccess(String url, String info, String imageId, String sdid, String imageType, String serverIndex);

        void onFailure(String errInfo);

        void onCancelled();
    }

    /**
     * 上传图片
     */
    public static AsyncTask upload(String filePath, String title, String description, String sdid,
                                  Callback callback) {
        // The upload URL is read from TuitaApplication when the task is created, not when it runs.
        return new UploadAsyncTask(TuitaApplication.getServerUploadPhotoUrl(), filePath, title,
                description, sdid, callback).execute();
    }

    /**
     * Builds a relative path "info/sdid-imageId". For example, info "p", sdid "s" and imageId "9"
     * give "p/s-9".
     */
    public static String makePhotoUrl(String info, String imageId, String sdid, String imageType,
                                      String serverIndex) {
        return info + "/" + sdid + "-" + imageId;
    }

    public static String makePhotoFullUrl(String info, String imageId, String sdid,
                                          String imageType, String serverIndex) {
        StringBuilder sb = new StringBuilder();
        // serverIndex is placed right after the "img" prefix, so it picks the numbered host. With
        // serverIndex "2", info "p", sdid "s", imageId "9" and imageType "jpg", the host is img2
        // and the path is "p/s-9.jpg".
        sb.append("http://img").append(serverIndex).append(".photohost.example/").append(info).append("/")
                .append(sdid).append("-").append(imageId).append(".").append(imageType);
        return sb.toString();
    }

    /**
     * The same ts is both hashed and put in front. With ts "123", the token is "123" followed by
     * the MD5 string of consumer + key + sdid + "123", joined in exactly that order.
     */
    public static String makeToken(String consumer, String key, String sdid, String ts) {
        StringBuilder sb = new StringBuilder(consumer);
        sb.append(key).append(sdid).append(ts);
        String tmp = CryptUtil.md5String(sb.toString());
        return new StringBuilder().append(ts).append(tmp).toString();
    }

    /*
     * 上传图片的异步任务 结果 Info { 是否成功, 结果(成功结果 or 失败原因), sdid, 文件名 }
     */
    private static class UploadAsyncTask extends AsyncTask<Object, Object, Object> {
        private Callback mCb;

        private String mUrl;

        private String mFile;

        private String mSdid;

        public UploadAsyncTask(String url, String file, String title, String description,
                               String sdid, Callback cb) {
            mUrl = url;
            mFile = file;
            mSdid = sdid;
            mCb = cb;
        }

        /**
         * Slot 0 holds the success Boolean and slot 1 the reply body or error text. Slot 2 holds
         * sdid only on success (null otherwise), and slot 3 the file path. The same array is
         * returned.
         */
        private static Object makeResult(Object[] result, Object bRet, Object info, Object sdid,
                                         Object file) {
            result[0] = bRet; // true or false
            result[1] = info; // response content or err info
            result[2] = sdid;
            result[3] = file;
            return result;
        }

        @Override
        protected Object doInBackground(Object... param) {
            Object[] result = new Object[4];
            result[0] = false;
            try {
                // A missing file fails before any network work is done.
                if (!FileUtil.isFileExist(mFile)) {
                    return makeResult(result, false, "文件不存在", null, mFile);
                }
                HttpClient client = new HttpClient();
                // One millisecond value feeds both the "ts" parameter and the token, so the two
                // always agree.
                String ts = Long.toString(System.currentTimeMillis());
                client.setConnectTimeout(TuitaApplication.getUploadTimeout());
                client.addParam("sdid", mSdid);
                client.addParam("consumer", TuitaApplication.getUploadPhotoConsumerId());
                client.addParam("ts", ts);
                String token = makeToken(TuitaApplication.getUploadPhotoConsumerId(),
                        TuitaApplication.getUploadPhotoConsumerKey(), mSdid, ts);
                client.addParam("token", token);
                // Any non-empty map counts as a successful post. Its "content" entry is the raw
                // reply, which is parsed later on the UI thread.
                Map<String, Object> map = client.doPostFileRequest(mUrl, mFile);
                if (map.size() > 0) {
                    String content = (String) map.get("content");
                    return makeResult(result, true, content, mSdid, mFile);
                }
                return makeResult(result, false, "post 失败", null, mFile);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in the upload becomes a failure result carrying the exception
                // message.
                return makeResult(result, false, StringUtil.toString(e.getMessage()), null, mFile);
            }
        }

        /**
         * After cancellation AsyncTask does not run onPostExecute, so this is the only callback
         * the caller gets.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mCb != null)
                mCb.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Object[] res = (Object[]) result;
            // On failure this slot holds the error text, which is passed on unchanged.
            String content = res[1].toString();
            String sdid = (String) res[2];
            String file = (String) res[3];
            if (mCb != null) {
                // Slot 0 holds a boxed Boolean, so equals(true) compares it with the autoboxed
                // TRUE.
                if (res[0].equals(true)) {
                    try {
                        // The reply is decoded as URL-encoded key=value pairs, and each lookup
                        // takes the first value. A missing key makes map.get return null, and the
                        // [0] then throws into the catch, which reports the raw reply text.
                        Map<String, String[]> map = URLUtil.getParamsMap(content, "utf-8");
                        String result_code = map.get("Result")[0];
                        String info = map.get("Info")[0];
                        // Only Result "0" means success; any other code reports Info as the error.
                        if (!result_code.equals("0")) {
                            Log.d("PhotoUpload", "Failure: " + StringUtil.toString(info));
                            mCb.onFailure(info);
                        } else {
                            String imageType = map.get("Type")[0];
                            String imageId = map.get("ImageID")[0];
                            String serverIndex = map.get("ServerIndex")[0];
                            String url = makePhotoFullUrl(info, imageId, sdid, imageType, serverIndex);
                            Log.d("PhotoUpload", "Success: " + url);
                            mCb.onSuccess(url, info, imageId, sdid, imageType, serverIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("PhotoUpload", "Failure: " + StringUtil.toString(file));
                        mCb.onFailure(res[1].toString());
                    }
                } else {
                    Log.d("PhotoUpload", "Failure: " + StringUtil.toString(file));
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
