package com.quararex.tuita.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.quararex.tuita.controller.LoginController;

/**
 * 会话保持服务<br>
 * Started after each login; keeps the Tuita session alive with LoginController.updateSession()
 * every mInterval while the user is logged in, and stops itself after a logout.
 */
public class UpdateSessionService extends Service
{
    private Handler mHandler = new Handler();

    private long mInterval = 10 * 60 * 1000; // 单位为毫秒

    private Runnable mRunUpdateSession = new Runnable()
    {
        @Override
        public void run()
        {
            if (!LoginController.isLogined())
            {
                stopSelf();
                return;
            }
            LoginController.updateSession();
            mHandler.postDelayed(this, mInterval);
        }
    };

    @Override
    public void onStart(Intent intent, int startId)
    {
        // A new login restarts the cycle instead of adding a second one.
        mHandler.removeCallbacks(mRunUpdateSession);
        mHandler.postDelayed(mRunUpdateSession, mInterval);
    }

    @Override
    public void onDestroy()
    {
        mHandler.removeCallbacks(mRunUpdateSession);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
