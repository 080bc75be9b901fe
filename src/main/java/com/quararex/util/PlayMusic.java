/*
 * Plays one sound resource at a time through a single MediaPlayer that all methods share:
 * playSound releases the previous player before creating and starting a new one, stopSound halts
 * it without freeing it, and releaseMediaPlayer frees it and clears the field.
 */
package com.quararex.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

/**
 * PlayMusic <br>
 * 
 * 
 */
public class PlayMusic {
	
	public MediaPlayer mediaPlayer;
	public Context sCtx = null;

	/**
	 * PlayMusic
	 * @param contex
	 */
	public PlayMusic(Context contex){
		sCtx = contex;
	}

	/**
	 * initializeMediaPlayer
	 * @param newresid
	 */
	public void initializeMediaPlayer(int newresid) {
		mediaPlayer = MediaPlayer.create(sCtx, newresid);
	}

	/**
	 * playSound
	 * @param soundId
	 */
	public void playSound(int soundId) {
		// 提示
		Toast.makeText(sCtx, "Play", Toast.LENGTH_SHORT).show();
		// 关闭上次播放
		releaseMediaPlayer();
		// 设置播放内容
		initializeMediaPlayer(soundId);
		// 开始播放
		mediaPlayer.start();
	}

	/**
	 * stopSound
	 */
	public void stopSound() {
		Toast.makeText(sCtx, "Stop", Toast.LENGTH_SHORT).show();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}

	/**
	 * releaseMediaPlayer
	 */
	public void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Clearing the field lets later stopSound and releaseMediaPlayer calls skip the freed
			// player.
			mediaPlayer = null;
		}
	}

}
