/*
 * Runs a self-reposting Handler loop that starts queued TaskManager tasks every 20 ms; init
 * restarts it.
 */
package com.quararex.lib;

import android.os.Handler;

import com.quararex.lib.http.TaskManager;

public class SNBaseLib {
	
	private static SNBaseLib adManager = new SNBaseLib();
	
	private SNBaseLib() {};
	
	public static SNBaseLib getInstance() {
		return adManager;
	}
	
	public void init() {
		// Removing first keeps repeated init calls from running two loops at once.
		httpTimerHandler.removeCallbacks(runHttpTak);
		httpTimerHandler.post(runHttpTak);
	}
	
	private Handler httpTimerHandler = new Handler();
	private Runnable runHttpTak = new Runnable() {
			
			@Override
			public void run() {
				TaskManager.getInstance().ExecuteTaskReq();
				httpTimerHandler.postDelayed(runHttpTak, 20);
			}
		};
}
