/*
 * Encodes a raw PCM file into an MP3 file on a background AsyncTask and reports to a Callback on
 * the UI thread. The file is streamed chunk by chunk through Mp3Encoder, with progress reported
 * along the way. convert starts a ConvertTask. Its doInBackground fills a two-slot result array,
 * which onPostExecute turns into onSuccess or onFailure. publishProgress calls feed onProgress
 * with the bytes read so far against the file size. Cancelling the returned task routes to
 * onCancelled.
 */
package com.quararex.tuita.controller;

import android.os.AsyncTask;

import com.quararex.tuita.audio.Mp3Encoder;
import com.quararex.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Mp3Converter {
    /**
     * The methods have empty bodies, so callers override only the ones they need. All of them are
     * called on the UI thread.
     */
    public static abstract class Callback {
        public void onSuccess(String mp3File) { }    
        public void onFailure(String errInfo) { }
        public void onCancelled() { }
        public void onProgress(long progress, long max) { }
    }
    
    /**
     * pcmBufLen is the chunk size in bytes read from the PCM file per encode call. sampleHz is
     * handed to the encoder.
     */
    public static AsyncTask convert(String pcmFile, String mp3File, int sampleHz, int pcmBufLen, Mp3Encoder.TagInfo taginfo, Callback callback) {
        return new ConvertTask(pcmFile, mp3File, sampleHz, pcmBufLen, taginfo, callback).execute( );
    }
    
    static class ConvertTask extends AsyncTask<Object, Object, Object> {
        String mPcmFile = null;
        String mMp3File = null;
        /**
         * The 44100 default is always overwritten by the constructor.
         */
        int mSampleHz = 44100;
        int mPcmBufLen = 0;
        Mp3Encoder.TagInfo mTagInfo = null;
        Callback mCb = null;
        
        ConvertTask(String pcmFile, String mp3File, int sampleHz, int pcmBufLen, Mp3Encoder.TagInfo tagInfo, Callback callback) {
            mPcmFile = pcmFile;
            mMp3File = mp3File;
            mSampleHz = sampleHz;
            mPcmBufLen = pcmBufLen;
            mTagInfo = tagInfo;
            mCb = callback;
        }
        @Override
        protected Object doInBackground(Object... params) {
            // Slot 0 holds the success Boolean; slot 1 holds "Ok" or the error text.
            Object[] result = new Object[2];
            result[0] = false;
            Mp3Encoder encoder = null;
            try {
                if (!FileUtil.isFileExist(mPcmFile)) {
                    result[1] = "文件不存在";
                    return result;
                }
                // An existing output file is reused, and new FileOutputStream truncates it, so old
                // contents never remain.
                if (!FileUtil.isFileExist(mMp3File)) {
                    if (!FileUtil.createFile(mMp3File)) {
                        result[1] = "文件创建失败";
                        return result;
                    }
                }
                
                File pcm = new File(mPcmFile);
                FileInputStream fis = new FileInputStream(pcm);
                FileOutputStream fos = new FileOutputStream(new File(mMp3File));

                // Both total and progress count bytes of the PCM file.
                long total = pcm.length();
                long progress = 0;
                
                final int PCM_BUF_LEN = mPcmBufLen;
                byte[] buffer = new byte[PCM_BUF_LEN];
                // The MP3 buffer is sized from the input chunk. For example, pcmBufLen 4096 gives
                // 5120 + 7200 = 12320 bytes.
                final int MP3_BUF_LEN = (int)(buffer.length * 1.25) + 7200;
                byte[] mp3buf = new byte[MP3_BUF_LEN];
                
                encoder = new Mp3Encoder(3, 1, mSampleHz, 22, 7, 0);
                // Tag text is written in the GBK charset.
                encoder.setTagInfo(mTagInfo, "GBK");
                encoder.start();
                int read = 0;
                int mp3len = 0;
                while (true) {
                    // read returns -1 at end of file. The last chunk may be shorter than the
                    // buffer, so only the bytes read are encoded.
                    read = fis.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    progress += read;
                    mp3len = encoder.encode(buffer, read, mp3buf, mp3buf.length);
                    // A negative length means an encoder error. The method returns before
                    // flushing, but the finally block still closes the encoder.
                    if (mp3len < 0) {
                        result[1] = "mp3编码失败";
                        return result;
                    }
                    fos.write(mp3buf, 0, mp3len);
                    // progress and total are autoboxed to Long, which onProgressUpdate casts back.
                    publishProgress( progress, total);
                    // A read of 0 happens only when pcmBufLen is 0. The loop then ends after one
                    // empty pass, and only the flush output is written.
                    if (read <= 0)  {
                       break;
                    }
                }
                
                // Drains whatever the encoder still holds after the last chunk. Without it the
                // file would end short.
                mp3len = encoder.flush(mp3buf, mp3buf.length);
                if ( mp3len < 0) {
                    result[1] = "mp3编码失败";
                    return result;
                }
                fos.write(mp3buf, 0, mp3len);
                // A final total/total report lets a progress display reach its end.
                publishProgress( total, total);
                fis.close();
                fos.close();
                result[0] = true;
                result[1] = "Ok";
            } catch (Exception e) {
                e.printStackTrace();
                result[0] = false;
                result[1] = e.getMessage();
            } finally {
                // Runs on every path, early returns included, so an encoder that was created is
                // always closed and released.
                if(encoder != null) {
                    encoder.close();
                    encoder.release();
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mCb != null)
                mCb.onCancelled();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            
            try {
                Object[] r = (Object[])result;
                // Success reports the output path given to convert, not a new name.
                boolean success = (Boolean)r[0];
                if (!success && mCb != null)
                    mCb.onFailure(r[1].toString());
                else if (mCb != null)
                    mCb.onSuccess(mMp3File);
            } catch (Exception e) {
                // Also guards the casts, so a malformed result still ends in onFailure.
                e.printStackTrace();
                if (mCb != null)
                    mCb.onFailure(e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            Long p = (Long)values[0];
            Long m = (Long)values[1];
            if (mCb != null) {
                mCb.onProgress(p, m);
            }
        }
    }
}
