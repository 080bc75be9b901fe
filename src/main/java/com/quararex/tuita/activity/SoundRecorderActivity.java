/*
 * Records microphone audio into a raw PCM file, lets the user play it back, and converts it to MP3
 * before handing it to an editing screen. start() opens a new file pair and an AudioRecord, and
 * RecordThread copies microphone bytes into the file until stop() stops the recorder. startPlay()
 * streams that file through an AudioTrack on TrackThread. Periodic position callbacks on the UI
 * thread drive the timer, the progress bar and the automatic stop. Recording and playback exclude
 * each other: each start checks the other's state. mStartTime, mCurrTime and mTotalTime are shared
 * between both modes.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.media.MediaRecorder.AudioSource;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.audio.Mp3Encoder;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.Mp3Converter;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class SoundRecorderActivity extends ActivityBase implements OnRecordPositionUpdateListener, OnPlaybackPositionUpdateListener {
	static final String LOG_TAG = "SoundRecorder";

	RecordThread mRecordThread;
	TrackThread mTrackThread;
	int mSampleHz = 8000;
	int mSampleConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int mSampleFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Eight times the platform minimum for 8 kHz mono 16-bit input. Both threads allocate twice
	 * this per read, so a 640-byte minimum gives 5120 here and 10240-byte chunks.
	 */
	int mSampleBufSize = AudioRecord.getMinBufferSize(this.mSampleHz, this.mSampleConfig, this.mSampleFormat) * 8;
	AudioRecord mAudioRecorder;
	AudioTrack mAudioTracker;
	FileOutputStream mAudioStream;
	ImageView mBtnRecord;
	TextView mTextTime;
	ProgressBar mProgressTime;
	Handler mHandler = new Handler();
	String mAudioMp3File;
	String mAudioPcmFile;
	View layout_btn_bar = null;
	private ImageView mPlayBtn = null;

	/**
	 * The three times are wall-clock milliseconds. mStartTime marks the start of the current
	 * recording or playback. mCurrTime is only refreshed by the timer callbacks. mTotalTime is the
	 * recorded length that playback progress is measured against.
	 */
	long mCurrTime;
	long mTotalTime;
	long mStartTime;

	/**
	 * Recording limit in seconds. The timer counts down from it, and onPeriodicNotification stops
	 * the recorder when it runs out.
	 */
	public static final int MAX_TIME = 299;
	ImageView makevalue = null;
	ImageView makevalue2 = null;

	private Button cancel;
	private Button Post;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_sound_recorder, "\u63a8\u4ed6--\u5f55\u97f3");
		findViews();

		this.mProgressTime.setMax(100);

		this.mTextTime.setText("\u70b9\u51fb\u5f00\u59cb\u5f55\u97f3");
		this.mTextTime.setTextSize(24);

		this.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRecordCancel();
			}
		});

		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onRecordStart();
			}
		});

		this.Post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRecordOk();
			}
		});
		// The post button stays hidden until stop() has produced a finished recording.
		this.Post.setVisibility(View.INVISIBLE);

		int type = UserSettingManager.getTheme();
		setThemeBg(type);

	}

	void findViews() {

		this.makevalue = (ImageView) findViewById(R.id.maike_value);
		this.makevalue2 = (ImageView) findViewById(R.id.maike_value2);
		this.mTextTime = (TextView) findViewById(R.id.text_time);
		this.mProgressTime = (ProgressBar) findViewById(R.id.progress_time);
		this.mBtnRecord = (ImageView) findViewById(R.id.btn_start);
		this.mPlayBtn = (ImageView) findViewById(R.id.cover);
		this.layout_btn_bar = findViewById(R.id.layout_btn_bar);

		this.cancel = (Button) findViewById(R.id.cancel);
		this.Post = (Button) findViewById(R.id.Post);

	}

	@Override
	public void setThemeBg(int type) {
		if (type == 0) {
			if (!recording()) {
				this.mBtnRecord.setBackgroundResource(R.drawable.audio_recoder);
			}
			this.layout_btn_bar.setBackgroundResource(R.drawable.move_bar);
			this.cancel.setBackgroundResource(R.xml.move_btn);
			this.Post.setBackgroundResource(R.xml.move_btn);
		} else if (type == 1) {
			if (!recording()) {
				this.mBtnRecord
						.setBackgroundResource(R.drawable.audio_recoder_1);
			}
			this.layout_btn_bar.setBackgroundResource(R.drawable.move_bar_1);
			this.cancel.setBackgroundResource(R.xml.move_btn_1);
			this.Post.setBackgroundResource(R.xml.move_btn_1);
		} else {
			if (!recording()) {
				this.mBtnRecord
						.setBackgroundResource(R.drawable.audio_recoder_2);
			}
			this.layout_btn_bar.setBackgroundResource(R.drawable.move_bar_2);
			this.cancel.setBackgroundResource(R.xml.move_btn_2);
			this.Post.setBackgroundResource(R.xml.move_btn_2);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		stop();
		stopPlay();
	}

	// AudioRecord Listener //
	@Override
	public void onMarkerReached(AudioRecord recorder) {

	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		if (recording()) {
			updateTime();
		}
		long current = System.currentTimeMillis();
		long ltime = MAX_TIME - (current - mStartTime) / 1000;
		if (ltime <= 0) {
			stop();
		}

	}

	// AudioTrack Listener //
	@Override
	public void onMarkerReached(AudioTrack recorder) {

	}

	@Override
	public void onPeriodicNotification(AudioTrack recorder) {

		mCurrTime = System.currentTimeMillis();
		long playtime = mCurrTime - mStartTime;
		if (playtime >= mTotalTime) {
			stopPlay();
		}

		if (playing()) {
			int progress = (int) (100 * playtime / mTotalTime);
			this.mProgressTime.setProgress(progress);
			setTime(playtime / 1000);
		}

	}

	// UI Handlers //
	protected void onRecordCancel() {
		stop();
		finish();
	}

	protected void onRecordStart() {
		// The same button starts and stops recording. A stop is refused until mCurrTime, as last
		// refreshed by updateTime, is at least 10000 ms past the start; until then recording
		// simply continues.
		if (!recording()) {
			start();
		} else {
			if (mCurrTime - mStartTime < 10000) {
				Prompt.toast(this, "\u5f55\u97f3\u65f6\u95f4\u4e0d\u80fd\u5c0f\u4e8e10\u79d2");
			} else {
				stop();
			}
		}

	}

	/**
	 * Sending is refused while recording or playing, or if no PCM file exists. Otherwise
	 * Mp3Converter encodes the PCM file into the matching .mp3 path, using the same sample rate
	 * and buffer size.
	 */
	protected void onRecordOk() {
		if (recording()) {
			Prompt.toast(this, "\u6b63\u5728\u5f55\u97f3\u4e2d\uff0c\u65e0\u6cd5\u53d1\u9001");
		} else if (playing()) {
			Prompt.toast(this, "\u6b63\u5728\u64ad\u653e\u4e2d\uff0c\u65e0\u6cd5\u53d1\u9001");
		} else if (this.mAudioPcmFile == null || !FileUtil.isFileExist(this.mAudioPcmFile)) {
			Prompt.toast(this, "\u8bf7\u5148\u5f55\u97f3");
		} else {
			final ProgressDialog pg = new ProgressDialog(this);
			pg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pg.setTitle("\u8f6c\u6362\u97f3\u9891\u4e3amp3");
			pg.setMessage("\u8f6c\u6362\u4e2d...");
			pg.setMax(100);

			Mp3Encoder.TagInfo tagInfo = new Mp3Encoder.TagInfo();
			tagInfo.title = "\u63a8\u4ed6-\u5f55\u97f3";
			tagInfo.artist = LoginController.getUserInfo().getBlogTitle();
			tagInfo.year = new Date().toLocaleString();

			// The returned task is kept so that cancelling the dialog can cancel the conversion.
			final AsyncTask convertTask = Mp3Converter.convert(mAudioPcmFile, mAudioMp3File, mSampleHz, mSampleBufSize, tagInfo,
					new Mp3Converter.Callback() {
						@Override
						public void onCancelled() {
							super.onCancelled();
							pg.dismiss();
						}

						@Override
						public void onFailure(String msg) {
							super.onFailure(msg);
							pg.dismiss();
							Prompt.toast(SoundRecorderActivity.this, "\u8f6c\u6362\u5931\u8d25");
						}

						@Override
						public void onProgress(long curr, long total) {
							super.onProgress(curr, total);
							// Integer percentage. For example, curr 2500 of total 10000 sets the
							// bar to 25.
							pg.setProgress((int) (100 * curr / total));
						}

						@Override
						public void onSuccess(String file) {
							super.onSuccess(file);
							pg.dismiss();
							Intent i = new Intent(SoundRecorderActivity.this, SoundEditActivity.class);
							i.putExtra("file", file);
							SoundRecorderActivity.this.startActivity(i);
							SoundRecorderActivity.this.finish();
						}
					});

			pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					convertTask.cancel(true);
				}
			});

			pg.show();
		}
	}

	/**
	 * Formats whole seconds as minutes and zero-padded seconds, so 75 becomes "1:15". While
	 * recording or playing, the second indicator is shown on odd seconds and hidden on even ones,
	 * which makes it blink once a second.
	 */
	protected void setTime(long seconds) {
		String strTime;
		long minutes;
		long seconds_s;

		minutes = seconds / 60;
		seconds_s = seconds % 60;

		strTime = String.format("%d:%02d", minutes, seconds_s);

		boolean isplay = playing();
		boolean isrecording = recording();

		if (!isplay && !isrecording) {
			this.mTextTime.setTextSize(45);
			this.makevalue.setVisibility(View.INVISIBLE);
			this.makevalue2.setVisibility(View.INVISIBLE);
		} else {
			this.makevalue2.setVisibility(View.VISIBLE);
			// blink the level indicator every other second
			if (seconds_s % 2 != 0) {
				this.makevalue.setVisibility(View.VISIBLE);
			} else {
				this.makevalue.setVisibility(View.INVISIBLE);
			}
			this.mTextTime.setTextSize(80);
		}

		this.mTextTime.setText(strTime);
	}

	/**
	 * Shows remaining time, not elapsed time. After 60 s, progress is 100*60/299 = 20 and the
	 * label counts down 239 s, which is "3:59".
	 */
	protected void updateTime() {
		mCurrTime = System.currentTimeMillis();
		long record = (mCurrTime - mStartTime) / 1000;
		long seconds = MAX_TIME - record;
		this.mProgressTime.setProgress((int) (100 * record / MAX_TIME));
		setTime(seconds);
	}

	// Audio Records //
	boolean createFileOutputStream() {

		if (mAudioStream != null) {
			try {
				mAudioStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			FileUtil.delete(mAudioPcmFile);

		}

		mAudioPcmFile = null;
		mAudioStream = null;
		try {
			String path = TuitaApplication.makeAudioFilePath();
			String pcmPath = path + ".wav";

			File pcmFile = new File(pcmPath);
			if (!pcmFile.exists()) {
				pcmFile.createNewFile();
			}

			FileOutputStream pcmStream = new FileOutputStream(pcmFile);

			mAudioPcmFile = pcmPath;
			mAudioMp3File = path + ".mp3";
			mAudioStream = pcmStream;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (SecurityException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns false without side effects if already recording. If playing, or if the file cannot
	 * be made, it shows a toast first.
	 */
	boolean start() {
		Log.d(LOG_TAG, "try start");
		boolean isrecord = recording();
		if (isrecord) {
			return false;
		}

		if (playing()) {
			Prompt.toast(this, "\u6b63\u5728\u64ad\u653e\u4e2d\uff0c\u65e0\u6cd5\u5f55\u97f3");
			return false;
		}

		if (!createFileOutputStream()) {
			Prompt.toast(this, "\u65e0\u6cd5\u521b\u5efa\u97f3\u9891\u6587\u4ef6\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684sdcard");
			return false;
		}
		findViewById(R.id.Post).setVisibility(View.INVISIBLE);
		mAudioRecorder = new AudioRecord(AudioSource.MIC, mSampleHz, mSampleConfig, mSampleFormat, mSampleBufSize);
		mAudioRecorder.setRecordPositionUpdateListener(this);
		mAudioRecorder.setPositionNotificationPeriod(200);

		// startRecording can leave the recorder in a non-recording state, for example when the
		// microphone is in use. The state is checked right after, and on failure the recorder is
		// released and the stream closed.
		mAudioRecorder.startRecording();

		if (mAudioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			Prompt.toast(this, "\u542f\u52a8\u5f55\u97f3\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u6709\u5176\u5b83\u7a0b\u5e8f\u4f7f\u7528\u5f55\u97f3", Toast.LENGTH_SHORT, Gravity.CENTER);
			mAudioRecorder.release();
			mAudioRecorder = null;
			try {
				mAudioStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		this.mProgressTime.setVisibility(View.VISIBLE);

		this.mPlayBtn.setVisibility(View.INVISIBLE);
		this.mBtnRecord.setBackgroundResource(R.drawable.audio_recoder_stop);

		mRecordThread = new RecordThread();
		mRecordThread.setPriority(Thread.MIN_PRIORITY);
		mRecordThread.start();

		// The clock starts after the thread is launched. setTime(MAX_TIME) shows the full
		// countdown at once, before the first callback.
		mStartTime = System.currentTimeMillis();
		mCurrTime = mStartTime;

		setTime(MAX_TIME);
		return true;
	}

	boolean recording() {
		// Recording state comes only from the recorder object: null or not recording both count as
		// idle, so there is no separate flag to keep in sync.
		return null == mAudioRecorder ? false : mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	/**
	 * The order matters. Stopping the recorder makes recording() false, which ends RecordThread's
	 * loop. Joining the thread ensures no write follows. Only then are the recorder released and
	 * the stream closed. mTotalTime uses the last callback time, so it can trail the real length
	 * by one notification period.
	 */
	boolean stop() {
		if (!recording()) {
			return false;
		}

		mAudioRecorder.stop();
		try {
			mRecordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mRecordThread = null;
		mAudioRecorder.release();
		mAudioRecorder = null;

		try {
			mAudioStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.Post).setVisibility(View.VISIBLE);

		mTotalTime = mCurrTime - mStartTime;
		setTime(mTotalTime / 1000);
		onRecordStop();
		return true;
	}

	/**
	 * Only theme values 0 to 2 reset the record button; other values leave the stop icon. The play
	 * listener is installed here, so playback is only reachable after a first recording.
	 */
	void onRecordStop() {
		this.mPlayBtn.setVisibility(View.VISIBLE);
		int type = UserSettingManager.getTheme();
		switch (type) {
		case 0:
			this.mBtnRecord.setBackgroundResource(R.drawable.audio_recoder);
			break;
		case 1:
			this.mBtnRecord.setBackgroundResource(R.drawable.audio_recoder_1);
			break;
		case 2:
			this.mBtnRecord.setBackgroundResource(R.drawable.audio_recoder_2);
			break;
		}
		
		this.mPlayBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!playing()) {
					mPlayBtn.setImageResource(R.drawable.pause);
					startPlay();
				} else {
					mPlayBtn.setImageResource(R.drawable.recoder_cover);
					stopPlay();
				}
			}
		});
	}

	/**
	 * Called from RecordThread, so the dialog and stop() are posted to the UI thread. The thread
	 * breaks out of its loop right after calling this, so the join inside stop() can return.
	 */
	void onRecordError(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(SoundRecorderActivity.this).setTitle("\u5f55\u97f3\u5931\u8d25").setMessage(msg).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				SoundRecorderActivity.this.stop();
			}
		});
	}

	boolean startPlay() {
		Log.d(LOG_TAG, "try play");
		if (playing()) {
			return false;
		}

		if (recording()) {
			Prompt.toast(this, "\u6b63\u5728\u5f55\u97f3\u4e2d\uff0c\u65e0\u6cd5\u64ad\u653e");
			return false;
		}

		// Playback uses the same format as recording, so the raw bytes are interpreted as 8 kHz
		// mono 16-bit samples.
		int bufSize = AudioTrack.getMinBufferSize(mSampleHz, mSampleConfig, mSampleFormat) * 8;
		mAudioTracker = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleHz, mSampleConfig, mSampleFormat, bufSize, AudioTrack.MODE_STREAM);

		mAudioTracker.setPlaybackPositionUpdateListener(this);
		// 100 frames at 8000 Hz, so progress updates about every 12.5 ms.
		mAudioTracker.setPositionNotificationPeriod(100);

		mAudioTracker.play();

		if (mAudioTracker.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			Prompt.toast(this, "\u542f\u52a8\u64ad\u653e\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u662f\u5426\u6709\u5176\u5b83\u7a0b\u5e8f\u4f7f\u7528\u64ad\u653e", Toast.LENGTH_SHORT, Gravity.CENTER);
			mAudioTracker.release();
			mAudioTracker = null;
			return false;
		}

		mTrackThread = new TrackThread();
		mTrackThread.setPriority(Thread.MIN_PRIORITY);
		mTrackThread.start();

		// mStartTime is reused as the playback start, and mCurrTime is overwritten by the playback
		// callbacks. That is why playback cannot run during recording.
		mStartTime = System.currentTimeMillis();

		return true;
	}

	boolean playing() {
		return null == mAudioTracker ? false : mAudioTracker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
	}

	/**
	 * Mirrors stop(): stopping the track ends TrackThread's loop through playing(), and the join
	 * comes before release so the thread never writes to a released track.
	 */
	boolean stopPlay() {
		Log.d(LOG_TAG, "try stop");
		if (!playing()) {
			return false;
		}

		mAudioTracker.stop();
		try {
			mTrackThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mTrackThread = null;
		mAudioTracker.release();
		mAudioTracker = null;
		onTrackStop();
		return true;
	}

	void onTrackStop() {
		mPlayBtn.setImageResource(R.drawable.recoder_cover);
		setTime(mTotalTime / 1000);
		this.mProgressTime.setProgress(0);
	}

	/**
	 * Posted to the UI thread for the same reason as onRecordError. The thread returns or leaves
	 * its loop after calling it.
	 */
	void onTrackError(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(SoundRecorderActivity.this).setTitle("\u64ad\u653e\u5931\u8d25").setMessage(msg).setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
				stopPlay();
			}
		});

	}

	/**
	 * Runs from TrackThread's finally block on every exit path. The posted stopPlay() returns
	 * false if playback was already stopped.
	 */
	void onTrackEnd() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				stopPlay();
			}
		});
	}

	// Player and Recorder threads //
	class RecordThread extends Thread {
		/**
		 * Each pass reads up to one buffer from the recorder and appends exactly the bytes
		 * returned, then sleeps 200 ms. A negative read count is reported as an error and ends the
		 * loop.
		 */
		@Override
		public void run() {
			byte[] pcmBuf;
			try {
				pcmBuf = new byte[mSampleBufSize * 2];
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				onRecordError("\u5185\u5b58\u4e0d\u8db3");
				return;
			}

			while (recording()) {
				int len = mAudioRecorder.read(pcmBuf, 0, pcmBuf.length);
				Log.d(LOG_TAG, "read audio len: " + len);
				if (len < 0) {
					onRecordError("\u5f55\u97f3\u5f02\u5e38");
					break;
				}

				try {
					mAudioStream.write(pcmBuf, 0, len);
					Thread.sleep(200);
				} catch (IOException e) {
					e.printStackTrace();
					onRecordError("\u5f55\u97f3\u5199\u6587\u4ef6\u5f02\u5e38");
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
					onRecordError("\u5f55\u97f3\u4e2d\u65ad");
					break;
				}
			}
		}
	}

	class TrackThread extends Thread {
		@Override
		public void run() {
			byte[] pcmBuf;
			FileInputStream in;
			int len;
			try {
				pcmBuf = new byte[mSampleBufSize * 2];
				in = new FileInputStream(new File(mAudioPcmFile));
				len = 0;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				onTrackError("\u5185\u5b58\u4e0d\u8db3");
				return;
			} catch (IOException e) {
				e.printStackTrace();
				onTrackError("\u6587\u4ef6\u9519\u8bef");
				return;
			}
			try {
				while (playing() && len >= 0) {
					len = in.read(pcmBuf);
					if (len < 0) {
						break;
					}

					mAudioTracker.write(pcmBuf, 0, len);
					Thread.sleep(200);
				}
			} catch (IOException e) {
				e.printStackTrace();
				onTrackError("\u6587\u4ef6\u8bfb\u53d6\u9519\u8bef");
			} catch (InterruptedException e) {
				e.printStackTrace();
				onTrackError("\u7ebf\u7a0b\u9519\u8bef");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				onTrackEnd();
			}
		}
	}
}
