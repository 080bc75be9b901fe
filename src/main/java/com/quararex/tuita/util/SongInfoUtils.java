package com.quararex.tuita.util;

import android.content.Context;

import com.quararex.tuita.model.Song;
import com.quararex.util.FileUtil;
import com.quararex.util.PhoneUtil;
import com.quararex.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds the audio files on the SD card by walking the file system (not the MediaStore, so files
 * that the media scanner has not seen yet are found too).
 */
public class SongInfoUtils {

	/** Extensions, lower case with the dot, of the files taken as songs. */
	private static final String[] AUDIO_EXTS = { ".mp3", ".wma", ".wav", ".aac", ".m4a",
			".ogg", ".amr", ".mid", ".flac" };

	Context mContext;
	ArrayList<Song> mSongsList = null;

	public SongInfoUtils(Context ctx) {
		mContext = ctx;
	}

	/**
	 * Collects the audio files under dir and all its sub-folders, sorted by name within each
	 * folder; "" means the whole SD card. A missing folder or an unmounted card gives an empty
	 * list.
	 */
	public void readDataFromSD(String dir) {
		mSongsList = new ArrayList<Song>();
		String root = StringUtil.isEmpty(dir) ? PhoneUtil.getSdcardPath() : dir;
		if (StringUtil.isEmpty(root)) {
			return;
		}
		scan(new File(root));
	}

	/**
	 * @return the songs from the last readDataFromSD, or null before the first one
	 */
	public ArrayList<Song> getmSongsList() {
		return mSongsList;
	}

	private void scan(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				scan(f);
			} else if (isAudio(f.getName())) {
				mSongsList.add(new Song(f.getAbsolutePath()));
			}
		}
	}

	private static boolean isAudio(String name) {
		String ext = FileUtil.getFileExtName(name).toLowerCase();
		for (String e : AUDIO_EXTS) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
