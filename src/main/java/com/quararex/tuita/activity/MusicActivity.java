/*
 * Plays audio files found on external storage through a bound IMusicPlayService. onCreate gathers
 * the songs into the static mAllMusicList and builds one row per song. A row tap, the play button,
 * nextMusic or lastMusic sets mPath and reaches intentPlay, which may ask the service to download
 * before play() starts it. Most state is static (service, list, current index, views, seek bar),
 * so static callers act on whatever the last created instance bound. While a song plays, a
 * DelayThread ticks once a second, and on each tick mHandle moves the seek bar to the service
 * position.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.misc.ThemeAble;
import com.quararex.tuita.model.Song;
import com.quararex.tuita.service.FileService;
import com.quararex.tuita.service.IMusicPlayService;
import com.quararex.tuita.service.MusicUtil;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.util.SongInfoUtils;
import com.quararex.util.FileUtil;
import com.quararex.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicActivity extends ActivityBase implements ThemeAble {
	/**
	 * Index into mAllMusicList of the current song. nextMusic and lastMusic wrap it, and play()
	 * sets it when mPath is found in the list.
	 */
	private static int currentListItem = 0;
	static View play;
	private static SeekBar sBar;
	private static FileService mFileService;
	/**
	 * Path of the song to play. play() restarts the service only when it differs from mOldPath, so
	 * setting mOldPath to "" forces a restart.
	 */
	static String mPath = "";
	static String mOldPath = "";
	/**
	 * Row last highlighted by play(), or -1 before any; its background is restored when another
	 * row is highlighted.
	 */
	static int oldPos = -1;
	View nextMusic = null;
	View maike = null;
	/**
	 * Songs from getSdSongs(""); reloaded only when null or empty.
	 */
	public List<Map<String, Object>> mAllMusic = new ArrayList<Map<String, Object>>();
	public List<Map<String, Object>> mLocalMusic = new ArrayList<Map<String, Object>>();
	/**
	 * Shared combined list whose order matches the order of rows in listView; play() relies on
	 * this to map a song to its child view.
	 */
	public static List<Map<String, Object>> mAllMusicList;
	static LinearLayout listView;
	public static MusicUtil.ServiceToken mToken;
	public static IMusicPlayService mService; // 服务
	static TextView title;
	static TextView singer;
	static DelayThread dThread;
	/**
	 * Set by deleteItem when the current file is removed. The next connect or list rebuild steps
	 * the index back one so that nextMusic plays the song now at the same index.
	 */
	boolean isNextMusic = false;

	/**
	 * Each message sets the bar to position × max ÷ duration, e.g. 30000 of 120000 ms with max 100
	 * gives 25. A duration of 0 is skipped so nothing is divided by zero.
	 */
	public static Handler mHandle = new Handler() { // 进度调控

		@Override
		public void handleMessage(Message msg) {
			try {
				if (mService != null) {
					int mMax = mService.getDuration();
					if (mMax != 0) {
						int position = mService.getPosition();
						int sMax = sBar.getMax();
						sBar.setProgress(position * sMax / mMax);
					}
				}
			} catch (RemoteException ex) {
			}
		}
	};
	/**
	 * On connect, keeps an already set mService, attaches listeners, then plays either the next
	 * song or mPath.
	 */
	private ServiceConnection osc = new ServiceConnection() {
		public void onServiceConnected(ComponentName classname, IBinder obj) {
			if (mService == null) {
				mService = IMusicPlayService.Stub.asInterface(obj);
			}
			setListeners();
			if (isNextMusic) {
				// Minus one, then nextMusic's plus one, lands on the same index, e.g. 3 → 2 → 3.
				currentListItem = currentListItem - 1;
				nextMusic();
			} else {
				intentPlay();
			}
			isNextMusic = false;
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};
	Handler mHandler = new Handler();

	public static class Param {
		/**
		 * Intent extra key for the path to play; read in onCreate and onNewIntent.
		 */
		public static String MUSICPSTH = "musicPlaypath";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musicplay);
		Intent intent = getIntent();
		String path = intent.getStringExtra(Param.MUSICPSTH);
		// An empty extra keeps the static mPath left by an earlier instance.
		if (!TextUtils.isEmpty(path)) {
			mPath = path;
		}
		findViews();
		initMusicList();
		// Max 100 matches the scaling in mHandle and onStopTrackingTouch; the bar stays hidden
		// until play() shows it.
		sBar.setMax(100);
		sBar.setVisibility(View.GONE);
		sBar.setProgress(0);
	}

	/**
	 * Appends each non-null map of list2 that list1 lacks (map equality compares keys and values)
	 * to list1 itself and returns it, so list1 is changed. If list1 is null or empty, list2 is
	 * returned as is, possibly null.
	 */
	List<Map<String, Object>> combilist(List<Map<String, Object>> list1,
			List<Map<String, Object>> list2) {
		List<Map<String, Object>> list = null;
		if (list1 != null && list1.size() > 0) {
			list = list1;
			if (list2 != null && list2.size() > 0) {
				for (Map<String, Object> obj : list2) {
					if (obj != null && !list1.contains(obj)) {
						list.add(obj);
					}
				}
			}
		} else {
			list = list2;
		}
		return list;
	}

	public void initMusicList() {
		if (mAllMusic == null || mAllMusic.size() <= 0)
			mAllMusic = getSdSongs("");
		mLocalMusic = getSdSongs(TuitaApplication.getMusicDownloadPath());
		List<Map<String, Object>> allmusic = combilist(mAllMusic, mLocalMusic);
		// The shared list is refilled only when its size differs from the combined list.
		if (mAllMusicList == null || mAllMusicList.size() != allmusic.size()) {
			if (mAllMusicList == null) {
				mAllMusicList = new ArrayList<Map<String, Object>>();
			}
			mAllMusicList.clear();
			mAllMusicList.addAll(allmusic);
		}
		if (mAllMusicList.size() > 0) {
			listView.removeAllViews();
			// Rows are built and the service is bound in a runnable posted to mHandler, so this
			// happens after onCreate returns.
			mHandler.post(new Runnable() {
				public void run() {
					for (Map<String, Object> song : mAllMusicList) {
						ViewHolder holder = null;
						holder = new ViewHolder();
						View convertView = LayoutInflater.from(
								MusicActivity.this).inflate(R.layout.applist,
								null);
						holder.AppIcon = (Button) convertView
								.findViewById(R.id.delebtn);
						holder.title = (TextView) convertView
								.findViewById(R.id.webName);
						holder.cbx = (CheckBox) convertView
								.findViewById(R.id.check_delete);
						holder.AppLay = convertView.findViewById(R.id.Applay);

						holder.title.setText(song.get("text_content")
								.toString());
						// The path stored as a tag is read back by the click handler and by
						// deleteItem.
						holder.title.setTag(song.get("mp3Url"));

						holder.cbx.setTag(holder.AppIcon);
						holder.AppIcon.setTag(song.get("mp3Url"));
						convertView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Clearing mOldPath makes play() restart even when the same row is
								// tapped again.
								mOldPath = "";
								mPath = (String) v.findViewById(R.id.webName)
										.getTag();
								if (mFileService == null)
									mFileService = new FileService(
											MusicActivity.this);
								// With the service already bound, it plays at once; otherwise
								// binding leads osc to call intentPlay.
								if (mService != null && mToken != null) {
									intentPlay();
								} else {
									mToken = MusicUtil.bindToService(
											MusicActivity.this, osc);
								}
							}
						});

						listView.addView(convertView);
					}

					if (mFileService == null)
						mFileService = new FileService(MusicActivity.this);
					// The first pass binds. Later passes with a live service repeat the steps osc
					// takes on connect.
					if (mToken == null) {
						mToken = MusicUtil.bindToService(MusicActivity.this,
								osc);
					} else if (mService != null) {
						setListeners();
						if (isNextMusic) {
							currentListItem = currentListItem - 1;
							nextMusic();
						} else {
							intentPlay();
						}
					}
					isNextMusic = false;
				}
			});
		}
	}

	/**
	 * If any status entry for mPath parses to a positive number, it plays at once. It also plays
	 * when getDataBySDPath gives no record. Otherwise the first record's value is passed as the
	 * URL to downLoadMusic before play. It needs mFileService set, and mService when a record
	 * exists; a non-numeric status value throws NumberFormatException.
	 */
	static void intentPlay() {
		if (!StringUtil.isEmpty(mPath)) {
			Map<Integer, String> status = mFileService.getStatus("", mPath);
			if (status != null && status.size() > 0) {
				for (Map.Entry<Integer, String> entry : status.entrySet()) {
					if (entry.getValue() != null
							&& Integer.parseInt(entry.getValue()) > 0) {
						play();
						return;
					}
				}
			}
			Map<Integer, String> logdata = mFileService.getDataBySDPath(mPath);
			String url = "";
			if (logdata == null || logdata.size() == 0) {
				play();
				return;
			}
			try {
				for (Map.Entry<Integer, String> entry : logdata.entrySet()) {
					url = entry.getValue();
					break;
				}
				mService.downLoadMusic(url, mPath);
				play();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Interrupts any running thread first so only one posts ticks.
	 */
	public static void startProgressUpdate() {
		if (dThread != null) {
			if (dThread.isAlive())
				dThread.interrupt();
		}
		dThread = new DelayThread(1000);
		dThread.start();
	}

	/**
	 * Timer thread for startProgressUpdate; milliseconds is the pause between ticks.
	 */
	static public class DelayThread extends Thread {
		int milliseconds;

		public DelayThread(int milliseconds) {
			this.milliseconds = milliseconds;
		}

		public void run() {
			// An interrupt ends this loop. Each pass posts message 0 for mHandle.
			while (true) {
				try {
					DelayThread.sleep(milliseconds);
				} catch (InterruptedException ex) {
					return;
				}
				mHandle.sendEmptyMessage(0);
			}
		}
	}

	public void findViews() {
		listView = (LinearLayout) findViewById(R.id.list_music);
		play = findViewById(R.id.playmusic);
		nextMusic = findViewById(R.id.nextMusic);
		sBar = (SeekBar) findViewById(R.id.seekb);
		maike = findViewById(R.id.maike);
		title = (TextView) findViewById(R.id.title);
		singer = (TextView) findViewById(R.id.singer);
	}

	/**
	 * A seek is applied only when the touch is released: progress 50 of max 100 with a 200000 ms
	 * duration seeks to 100000.
	 */
	private void setListeners() {
		sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				try {
					if (mService != null) {
						int mMax = mService.getDuration();
						if (mMax != 0) {
							int sMax = sBar.getMax();
							int dest = seekBar.getProgress();
							mService.setSeek(mMax * dest / sMax);
						}
					}
				} catch (RemoteException r) {
				}
			}
		});
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				musicPlay();
			}
		});
		nextMusic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextMusic();
			}
		});

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// The back key finishes the activity and is consumed by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Only when the service is not playing are the service released, the static references cleared
	 * and the progress thread stopped. While it plays, the binding and list stay in static fields
	 * for the next instance.
	 */
	protected void onDestroy() {
		mAllMusic.clear();
		try {
			if (mService != null && !mService.isPlaying()) {
				mService.releae();
				mService = null;
				mToken = null;
				mAllMusicList.clear();
				if (dThread != null) {
					dThread.interrupt();
					dThread = null;
				}
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		super.onDestroy();
	}

	public void onStart() {
		super.onStart();
		// Binds only if no token survives from an earlier instance.
		if (mToken == null) {
			mToken = MusicUtil.bindToService(this, osc);
		}
	}

	public final class ViewHolder {
		public TextView title;
		public Button AppIcon;
		public View AppLay;
		public CheckBox cbx;
	}

	/**
	 * Needs a non-empty list and a chosen mPath, and does nothing without mService. Status 0 takes
	 * the path at currentListItem and plays it, 1 pauses and stops the progress thread, 2 resumes,
	 * and any other value resumes or binds. The button shows the play drawable when paused and the
	 * stop drawable when playing.
	 */
	public void musicPlay() {
		try {
			if (mAllMusicList != null && mAllMusicList.size() > 0) {
				if (TextUtils.isEmpty(mPath)) {
					Prompt.toast(MusicActivity.this, "请选择播放音乐");
					return;
				}
				if (mService != null) {
					if (mFileService == null)
						mFileService = new FileService(MusicActivity.this);
					// 0: stopped, 1: playing, 2: paused
					switch (mService.musicStatus()) {
					case 0:
						mPath = mAllMusicList.get(currentListItem).get(
								"mp3Url").toString();
						mOldPath = "";
						if (mToken == null) {
							mToken = MusicUtil.bindToService(
									MusicActivity.this, osc);
						} else {
							intentPlay();
						}
						break;
					case 1:
						mService.pause();
						play.setBackgroundResource(R.drawable.play);
						if (dThread != null) {
							if (dThread.isAlive()) {
								dThread.interrupt();
								dThread = null;
							}
						}
						break;
					case 2:
						mService.play();
						play.setBackgroundResource(R.drawable.stop);
						break;
					default:
						if (mToken == null) {
							mToken = MusicUtil.bindToService(
									MusicActivity.this, osc);
						} else {
							mService.play();
							play.setBackgroundResource(R.drawable.stop);
						}
						break;
					}
				}
			} else {
				Prompt.toast(MusicActivity.this, "推他音乐列表为空");
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * Returns an empty list when the storage state is empty or not mounted, and null when
	 * SongInfoUtils gives no list. Any exception ends the scan and keeps the maps built so far,
	 * e.g. a name with no dot throws in substring. Each map holds text_content (the name without
	 * its extension), mp3Url (the full path), mp3name and singer.
	 */
	public List<Map<String, Object>> getSdSongs(String path) {
		List<Map<String, Object>> sdSongDatas = new ArrayList<Map<String, Object>>();
		String sDStateString = Environment.getExternalStorageState();
		if (TextUtils.isEmpty(sDStateString))
			return sdSongDatas;
		boolean equals = sDStateString.equals(Environment.MEDIA_MOUNTED);
		try {
			if (equals) {
				SongInfoUtils sonlist = new SongInfoUtils(MusicActivity.this);
				sonlist.readDataFromSD(path);
				ArrayList<Song> sdSongs = sonlist.getmSongsList();
				if (sdSongs == null)
					return null;
				Map<String, Object> map;
				for (Song song : sdSongs) {
					map = new HashMap<String, Object>();
					String filepath = song.getmFilePath();
					File file = new File(filepath);
					// Entries that aren't regular files are skipped.
					if (file.isFile()) {
						String filename = file.getName();
						filename = filename.substring(0,
								filename.lastIndexOf("."));
						map.put("text_content", filename);
						map.put("mp3Url", filepath);
						String[] info = new String[] { filename, "未知歌手" };
						// "Singer_Title.mp3", as downloads are named, gives mp3name "Title" and
						// singer "Singer". Parts after the second one are ignored, and names
						// without "_" get the unknown-singer text.
						String[] tempinfo = filename.split("_");
						if (tempinfo != null && tempinfo.length >= 2) {
							info = new String[] { tempinfo[1], tempinfo[0] };
						}
						map.put("mp3name", info[0]);
						map.put("singer", info[1]);
						sdSongDatas.add(map);
					}
				}
			}
		} catch (Exception e) {
		}
		return sdSongDatas;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that later getIntent calls see the new extras.
		setIntent(intent);
		processExtraData(intent);
	}

	private void processExtraData(Intent intent) {
		if (intent == null) {
			return;
		}
		String path = intent.getStringExtra(Param.MUSICPSTH);
		if (!StringUtil.isEmpty(path)) {
			// The list is rebuilt only for a new path; the rebuild's posted runnable then plays it
			// or binds.
			if (!mPath.equals(path)) {
				mPath = path;
				initMusicList();
			}
			mPath = path;

		}

	}

	@Override
	public boolean isChangeTheme() {
		return false;
	}

	/**
	 * After confirmation, deletes the file and its FileService record, then reloads every song by
	 * nulling mAllMusic. The name shown is the path between the last '/' and the last '.', e.g.
	 * /music/A_B.mp3 gives A_B.
	 */
	void deleteItem(final View v) {
		String path = (String) v.findViewById(R.id.webName).getTag();
		if (TextUtils.isEmpty(path))
			return;
		final String filename = path.substring(path.lastIndexOf('/') + 1,
				path.lastIndexOf('.'));
		if (StringUtil.isEmpty(filename)) {
			return;
		}

		new AlertDialog.Builder(this).setMessage("确定要删除‘" + filename + "’吗？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						FileUtil.delete(path);
						mFileService.deleteBySDPath(path);
						if (!TextUtils.isEmpty(mPath) && mPath.equals(path)) {
							isNextMusic = true;
						}
						mAllMusic = null;
						initMusicList();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();

	}

	/**
	 * Shows the title and singer of currentListItem and sets the play drawable; it returns early
	 * when the index is past the end of the list. play() sets the drawable again afterwards when
	 * starting a song.
	 */
	public static void pauseUI() {
		if (play != null && !TextUtils.isEmpty(mPath) && mService != null) {
			if (mAllMusicList.size() <= currentListItem) {
				return;
			}
			String mp3name = TextUtils.isEmpty(mAllMusicList.get(
					currentListItem).get("mp3name").toString()) ? "" : mAllMusicList
					.get(currentListItem).get("mp3name").toString();
			// The unknown-singer text of getSdSongs is shown as blank.
			String s = mAllMusicList.get(currentListItem).get("singer")
					.toString().equals("未知歌手") ? "" : mAllMusicList.get(
							currentListItem).get("singer").toString();

			play.setBackgroundResource(R.drawable.play);
			if (title != null) {
				title.setVisibility(View.VISIBLE);
				title.setText(mp3name);
			}
			if (singer != null) {
				singer.setVisibility(View.VISIBLE);
				singer.setText(s);
			}
		}
	}

	/**
	 * Releases JSInterface's player first so that only this service plays. Then it builds the same
	 * map getSdSongs makes for mPath, so that contains and indexOf find the song by map equality.
	 * It highlights that row and takes its index, and starts playback only when mPath differs from
	 * mOldPath; otherwise it only syncs the button.
	 */
	static void play() {
		try {
			if (JSInterface.mService != null)
				try {
					JSInterface.mService.pause();
					JSInterface.mService.releae();
					JSInterface.mService = null;
				} catch (Exception e) {
				}
			if (!StringUtil.isEmpty(mPath) && mService != null) {
				sBar.setVisibility(View.VISIBLE);
				Map<String, Object> map;
				map = new HashMap<String, Object>();
				File file = new File(mPath);
				if (file.isFile()) {
					String filename = file.getName();
					filename = filename.substring(0, filename.lastIndexOf("."));
					map.put("text_content", filename);
					map.put("mp3Url", mPath);
					String[] info = new String[] { filename, "未知歌手" };
					String[] tempinfo = filename.split("_");
					if (tempinfo != null && tempinfo.length >= 2) {
						info = new String[] { tempinfo[1], tempinfo[0] };
					}
					map.put("mp3name", info[0]);
					map.put("singer", info[1]);
					// A path not in the list leaves currentListItem and the highlight unchanged.
					if (mAllMusicList.contains(map)) {
						int pos = mAllMusicList.indexOf(map);
						if (pos != -1 && pos <= listView.getChildCount()) {
							if (oldPos >= 0) {
								View oldView = listView.getChildAt(oldPos);
								if (oldView != null)
									oldView.findViewById(R.id.Applay)
											.setBackgroundResource(
													R.color.black_shadow);
							}
							View child = listView.getChildAt(pos);
							if (child != null)
								child.findViewById(R.id.Applay).setBackgroundResource(
										R.drawable.black);

						}
						currentListItem = pos;
						oldPos = pos;
					}
					pauseUI();
					if (!mPath.equals(mOldPath)) {
						mService.stop();
						mService.SetInfo(mPath);
						mService.play();
						play.setBackgroundResource(R.drawable.stop);
						if (sBar != null) {
							sBar.setProgress(0);
							startProgressUpdate();
						}
						mOldPath = mPath;
					} else {
						try {
							if (mService.isPlaying()) {
								play.setBackgroundResource(R.drawable.stop);
							} else {
								play.setBackgroundResource(R.drawable.play);
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}

					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps to the start: with 3 songs, index 2 goes to 0. It needs a non-empty mAllMusicList,
	 * since get(0) throws on an empty one.
	 */
	public static boolean nextMusic() {
		currentListItem++;
		if (currentListItem >= mAllMusicList.size()) {
			currentListItem = 0;
		}
		mPath = mAllMusicList.get(currentListItem).get("mp3Url").toString();
		intentPlay();
		return true;
	}

	/**
	 * Wraps to the end: index 0 goes to size − 1, e.g. 2 for 3 songs.
	 */
	public static boolean lastMusic() {
		currentListItem--;
		if (currentListItem < 0) {
			currentListItem = mAllMusicList.size() - 1;
		}
		mPath = mAllMusicList.get(currentListItem).get("mp3Url").toString();
		intentPlay();
		return true;
	}
}
