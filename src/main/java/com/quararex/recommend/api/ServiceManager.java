package com.quararex.recommend.api;

import android.content.Context;
import android.text.format.Time;

import com.quararex.recommend.AppManager;
import com.quararex.recommend.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceManager {

	private static final String TAG = LogUtil.makeLogTag(ServiceManager.class);
	
	private static final boolean IS_DEBUG = false;
	
	/**
	 * The random start window runs from 2 h after midnight and lasts 5 h, so starts fall between
	 * 02:00 and 07:00.
	 */
	private static final long TIMER_TASK_TIME_FROM = 2 * 1000 * 60 * 60;
	private static final long TIMER_TASK_TIME_LENTH = 5 * 1000 * 60 * 60;
	private static final long TIMER_PKGNAMESTASK_PERIOD = IS_DEBUG ? 1000 * 60 * 60 :  15 * 1000 * 60 * 60 * 24;
	private static final long TIMER_APPLISTTASK_PERIOD = IS_DEBUG ? 1000 * 60 * 60 : 24 * 1000 * 60 * 60;
	private static final long TIMER_UPLOADSTATINFOTASK_PERIOD = IS_DEBUG ? 1000 * 60 * 60 :  24 * 1000 * 60 * 60;
	
	/**
	 * Computed once, when the class loads, so every startService in the process reuses this same
	 * delay.
	 */
	private static final long FIRST_PKGNAMETASK_DELAY = IS_DEBUG ? 1000 * 60 * 3 : getDelay();
	private static final long FIRST_APPLISTTASK_DELAY = FIRST_PKGNAMETASK_DELAY + (IS_DEBUG ? 1000 * 60 * 3 : 5 * 1000 * 60);
	private static final long FIRST_UPLOADSTATINFOTASK_DELAY = FIRST_APPLISTTASK_DELAY + (IS_DEBUG ? 1000 * 60 * 3 : 5 * 1000 * 60);
	/**
	 * Set so the app-info upload runs five minutes before the package-name task.
	 */
	private static final long FIRST_UPLOADAPPINFOTASK_DELAY = IS_DEBUG ? 1000 * 60 * 10 : FIRST_PKGNAMETASK_DELAY - (IS_DEBUG ? 1000 * 60 * 3 : 5 * 1000 * 60);
	private static final long FIRST_NOTIFYADTASK_DELAY = 0;
	
	private static Timer mTimer = null;
	
	protected static void startService(Context ctx)
	{
		LogUtil.d(TAG, "recommend-----startService-----");
		
		// A cancelled Timer cannot be reused, which is why stopService clears it and a new one is
		// made here.
		if (mTimer == null)
			mTimer = new Timer();
		
		mTimer.schedule(new PkgNamesTask(ctx), FIRST_PKGNAMETASK_DELAY, TIMER_PKGNAMESTASK_PERIOD);
		mTimer.schedule(new AppListTask(ctx), FIRST_APPLISTTASK_DELAY, TIMER_APPLISTTASK_PERIOD);
		mTimer.schedule(new UploadStatInfoTask(ctx), FIRST_UPLOADSTATINFOTASK_DELAY, TIMER_UPLOADSTATINFOTASK_PERIOD);
		mTimer.schedule(new UploadAppInfoTask(ctx), FIRST_UPLOADAPPINFOTASK_DELAY);
		mTimer.schedule(new NotifyAdTask(ctx), FIRST_NOTIFYADTASK_DELAY);
	}
	
	protected static void stopService(Context ctx)
	{
		LogUtil.d(TAG, "recommend-----stopService-----");
		
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Starts from midnight of the upload day and moves to the next Sunday, a full week ahead when
	 * the upload was on a Sunday. It then adds a random 0–6 days and a 2–7 h offset. For example,
	 * an upload on Wednesday at 15:00, plus 2 days and 4 h, gives Tuesday 04:00.
	 */
	private static long getNextUploadDelay(long nLastUploadTime)
	{
		Time time = new Time();
		time.set(nLastUploadTime);
		
		int randomizedUploadDay = (int) (Math.random() * 7);
		long nDelay = randomizedUploadDay * 1000 * 60 * 60 * 24
				+ (long) ((Math.random() * TIMER_TASK_TIME_LENTH)) + TIMER_TASK_TIME_FROM;
		//Get the first record time of next week
		time.set(time.monthDay, time.month, time.year);
		long nextWeekTime = time.toMillis(true) + (7 - time.weekDay) * 1000 * 60 * 60 * 24;
		nDelay = nextWeekTime - nLastUploadTime + nDelay;
		
		return nDelay;
	}
	
	/**
	 * Returns the time from now until a random time of day between 02:00 and 07:00, wrapping to
	 * tomorrow if that time has passed. For example, at 10:00 with a 03:30 target: 3.5 h − 10 h =
	 * −6.5 h, plus 24 h = 17.5 h.
	 */
	private static long getDelay()
	{
		long delay, time1, time2; 
		delay = (long) (TIMER_TASK_TIME_FROM  + (Math.random() * TIMER_TASK_TIME_LENTH));
		
		Time time = new Time();
		time.setToNow();

		time1 = time.hour * 60 * 60 * 1000 + time.minute * 60 * 1000 + time.second * 1000;
		time2 = delay - time1;
		
		if (time2 < 0)
			time2 = time2 + 1000 * 60 * 60 * 24;
		
		return time2;
	}
	
	private static class PkgNamesTask extends TimerTask {

		private Context mContext;
		
		public PkgNamesTask(Context ctx)
		{
			mContext = ctx;
		}
		
		@Override
		public void run() 
		{
			AppManager.updateAppNameCache(mContext, null);
		}
		
	}
	
	private static class AppListTask extends TimerTask {

		private Context mContext;
		
		public AppListTask(Context ctx)
		{
			mContext = ctx;
		}
		
		@Override
		public void run() 
		{
			AppManager.updateAppListCache(mContext, null);
		}		
	}
	
	private static class UploadStatInfoTask extends TimerTask {

		private Context mContext;
		
		UploadStatInfoTask(Context ctx)
		{
			mContext = ctx;
		}
		
		@Override
		public void run() 
		{
			AppManager.uploadActionLog(mContext, null);
		}		
	}
	
	private static class NotifyAdTask extends TimerTask {

		private Context mContext;
		
		NotifyAdTask(Context ctx)
		{
			mContext = ctx;
		}
		@Override
		public void run() 
		{
			AppManager.checkNotify(mContext, null);
		}
		
	}
	
	private static class UploadAppInfoTask extends TimerTask {

		private Context mContext;
		
		UploadAppInfoTask(Context ctx)
		{
			mContext = ctx;
		}
		
		@Override
		public void run() 
		{
			boolean bUploadSuc = AppManager.uploadAppInfo(mContext, null);
			// The task is rescheduled only after a successful upload. A failed upload stops
			// further app-info uploads until the next startService.
			if (bUploadSuc)
			{
				/*
				 * Generate and put next UploadAppInfoTask into timer if possible.
				 */
				long nDelay = getNextUploadDelay(System.currentTimeMillis());
				// Null once stopService has run, so no new task is added after stopping.
				if (mTimer != null)
					mTimer.schedule(new UploadAppInfoTask(mContext), nDelay);
			}
		}		
	}
}
