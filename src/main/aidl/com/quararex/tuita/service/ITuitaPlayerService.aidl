package com.quararex.tuita.service;

/**
 * Page music player behind TuitaPlayerService, used by the JS bridge (JSInterface).
 * musicStatus: 1 playing, 0 not playing.
 */
interface ITuitaPlayerService {
	boolean isPlaying();
	void releae();
	void SetInfo(String path, String singer, String name, String url);
	void download();
	int musicStatus();
	void play();
	void stop();
	void pause();
}
