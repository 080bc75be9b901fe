package com.quararex.tuita.model;

/**
 * An audio file found on the SD card (see SongInfoUtils).
 */
public class Song {

	/** Absolute path of the audio file. */
	String mFilePath;

	public Song(String filePath) {
		mFilePath = filePath;
	}

	public String getmFilePath() {
		return mFilePath;
	}
}
