package com.quararex.tuita.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.quararex.tuita.R;
import com.quararex.tuita.activity.WebPageActivity;
import com.quararex.tuita.controller.SystemNotifier;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.FileUtil;
import com.quararex.util.StringUtil;
import com.quararex.util.URLUtil;

import java.lang.ref.WeakReference;

/**
 * 网页音乐播放服务
 * 
 * Plays the song a web page hands over through jsUse (JSInterface). While a song plays, an
 * ongoing notification leads back to the page: it opens WebPageActivity with the sentinel URL
 * mServiceStarted, which that screen swaps for mWebUrl.
 */
public class TuitaPlayerService extends Service {
	public static final int PLAYERSERVICE_STATUS = 3;

	/**
	 * Not a real address; WebPageActivity replaces it with mWebUrl.
	 */
	public static String mServiceStarted = "tuita://player/playing";
	/**
	 * The page that set the current song.
	 */
	public static String mWebUrl = "";

	private MediaPlayer mPlayer;
	private String mPath = "";
	private String mSinger = "";
	private String mName = "";
	/**
	 * The source the player holds; null when it holds none.
	 */
	private String mPlayerPath = null;
	private boolean mPrepared = false;
	private boolean mPlaying = false;
	private boolean mPaused = false;
	private boolean mServiceInUse = false;
	private Handler mHandler = new Handler();
	private final IBinder mBinder = new ServiceStub(this);

	@Override
	public IBinder onBind(Intent intent) {
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mServiceInUse = true;
	}

	/**
	 * Returning true gets onRebind for the next bind. A song that plays or is paused keeps the
	 * service alive.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mServiceInUse = false;
		if (!isPlaying() && !mPaused) {
			stopSelf();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		releae();
		super.onDestroy();
	}

	public synchronized boolean isPlaying() {
		return mPlaying;
	}

	/**
	 * 1 while playing (or preparing to play), 0 otherwise.
	 */
	public synchronized int musicStatus() {
		return mPlaying ? 1 : 0;
	}

	/**
	 * path is the song, url the page it comes from. A new song starts with the next play().
	 */
	public synchronized void SetInfo(String path, String singer, String name, String url) {
		mPath = path == null ? "" : path;
		mSinger = singer == null ? "" : singer;
		mName = name == null ? "" : name;
		mWebUrl = url == null ? "" : url;
	}

	/**
	 * A paused song of the same source resumes; anything else is prepared from the start and
	 * begins once ready.
	 */
	public synchronized void play() {
		if (StringUtil.isEmpty(mPath)) {
			return;
		}
		if (mPlayer != null && mPrepared && mPaused && mPath.equals(mPlayerPath)) {
			mPlayer.start();
			mPaused = false;
			mPlaying = true;
			showNotification();
			return;
		}
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setOnPreparedListener(mPreparedListener);
			mPlayer.setOnCompletionListener(mCompletionListener);
			mPlayer.setOnErrorListener(mErrorListener);
		}
		try {
			mPlayer.reset();
			mPrepared = false;
			mPaused = false;
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setDataSource(mPath);
			mPlayerPath = mPath;
			mPlaying = true;
			mPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			mPlayer.reset();
			mPlayerPath = null;
			mPlaying = false;
		}
	}

	public synchronized void pause() {
		if (mPlayer != null && mPrepared && mPlaying) {
			mPlayer.pause();
			mPaused = true;
		}
		mPlaying = false;
	}

	public synchronized void stop() {
		if (mPlayer != null) {
			mPlayer.reset();
		}
		mPlayerPath = null;
		mPrepared = false;
		mPlaying = false;
		mPaused = false;
		cancelNotification();
	}

	/**
	 * Frees the player; the next play() makes a new one.
	 */
	public synchronized void releae() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPlayerPath = null;
		mPrepared = false;
		mPlaying = false;
		mPaused = false;
		cancelNotification();
	}

	/**
	 * Hands the current song to the multi-thread downloader, saved as singer_name like the pages'
	 * own downloads. A missing name falls back to the file name of the song's URL.
	 */
	public void download() {
		final String url;
		String name;
		String singer;
		synchronized (this) {
			url = mPath;
			name = mName;
			singer = mSinger;
		}
		if (StringUtil.isEmpty(url)) {
			mHandler.post(new Runnable() {
				public void run() {
					Prompt.toast(TuitaPlayerService.this, "下载地址获取失败");
				}
			});
			return;
		}
		if (StringUtil.isEmpty(name)) {
			String trimmed = URLUtil.trimParams(url);
			name = FileUtil.getFileName(trimmed == null ? url : trimmed);
			int dot = name.lastIndexOf('.');
			if (dot > 0) {
				name = name.substring(0, dot);
			}
		}
		if (StringUtil.isEmpty(singer)) {
			singer = "未知歌手";
		}
		final String taskName = singer + "_" + name;
		// The downloader shows notifications and toasts, so it is started on the main thread.
		mHandler.post(new Runnable() {
			public void run() {
				SystemNotifier.addMultiDownlaodTask(TuitaPlayerService.this, url, taskName, 1, false);
			}
		});
	}

	private void showNotification() {
		String title = StringUtil.isEmpty(mName) ? FileUtil.getFileName(URLUtil.trimParams(mPlayerPath)) : mName;
		if (StringUtil.isEmpty(title)) {
			title = "音乐";
		}
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.statusbar);
		views.setImageViewResource(R.id.icon, R.drawable.logo);
		views.setTextViewText(R.id.trackname, title);
		views.setTextViewText(R.id.artistalbum, mSinger);

		Notification status = new Notification();
		status.contentView = views;
		status.flags |= Notification.FLAG_ONGOING_EVENT;
		status.icon = R.drawable.logo;
		status.tickerText = title;
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.putExtra(WebPageActivity.Param.URL, mServiceStarted);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		status.contentIntent = PendingIntent.getActivity(this, PLAYERSERVICE_STATUS, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(PLAYERSERVICE_STATUS, status);
	}

	private void cancelNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(PLAYERSERVICE_STATUS);
	}

	/**
	 * Starts the song once ready, unless it was paused or stopped while preparing.
	 */
	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			synchronized (TuitaPlayerService.this) {
				mPrepared = true;
				if (mPlaying) {
					mp.start();
					showNotification();
				}
			}
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			synchronized (TuitaPlayerService.this) {
				mPlaying = false;
				mPaused = false;
				cancelNotification();
				if (!mServiceInUse) {
					stopSelf();
				}
			}
		}
	};

	/**
	 * An error leaves the player reset; returning true keeps onCompletion from also running.
	 */
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			synchronized (TuitaPlayerService.this) {
				mp.reset();
				mPlayerPath = null;
				mPrepared = false;
				mPlaying = false;
				mPaused = false;
				cancelNotification();
			}
			return true;
		}
	};

	static class ServiceStub extends ITuitaPlayerService.Stub {
		/**
		 * Held weakly so the binder does not keep the service instance alive.
		 */
		WeakReference<TuitaPlayerService> mService;

		ServiceStub(TuitaPlayerService service) {
			mService = new WeakReference<TuitaPlayerService>(service);
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			return mService.get().isPlaying();
		}

		@Override
		public void releae() throws RemoteException {
			mService.get().releae();
		}

		@Override
		public void SetInfo(String path, String singer, String name, String url) throws RemoteException {
			mService.get().SetInfo(path, singer, name, url);
		}

		@Override
		public void download() throws RemoteException {
			mService.get().download();
		}

		@Override
		public int musicStatus() throws RemoteException {
			return mService.get().musicStatus();
		}

		@Override
		public void play() throws RemoteException {
			mService.get().play();
		}

		@Override
		public void stop() throws RemoteException {
			mService.get().stop();
		}

		@Override
		public void pause() throws RemoteException {
			mService.get().pause();
		}
	}
}
