/*
 * Streams a raw 16-bit mono PCM file to an AudioTrack on an AsyncTask worker thread and reports
 * each stage to a Callback. play builds and starts a PlayTask. onPreExecute fires onStart. The
 * background loop reads the file chunk by chunk, writes each chunk to the track and publishes byte
 * progress, and the result array it returns becomes onFinished or onFailure. Cancelling the
 * returned task stops the loop before the next chunk, and AsyncTask then calls onCancelled instead
 * of onPostExecute, which fires onStop.
 */
package com.quararex.tuita.controller;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;

import com.quararex.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;

/**
 * Plays a raw PCM file (mono, 16 bit) in the background.
 *
 */
public class PcmAudioPlayer
{
    /**
     * The sample rate is not read from the file, so sampleHz must be the rate the samples were
     * recorded at, because the bytes are written unconverted. The returned task is the handle used
     * to cancel playback.
     */
    public static AsyncTask play(String pcmFile, int sampleHz, Callback callback)
    {
        return new PlayTask(pcmFile, sampleHz, callback).execute();
    }
    
    static class PlayTask extends AsyncTask<Object, Object, Object>
    {
        String mPcmFile = null;
        int mSampleHz = 44100;
        Callback mCb = null;
        
        PlayTask(String pcmFile, int sampleHz, Callback callback)
        {
            mPcmFile = pcmFile;
            mSampleHz = sampleHz;
            mCb = callback;
        }
        
        @Override
        protected Object doInBackground(Object... params) 
        {
            // Slot 0 holds the success flag and slot 1 a message: the missing-file text, an
            // exception message, or a fixed success string. onPostExecute reads them in that
            // order.
            Object[] result = new Object[2];
            result[0] = false;
            
            FileInputStream input = null;
            AudioTrack audioTrack = null;
            try 
            {
                // A missing file returns early with a fixed message, before any stream or track is
                // opened.
                if( !FileUtil.isFileExist(mPcmFile) )
                {
                    result[1] = "文件不存在";
                    return result;
                }
                
                File file = new File(mPcmFile);
                input = new FileInputStream(file);
                // Total size in bytes, used as the second value of every progress report.
                long length = file.length();
                
                long currLen = 0;
                
                // The read chunk is the minimum buffer for the file's own rate.
                int playBufSize = AudioTrack.getMinBufferSize( mSampleHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                byte[] playData = new byte[playBufSize];
                int len = 0;
                
                int internalTrackSize = AudioTrack.getMinBufferSize( mSampleHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT );
                
                // The track's internal buffer is four times the minimum size, while each write is
                // one minimum-sized chunk, so several chunks can be queued ahead of playback.
                // MODE_STREAM lets the data be fed in pieces through write.
                audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, mSampleHz,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        internalTrackSize * 4,
                        AudioTrack.MODE_STREAM);

                audioTrack.play();

                // read returns -1 at end of file. A zero-length read also stops the loop, after a
                // progress update. A cancelled task stops before its next chunk.
                while( !isCancelled() && (len = input.read( playData ))>=0 )
                {
                    // Example: if read fills the 3000-byte buffer each time, a 10000-byte file
                    // reports 3000, 6000, 9000 and 10000 out of 10000, and the next read returns
                    // -1.
                    currLen += len;
                    audioTrack.write( playData, 0, len );
                    publishProgress(currLen, length);
                    
                    if (len<=0)
                    {
                        break;
                    }
                }
                
                // A last report with the total size is sent after the loop ends, before the stream
                // is closed and the track is stopped.
                publishProgress(length, length);
                input.close();
                
                audioTrack.stop();
                
                result[0] = true;
                result[1] = "Ok";
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
                result[1] = e.getMessage();
            }
            finally
            {
                // release sits in finally, so the track is freed after a normal end and after an
                // exception. On the missing-file return no track exists yet.
                if( audioTrack != null )
                {
                    audioTrack.release();
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Object res)
        {
            super.onPostExecute(res);
            
            try
            {
                Object[] result = (Object[]) res;
                // A missing or non-Boolean flag throws here, and the catch reports it through
                // onFailure with the exception message.
                boolean suc = (Boolean) result[0];
                if( suc == false && mCb != null )
                {                    
                    mCb.onFailure(result[1].toString());                   
                }
                else if( mCb != null )
                {
                    mCb.onFinished();
                }
            }
            catch (Exception  e)
            {
                e.printStackTrace();
                if( mCb != null )
                {
                    mCb.onFailure(e.getMessage());
                }
            }
        }
        
        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so stopped playback
         * produces onStop rather than onFinished.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            
            if( mCb != null )
            {
                mCb.onStop();
            }
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            if( mCb != null )
            {
                mCb.onStart();
            }
        }
        
        @Override
        protected void onProgressUpdate(Object... values)
        {
            super.onProgressUpdate(values);
            
            // Both values arrive as Long because publishProgress was given long values (currLen
            // and length).
            Long currLen = (Long)values[0];
            Long totLen = (Long)values[1];
            
            if( mCb != null )
            {
                mCb.onProgress(currLen, totLen);
            }
        }
        
    }
    
    /**
     * 播放回调函数
     */
    public static abstract class Callback
    {
        /**
         * Every hook has an empty body, so a subclass overrides only the events it needs. They are
         * called from the AsyncTask callbacks above, not from the worker thread.
         */
        public void onStart()
        {
            
        }
        
        public void onFinished()
        {
            
        }
        
        public void onStop()
        {
            
        }
        
        public void onFailure(String errMsg)
        {
            
        }
        
        public void onProgress(long currLen, long totLen)
        {
            
        }
    }
    
}
