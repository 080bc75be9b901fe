/*
 * Downloads a URL into a local file on an AsyncTask and reports through Callback on the UI thread.
 * doInBackground prepares the target file and opens an HttpURLConnection. It then either copies
 * the bytes as-is or, when decoding is requested and the URL looks like a PNG or JPEG, decodes a
 * Bitmap and writes it back as JPEG. It returns a result array of success flag, file path or error
 * message, and bitmap, which onPostExecute turns into onSuccess or onFailure. Progress goes
 * through publishProgress and is forwarded to the callback in steps of at least ten percent.
 */
package com.quararex.tuita.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.quararex.tuita.TuitaApplication;
import com.quararex.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadController {
    
    public interface Callback {
        void onSuccess(String url, String file, Bitmap image);
        void onFailure(String msg);
        void onProgress(long curr, long total);
        void onCancelled();
    }
    
    /**
     * Behaves like the five-argument form with progress set to false; returns null if creating or
     * starting the task throws.
     */
    public static AsyncTask download(String url, String file, boolean decode, Callback callback)
    {
        AsyncTask result = null;
        try {
            result = new DownloadAsyncTask(url, file, decode, false, callback).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public static AsyncTask download(String url, String file, boolean decode, boolean progress, Callback callback)
    {
        AsyncTask result = null;
        try {
            result = new DownloadAsyncTask(url, file, decode, progress, callback).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    private static class DownloadAsyncTask extends AsyncTask<Object, Object, Object> {
        private Callback mCb                      = null;
        private String   mUrl                     = null;
        private String   mFile                    = null;
        private boolean  mDecode                  = true;
        private boolean  mProgress                = false;
        /**
         * Last percentage passed to onProgress; it is reset to 0 before a run, after cancellation
         * and after completion, so throttling starts fresh.
         */
        private int      mLastDownloadUpdateProgress = 0;

        public DownloadAsyncTask(String url, String file, boolean decode, boolean progress, Callback callback) {
            this.mUrl   = url;
            this.mFile  = file;
            this.mDecode= decode;
            this.mProgress = progress;
            this.mCb    = callback;
            this.mLastDownloadUpdateProgress = 0;
        }
        
        /**
         * Slot 0 is the success flag, slot 1 the saved file path or an error message, and slot 2
         * the decoded Bitmap or null.
         */
        private static Object makeResult(Object[] result, Object suc, Object res, Object image) {
            result[0] = suc;
            result[1] = res;
            result[2] = image;
            return result;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Object[] result = new Object[4];
            makeResult(result, false, null, null);
            
            Object ret = null;
            FileOutputStream  fileOutStream = null;
            InputStream       bufferInStream = null;
            HttpURLConnection conn = null;
            
            try {
                File file=new File(mFile);
                if (!file.exists())
                {
                    try {
                        if (!file.createNewFile()) {
                            ret = makeResult(result, false, "can't create file:" + mFile, null);
                            return ret;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        ret = makeResult(result, false, "can't create file:" + mFile, null);
                        return ret;
                    }
                }
                
                // An existing file must be writable; the FileOutputStream below then truncates it
                // before any data arrives.
                if (!file.canWrite()) {
                    ret = makeResult(result, false, "can't write file:" + mFile, null);
                    return ret;
                }
                
                //建立文件输出流  
                fileOutStream                        = new FileOutputStream(file);
                URL              url                 = new URL(mUrl);
                conn                                 = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(TuitaApplication.getDownloadTimeout() / 2);  
                conn.setReadTimeout(TuitaApplication.getDownloadTimeout()); 
                // getContentLength connects implicitly and returns -1 when the server sends no
                // length, which makes the later progress percentages negative.
                int total                            = conn.getContentLength();
                publishProgress(0, total);
                
                conn.connect();
                bufferInStream                       = conn.getInputStream();
                
                // 是否解码this.mDecode是否是图片解码
                Bitmap bmp = null;
                int lenth                            = mUrl.length();
                // 取URL末尾4个字符作为扩展名(带`.`)
                String ext                           = mUrl.substring(lenth - 4, lenth).toString().toLowerCase().trim(); 
                // PNG images taken down this branch are re-encoded as JPEG, so the saved file is a
                // JPEG whatever the URL extension, and transparency is lost.
                if (!this.mDecode
                    || (!ext.equals(".png") && !ext.equals(".jpg") && !mUrl.toLowerCase().trim().endsWith(".jpeg"))) {
                    // 直接写文件无解码
                    int curr      = 0;
                    byte[] buf    = new byte[1024];      
                    int bytesRead = -1;
                    // read returns -1 only at end of stream, and the loop condition already stops
                    // on that; each chunk of up to 1 KB adds to curr and publishes progress.
                    while ((bytesRead = bufferInStream.read(buf, 0, buf.length)) > 0) {
                        if (bytesRead == -1) {         
                            // 检查是否到达流尾
                            break;
                        }
                        
                        curr += bytesRead;
                        
                        publishProgress(curr, total);
                        
                        // 写入文件输出流
                        fileOutStream.write(buf, 0, bytesRead);
                    }
                } else {
                    // 输入流解码为bmp，再以JPEG写入文件
                    bmp = BitmapFactory.decodeStream(bufferInStream);
                    // decodeStream returns null for data it cannot decode, so compress then throws
                    // and the catch block reports failure; quality 100 is the highest JPEG
                    // setting.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStream);
                }
               
                // Closed here on success; the finally block repeats the cleanup so failure paths
                // also release the streams and the connection.
                fileOutStream.close();
                bufferInStream.close();
                conn.disconnect();
                
                // On the raw copy path bmp stays null, so onSuccess receives a null image.
                ret = makeResult(result, true, mFile, bmp);
            } catch (Exception e) {
                e.printStackTrace();
                ret = makeResult(result, false, "can't download or save or decode file:" + mFile + " msg:" + e.getMessage(), null);
            } finally {
                FileUtil.closeQuietly(fileOutStream);
                FileUtil.closeQuietly(bufferInStream);
                if (null != conn) conn.disconnect();
            }
            
            return ret;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            
            if (null != mCb) {
                mCb.onCancelled();
            }
            
            mLastDownloadUpdateProgress = 0;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            
            Object[] res = (Object[]) result;
            Boolean suc = (Boolean)res[0];
            String msg  = (String)res[1];
            Bitmap  bmp  = (Bitmap)res[2];
            
            this.mLastDownloadUpdateProgress = 0;
            
            if (null != mCb) {
                if (suc.equals(true)) {
                    // The callback gets the original URL, the saved path carried in slot 1, and
                    // the bitmap.
                    mCb.onSuccess(mUrl, msg, bmp);
                } else {
                    Log.d("ImageDownload", "Failure: " + mUrl);
                    mCb.onFailure(res[1].toString());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            this.mLastDownloadUpdateProgress = 0;
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            
            Integer curr     = (Integer)values[0];
            Integer total    = (Integer)values[1];
            
            // Example: curr 51200 of total 204800 gives 25, forwarded only if at least 10 above
            // the last forwarded value. The initial (0, total) publish gives 0 and is not
            // forwarded, and 100 can be skipped, e.g. after 95. With total -1 every result is
            // negative and nothing is forwarded.
            int progress  = (int)(((float)curr / ((float)total)) * 100);
            
            if (null != mCb && progress - this.mLastDownloadUpdateProgress >= 10) {
                this.mLastDownloadUpdateProgress = progress;
                mCb.onProgress(curr, total);
            }
        }
    }
}
