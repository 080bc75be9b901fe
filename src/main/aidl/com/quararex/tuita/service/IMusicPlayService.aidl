package com.quararex.tuita.service;

/**
 * Local music player behind MusicPlayService, bound by MusicActivity.
 * musicStatus: 0 no URL, 1 playing, 2 paused, 3 URL changed.
 */
interface IMusicPlayService {
	void setSource(String aPath);
	boolean isPlaying();
	void stop();
	void pause();
	void play();
	void prepareExit();
	void releae();
	int getPosition();
	int getDuration();
	int musicStatus();
	void setSeek(int pos);
	void SetInfo(String aInfo);
	void downLoadMusic(String url, String mMusicName);
}
