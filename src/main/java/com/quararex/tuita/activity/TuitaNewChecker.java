/*
 * Asks the server for counts of new replies and new private messages and tells registered
 * listeners when a count changes to a non-zero value. All state is static: the last counts, the
 * tasks in flight and the reply start time in epoch seconds. check() starts each request only when
 * no task of that kind is pending. Each callback cancels and nulls its task, so the next check()
 * can start a fresh one.
 */
package com.quararex.tuita.activity;

import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UserSettingManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class TuitaNewChecker {
	
	static int mReplyCount = 0;
	static int mLetterCount = 0;
	
	

	public static int getmReplyCount() {
		return mReplyCount;
	}

	public static void setmReplyCount(int mReplyCount) {
		TuitaNewChecker.mReplyCount = mReplyCount;
	}
	
	public static int getmLetterCount() {
		return mLetterCount;
	}

	public static void setmLetterCount(int mLetterCount) {
		TuitaNewChecker.mLetterCount = mLetterCount;
	}

	static RPC.RPCTask mMessageTask;
	static RPC.RPCTask mReplyTask;
	
	
	static long replytime = 0L;
	
	

	/**
	 * If check() is called again while a request is pending, no second request of that kind
	 * starts.
	 */
	static void check() {
		if (mReplyTask == null) {
			
			replytime = UserSettingManager.getNewReplyTime();
			// A stored value of zero or less means no start time is set yet, so counting begins
			// from the current epoch second.
			if(replytime <= 0){
				replytime = System.currentTimeMillis()/1000;
				UserSettingManager.setNewReplyTime(replytime);
			}
			mReplyTask = TuitaAPI.getNewReplyCountByTime(replytime,new RPC.Callback() {

				@Override
				public void onSuccess(JSONObject res) {

					try {
						// The slot is freed before parsing, so a JSON error cannot leave it taken.
						cancelReplyTask();
						int data = res.getInt("data");
						// Listeners are notified only on a change to a non-zero count: 0→3
						// notifies, 3→3 does not, and 3→0 does not but still stores 0.
						if (data != mReplyCount && data != 0) {
							onNewReplyCount(data);
						}
						mReplyCount = data;
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}

				public void onCancelled() {
					cancelReplyTask();
				}

				@Override
				public void onFailure(String error) {

					cancelReplyTask();
				};
			});
		}

		if (mMessageTask == null) {
			mMessageTask = TuitaAPI.getNewMessageCount(new RPC.Callback() {

				@Override
				public void onSuccess(JSONObject res) {

					try {
						int data = res.getInt("data");
						if (data != mLetterCount && data != 0) {
							onNewPriavteMessageCount(data);
						}

						mLetterCount = data;

					} catch (JSONException e) {

						e.printStackTrace();
					}
					cancelMessageTask();
				}

				public void onCancelled() {
					cancelMessageTask();
				}

				@Override
				public void onFailure(String error) {

					cancelMessageTask();
				};
			});
		}

	}

	static void cancelMessageTask() {
		if (mMessageTask != null) {
			mMessageTask.cancel(true);
			mMessageTask = null;
		}
	}

	static void cancelReplyTask() {

		if (mReplyTask != null) {
			mReplyTask.cancel(true);
			mReplyTask = null;
		}
	}

	public interface NewListener {
		public void onNewReplyMe(int count);

		public void onNewMessage(int count);
	}

	/**
	 * A HashSet, so adding a listener twice registers it once; addListener and removeListener
	 * report whether the set changed.
	 */
	static Set<NewListener> sListeners = new HashSet<NewListener>();

	public static void onNewReplyCount(int count) {

		mReplyCount = count;
		
		// A count of zero or less moves the reply start time to now, so later queries count only
		// replies from this point on.
		if(mReplyCount <= 0){
			
			replytime = System.currentTimeMillis() / 1000;
			
			TuitaNewChecker.setNewReplyCountTime(replytime);
		}
		for (NewListener l : sListeners) {

			l.onNewReplyMe(count);
		}
	}

	public static void onNewPriavteMessageCount(int count) {
		mLetterCount = count;
		for (NewListener l : sListeners) {
			l.onNewMessage(count);
		}

	}

	static boolean addListener(NewListener l) {
		return sListeners.add(l);
	}

	static boolean removeListener(NewListener l) {
		return sListeners.remove(l);
	}

	/**
	 * The stored time only moves forward: with 100 stored, 90 leaves it at 100 and 120 stores 120.
	 * If nothing is stored, it stores the current time instead of the argument. The local
	 * replytime hides the static field, which this method does not change.
	 */
	public static void setNewReplyCountTime(long time) {
		long replytime = UserSettingManager.getNewReplyTime();
		
		if (replytime <= 0) {
			UserSettingManager.setNewReplyTime(System.currentTimeMillis() / 1000);
		} else if(replytime < time){

			UserSettingManager.setNewReplyTime(time);
		}
		

	}
}
