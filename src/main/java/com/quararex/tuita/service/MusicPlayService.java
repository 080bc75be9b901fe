/*
 * Plays one audio URI at a time through a MediaPlayer held in MultiPlayer, and is controlled both
 * by start intents and by the IMusicPlayService binder, whose stub forwards each call to this
 * service. Clients set the wanted URI with SetInfo and then request play, which runs play on an
 * AsyncTask so the blocking prepare stays off the main thread; play opens the URI, starts it and
 * posts an ongoing notification. mPlayUrlBuf holds the requested URI and mPlayUrl the last opened
 * one, while mPause and mIsSupposedToBePlaying track player status read by musicStatus, onUnbind
 * and the delayed-stop handler. A phone state listener pauses playback for calls and resumes it
 * afterwards.
 */
package com.quararex.tuita.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.quararex.tuita.R;
import com.quararex.tuita.activity.MusicActivity;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.SystemNotifier;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.FileUtil;
import com.quararex.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MusicPlayService extends Service {
	public final static String CMDPAUSE = "pause";
	public final static String CMDTOGGLEPAUSE = "togglepause";
	public final static String CMDSTOP = "stop";
	public final static String CMDEXIT = "exit";
	/**
	 * Name of the intent extra onStart reads; its value is compared with CMDTOGGLEPAUSE, CMDPAUSE
	 * and CMDSTOP.
	 */
	public final static String CMDNAME = "command";
    /**
     * Intent actions onStart accepts in place of the command extra; there is no action for stop.
     */
    public final static String PAUSE_ACTION = "com.quararex.tuita.service.tuitaservicecommand.pause";
    public final static String TOGGLEPAUSE_ACTION = "com.quararex.tuita.service.tuitaservicecommand.togglepause";
	/**
	 * Notification id shared by every notify and cancel call here, so a new notification replaces
	 * the previous one.
	 */
	public static final int PLAYBACKSERVICE_STATUS = 2;
	
	/**
	 * Static, so it outlives a service instance until onDestroy or releae sets it to null; callers
	 * check it for null before use.
	 */
	private static MultiPlayer mPlayer;
	/**
	 * True between a pause and the next start, stop or seek; onUnbind and the delayed-stop handler
	 * treat it as a reason to keep running.
	 */
	private  static boolean mPause=false;
	private static boolean mServiceInUse = false;
	/**
	 * Set when a call interrupts playback, so the IDLE call state can resume it.
	 */
	private static boolean mResumeAfterCall = false;
	/**
	 * Last start id, passed to stopSelf so the stop is ignored if a newer start request has
	 * arrived.
	 */
	private static int mServiceStartId = -1;
    /**
     * mPlayUrl holds the URI last passed to open, mPlayUrlBuf the one set by SetInfo and used by
     * play; musicStatus compares the two.
     */
    private static String mPlayUrl = "";	
	private static String mPlayUrlBuf = "";	
	/**
	 * Incremented for each notification so every PendingIntent gets its own request code.
	 */
	static int requestCode = 10;
	
	/**
	 * The service's own record of playback, set by play and cleared by pause, stop, release and
	 * track completion, since MediaPlayer is not queried for it.
	 */
	private boolean mIsSupposedToBePlaying = false;
	/**
	 * The stub keeps only a weak reference back to this service.
	 */
	private final IBinder mBinder = new ServiceStub(this);

  @Override
  public IBinder onBind(Intent intent) {
    // Binding cancels any pending delayed stop and marks the service as in use.
    mDelayedStopHandler.removeCallbacksAndMessages(null);
    mServiceInUse = true;
    return mBinder;
  }

  @Override
  public void onRebind(Intent intent) {
    mDelayedStopHandler.removeCallbacksAndMessages(null);
    mServiceInUse = true;
  }
  
  /**
   * Dispatches on either the command extra or the intent action; toggle pauses when playing and
   * otherwise starts playback of mPlayUrlBuf on a background task.
   */
  public void onStart(Intent intent, int startId) {
	    mServiceStartId = startId;
	    mDelayedStopHandler.removeCallbacksAndMessages(null);

	    if (intent != null) {
	      String action = intent.getAction();
	      String cmd = intent.getStringExtra(CMDNAME);

	      if (CMDTOGGLEPAUSE.equals(cmd) || TOGGLEPAUSE_ACTION.equals(action)) {
	        if (isPlaying()) {
	          pause();
	        } else {
	          playMusic();
	        }
	      }else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
	    	  pause();
	      }else if (CMDSTOP.equals(cmd)) {
	          stop();
	        }
	    }
	 }

  @Override
  public boolean onUnbind(Intent intent) {
    mServiceInUse = false;
    
    if (isPlaying() || mPause) {
      // something is playing or paused, so don't stop the service now.
      return true;
    }
    // Idle and unbound, so the service stops now. Returning true asks the system to call onRebind
    // on the next bind.
    stopSelf(mServiceStartId);
    
    return true;
  }

	@Override
	public void onCreate() {
		super.onCreate();
		// Listens for call state changes for the whole life of the service; mPhoneStateListener
		// drives the pause and resume around calls.
		TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // A fresh player stays uninitialized until open gives it a source.
        mPlayer=new MultiPlayer();
    }
	
	/**
	 * Releases the player and removes the ongoing notification.
	 */
	public void onDestroy() {
	    if(mPlayer!=null)
	    {
	    	mPlayer.release();
	    }
	    mPlayer = null;
	    NotificationManager nm = (NotificationManager) 
        getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(MusicPlayService.PLAYBACKSERVICE_STATUS);
	    super.onDestroy();
	  }
	
    /**
     * Stops only a loaded player but always clears the playing flag; MultiPlayer.stop also clears
     * mPause, so an unbound service is then free to stop.
     */
    public void stop() {
    	if (mPlayer != null && mPlayer.isInitialized()) {
            mPlayer.stop();
            NotificationManager nm = (NotificationManager) 
            getSystemService(Context.NOTIFICATION_SERVICE);
    		nm.cancel(MusicPlayService.PLAYBACKSERVICE_STATUS);
    		System.gc();
          }
        mIsSupposedToBePlaying = false; 
      }
    
    /**
     * Loads aPath into the player; an empty path returns at once.
     */
    public void open(String aPath) {
    	synchronized (this) {
    		if(StringUtil.isEmpty(aPath))
    		return;
    		if (mPlayer != null && mPlayer.isInitialized())
    		{
	    		// != compares String references, so a loaded player is released here unless both
	    		// fields hold the same object.
	    		if(mPlayUrlBuf!=mPlayUrl)
	    		{
	    			releae();
	    		}
    		}
    		// After releae mPlayer is null, so a new wrapper is built and receives its source
    		// below.
    		if (mPlayer == null || !mPlayer.isInitialized())
    		{
    			mPlayer=new MultiPlayer();
    		}
    		// While paused no new source is loaded, so a kept player resumes from its paused
    		// position on start.
    		if(!isPause())
    		{
    			mPlayer.setDataSource(aPath);
    		}
    		//音乐切换
    		if(!StringUtil.isEmpty(mPlayUrlBuf))
    		{
    			if(!mPlayUrlBuf.equals(mPlayUrl))
    			{
    				mPlayUrl=mPlayUrlBuf;
    			}
    		}
    		// mPlayUrl always ends equal to aPath; musicStatus reports 1 or 2 while it matches
    		// mPlayUrlBuf.
    		mPlayUrl = aPath;
    }
  }
    
    public boolean isPlaying() {
        return mIsSupposedToBePlaying;
      }
	
	/**
	 * Clears the playing flag even when nothing was playing, so repeated calls end in the same
	 * state.
	 */
	public void pause() {
		synchronized(this) { 
			if (isPlaying()) {
			mPlayer.pause();
			mPause = true;
			System.gc();
			  }
			mIsSupposedToBePlaying = false; 
		}
	}  
	
	/**
	 * Returns 0 when no source is loaded, so callers can poll before playback starts.
	 */
	public int getPosition() {
	    synchronized(this) {
	      if (mPlayer != null && mPlayer.isInitialized()) {
	        return mPlayer.getPosition();
	      }
	    }
	    return 0;
	  }
    
	public int getDuration() {
	    synchronized(this) {
	      if (mPlayer != null && mPlayer.isInitialized()) {
	        return mPlayer.getDuration();
	      }
	    }
	    return 0; 
	  }
	
    public void seek(int location) {
        synchronized(this) {
          if (mPlayer != null && mPlayer.isInitialized()) {
            mPlayer.seek(location);
          }
        }
      }

    public boolean isPause()
    {
    	return mPause;
    }
    
    /**
     * Runs on the musicPlayAsyncTask worker thread. It opens mPlayUrlBuf, starts the player and,
     * unless still paused, replaces the notification; any exception is swallowed.
     */
    public void play() {
    	try {
    		open(mPlayUrlBuf);
    		if (mPlayer != null && mPlayer.isInitialized()) {
    			mPlayer.start();
        		}
        		// MultiPlayer.start clears mPause once the player starts, so this branch runs
        		// after a successful start or when nothing was paused.
        		if(!isPause())
        		{
        			NotificationManager nm = (NotificationManager) 
                	getSystemService(Context.NOTIFICATION_SERVICE);
        			nm.cancel(MusicPlayService.PLAYBACKSERVICE_STATUS);
        			
            		//设置在Notification bar上显示的自定义View
                	String mMusicName = FileUtil.getFileName(mPlayUrlBuf);
            		// Falls back to a fixed label when no file name can be taken from the URI.
            		if(StringUtil.isEmpty(mMusicName)){
            			mMusicName="音乐";
            		}
                	RemoteViews views = new RemoteViews(this.getPackageName(),R.layout.statusbar);    	
                	views.setImageViewResource(R.id.icon, R.drawable.logo);
                	views.setTextViewText(R.id.trackname,mMusicName);
                	views.setTextViewText(R.id.artistalbum,mPlayUrlBuf);
            		//Notification对象一些属性的指定
            		Notification status = new Notification();
            		status.contentView = views;
            		// FLAG_ONGOING_EVENT keeps the notification from being cleared by the user
            		// while the track plays.
            		status.flags |= Notification.FLAG_ONGOING_EVENT;
            		status.icon = R.drawable.logo;
            		notificationIntent = new Intent(this,MusicActivity.class);
            		// Tapping the notification reopens MusicActivity with the URI in the MUSICPSTH
            		// extra.
            		notificationIntent.putExtra(MusicActivity.Param.MUSICPSTH, mPlayUrlBuf);
        			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		// A new request code per notification avoids reusing an earlier PendingIntent,
            		// whose extras FLAG_UPDATE_CURRENT would otherwise just overwrite.
            		status.contentIntent = PendingIntent.getActivity(this, requestCode++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            		status.tickerText = mMusicName;
            		nm.notify(MusicPlayService.PLAYBACKSERVICE_STATUS, status);
        		}
				// Set whether or not start succeeded, so isPlaying reports true after any play
				// call that does not throw.
				mPause=false;
				mIsSupposedToBePlaying = true;
			
		} catch (Exception e) {
		}
    }
    
	public void prepareExit() {
	}
	
	private musicPlayAsyncTask mMusicPlayTask=null;
	/**
	 * Cancels the previous task, if any, so only the latest request owns mMusicPlayTask.
	 */
	public void playMusic(){
		if (mMusicPlayTask != null) {
			mMusicPlayTask.cancel(true);
		}
		mMusicPlayTask = new musicPlayAsyncTask();
		mMusicPlayTask.execute();
	}
	
	/**
	 * Unlike stop, drops the player entirely; the next open builds a new MultiPlayer.
	 */
	public void releae() {
		if(mPlayer!=null)
		{
			mPlayer.release();
		}
		mPlayer = null;
		mIsSupposedToBePlaying = false;
	}
	
	/**
	 * Only records the URI; nothing is loaded until play or open runs.
	 */
	public void SetInfo(String aInfo) {
		mPlayUrlBuf = aInfo;
	}
	
	public void downLoadMusic(String url, String mMusicName) {
		// Without a network connection only a toast is shown.
		if (TuitaCommand.isNetAvaible(this)) {
			// An empty URL shows a toast and returns before any download task is added.
			if(!StringUtil.isEmpty(url)){
			}else {
				Prompt.toast(this, "下载地址获取失败");
				return;
			}
			// The name after the last '/' is read as singer_title.ext. For example, "x/A_B.mp3"
			// gives singer "A", title "B" and task name "A_B"; "x/A_B_C.mp3" gives title "B_C".
			// Without an underscore the singer stays empty, so the task name starts with "_".
			String mFileName = mMusicName.substring(mMusicName.lastIndexOf("/") + 1);
			String mSinger="";
			String[] info = mFileName.split("_", 2);
			if (info.length >= 2) {
				mFileName = info[1].substring(0,info[1].lastIndexOf("."));
				mSinger = info[0];
			}
			SystemNotifier.addMultiDownlaodTask(this,url, mSinger + "_"+ mFileName, 1, false);
	} else {
			Prompt.toast(this, "网络链接出错");
	}
	}
	
	
	
    /**
     * Each binder call forwards to the service; play goes through playMusic, so a remote play
     * request does not wait for prepare.
     */
    static class ServiceStub extends IMusicPlayService.Stub {
        WeakReference<MusicPlayService> mService;

        ServiceStub(MusicPlayService service) {
          mService = new WeakReference<MusicPlayService>(service);
        }

		@Override
		public void setSource(String aPath) throws RemoteException {
			// setSource calls open directly, so prepare runs on the binder thread handling the
			// call.
			mService.get().open(aPath);
		}
		
		@Override
		public boolean isPlaying() throws RemoteException {
			return mService.get().isPlaying();
		}

		@Override
		public void stop() throws RemoteException {
			mService.get().stop();
		}

		@Override
		public void pause() throws RemoteException {
			mService.get().pause();
		}

		@Override
		public void play() throws RemoteException {
			mService.get().playMusic();
		}

		@Override
		public void prepareExit() throws RemoteException {
			mService.get().prepareExit();
		}

		@Override
		public void releae() throws RemoteException {
			mService.get().releae();
		}

		@Override
		public int getPosition() throws RemoteException {
			return mService.get().getPosition();
		}
		
		@Override
		public int getDuration() throws RemoteException{
			return mService.get().getDuration();
		}

		@Override
		public int musicStatus() throws RemoteException {
			return mService.get().musicStatus();
		}

		@Override
		public void setSeek(int pos) throws RemoteException {
			mService.get().seek(pos);
	
		}

		@Override
		public void SetInfo(String aInfo) throws RemoteException {
			mService.get().SetInfo(aInfo);
		}

		@Override
		public void downLoadMusic(String url, String mMusicName) throws RemoteException {
			mService.get().downLoadMusic(url, mMusicName);
			
		}
    }
    /**
     * Stops the service only when nothing is playing, paused, bound or waiting to resume after a
     * call; onBind, onRebind and onStart remove pending messages.
     */
    private Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          if (isPlaying() || mServiceInUse || mPause || mResumeAfterCall) {
            // the service is still needed, so don't stop it now.
            return;
          }
          stopSelf(mServiceStartId);
        }
      };
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
        	if (state == TelephonyManager.CALL_STATE_RINGING) {
    			// A silent ringer leaves playback running.
    			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    			int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    			if (ringvolume > 0) {
    				// The OR keeps a flag set by an earlier state: while playing, RINGING sets it
    				// and pauses, OFFHOOK then finds nothing playing but keeps it, and IDLE
    				// resumes through playMusic.
    				mResumeAfterCall = (isPlaying() || mResumeAfterCall);
    				pause();
    			}
    		} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
    			mResumeAfterCall = (isPlaying() || mResumeAfterCall);
    			pause();
    		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
    			if (mResumeAfterCall) {
    				if(!isPlaying())
                    {
    					playMusic();
                    }
    				mResumeAfterCall=false;
    			}
    		}
        }
      };
      /**
       * Wraps one MediaPlayer; mIsInitialized becomes true only after setDataSource prepares a
       * source, and start, stop, seek, pause and getDuration do nothing to the player until then.
       * It also writes the service's mPause and mIsSupposedToBePlaying.
       */
      private class MultiPlayer {
    	    private MediaPlayer mMediaPlayer = new MediaPlayer();
    	    private boolean mIsInitialized = false;	
			 
			  MediaPlayer.OnCompletionListener listener=new MediaPlayer.OnCompletionListener() {
	  			  @Override
				  public void onCompletion(MediaPlayer mp) {
					  NotificationManager nm = (NotificationManager)
				  		getSystemService(Context.NOTIFICATION_SERVICE);
					  nm.cancel(MusicPlayService.PLAYBACKSERVICE_STATUS);
					  System.gc();
					  // When MusicActivity.nextMusic returns false, the player is marked unloaded
					  // and both flags are cleared.
					  if (!MusicActivity.nextMusic()) {
						mIsInitialized = false;
					 	 mIsSupposedToBePlaying = false;
					 	 mPause=false;
						}
				  }
			  };
			  
			  MediaPlayer.OnErrorListener errorListener=new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Only a dead media server is handled: the player is rebuilt with a partial
					// wake lock and left unloaded. Returning false for other errors lets
					// MediaPlayer call the completion listener.
					switch (what) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						mIsInitialized = false;
						mMediaPlayer.release();
						mMediaPlayer=new MediaPlayer();
						mMediaPlayer.setWakeMode(MusicPlayService.this, PowerManager.PARTIAL_WAKE_LOCK);
						return true;
					}
					return false;

				}
			};
	    	public MultiPlayer(){
	    		mMediaPlayer.setWakeMode(MusicPlayService.this, PowerManager.FULL_WAKE_LOCK);	
	    	} 
	    	 public void setDataSource(String uri)
	    	 { 
	    		 try 
	    		 { 
	    			 // reset returns the player to its idle state so a new source can be set;
	    			 // prepare then blocks until the source is ready.
	    			 mMediaPlayer.reset(); 
	    			 mMediaPlayer.setOnPreparedListener(null); 
	    			 mMediaPlayer.setDataSource(MusicPlayService.this, Uri.parse(uri)); 
	    			 mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    			 mMediaPlayer.prepare(); 
	    		} 
	    	    catch (IOException ex) 
	    		{
	    	    	// On failure mIsInitialized stays false, so start does nothing and the
	    	    	// listeners below are not set.
	    	    	mIsInitialized = false; 
	    	    	return; 
	    	    } 
	    	    catch (IllegalArgumentException ex) 
	    	    { 
	    	    	mIsInitialized = false; 
	    	    	return; 
	    	    } 
	    	    
	    	    mMediaPlayer.setOnCompletionListener(listener);
	    	    mMediaPlayer.setOnErrorListener(errorListener);
	    	    mIsInitialized = true; 
	    	  }
	    	 public boolean isInitialized() 
	    	 {
	    		 return mIsInitialized; 
	    	 }
	    	   public void start() 
	    	   { 
	    		   if (mIsInitialized)
	    		   {
	    			   mMediaPlayer.start(); 
	    			   mPause=false;
	    		   }
	    	    }

	    	    public void release() 
	    	    { 
	    	    	// After release mMediaPlayer is null; getDuration and getPosition check for
	    	    	// that.
	    	    	if (mIsInitialized) 
	    	    		stop();
	    	    	mMediaPlayer.release();
	    	    	mIsSupposedToBePlaying = false;
	    	    	mMediaPlayer = null; 
	    	    }

	    	    public int getDuration() 
	    	    {
	    	    	if (mIsInitialized && mMediaPlayer != null) 
	    	    		return mMediaPlayer.getDuration(); 
	    	    	else 
	    	    		return 0; 
	    	    }

	    	    public int getPosition() 
	    	    {
	    	    	if (mMediaPlayer != null) 
	    	    		return mMediaPlayer.getCurrentPosition(); 
	    	    	else 
	    	    		return 0; 
	    	    }

	    	    public void stop() 
	    	    { 
	    	    	if (mIsInitialized)
	    	    	{
	    	    		mMediaPlayer.stop(); 
	    	    		
	    	    	}
	    	    	mIsInitialized = false; 
	    	    	mIsSupposedToBePlaying = false;
	    	    	mPause=false;
	    	    }

	    	    public void seek(int whereto)
	    	    {
	    	    	if(mIsInitialized)
	    	    		mMediaPlayer.seekTo(whereto);
	    	    	// Clears mPause even when no source is loaded.
	    	    	mPause=false;
	    	    }

	    	    public void pause() 
	    	    { 
	    	    	if (mIsInitialized)
	    	    	{
	    	    		mPause=true;
	    	    		 mMediaPlayer.pause();
	    	    	}
	    	    	mIsSupposedToBePlaying = false;
	    	    }
	   }
	    
	    
    Intent notificationIntent = null;
    
    class musicPlayAsyncTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
				MusicPlayService.this.play();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// When a task finishes the field is cleared, so the next playMusic has nothing to
			// cancel.
			if(mMusicPlayTask!=null&&mMusicPlayTask.isCancelled())
			{
				mMusicPlayTask.cancel(true);
			}
			mMusicPlayTask=null;
		}
    }
    
    /**
     * Returns 0 with no requested URI, 1 when the requested URI is the opened one and playing, 2
     * when it is opened but not playing, and 3 when SetInfo named a URI other than the one last
     * opened. Example: after open("a") then SetInfo("b") the result is 3.
     */
    public int musicStatus()
    {
    	synchronized (this) {
    		int i=0;
    		if(!StringUtil.isEmpty(mPlayUrlBuf))
    		{
    			if(mPlayUrl.equals(mPlayUrlBuf))
    			{
    				if(isPlaying())
    				{
    					i=1;//播放
    				}else{
    					i=2;//暂停
    				}
    			}else{
    				i=3;//切换MP3URL
    			}
    			
    		}else{
    			i=0;//没有播放地址
    		}
    		return i;
		}
    }
	
}
