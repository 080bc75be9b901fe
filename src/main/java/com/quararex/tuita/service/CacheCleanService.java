/*
 * Keeps a registry of cache directories and trims the regular files directly inside them by age
 * and total size; subdirectories are skipped. Static methods let any caller register paths, tune
 * the expiry and size limits, or wipe everything through cleanAllCache, whose callback fires on
 * the main thread after cleanAll finishes in the background. When started, the service posts a
 * Runnable on its Handler. The Runnable launches one CacheCleanAsyncTask at a time and reposts
 * itself every mInterval. The task calls clean with the static settings current at that moment.
 */
package com.quararex.tuita.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 缓存清理服务
 *
 */
public class CacheCleanService extends Service
{
    public static interface Callback
    {
        void onSuccess();
    }

    /*
     * 需要清除缓存的文件目录
     */
    private static Set<String> sCleanPaths = new HashSet<>();

    /**
     * 缓存有效期的最小值，缓存文件的修改时间超过有效时间才能被清除，单位为毫秒
     */
    private static long sMinExpire = 86400000; //一天

    /**
     * 缓存数据占用空间的最大值
     */
    private static long sMaxSize = 2097152; //2M

    /**
     * A registered path takes effect on the next periodic run or cleanAll call; paths that are not
     * existing directories are skipped there.
     */
    static public void addCache(String path)
    {
        sCleanPaths.add(path);
    }

    static public void removeCache(String path)
    {
        sCleanPaths.remove(path);
    }

    static public void setMinExpire(long interval)
    {
        sMinExpire = interval;
    }

    /**
     * The value is in bytes, since clean compares it with summed file lengths.
     */
    static public void setMaxSize(long interval)
    {
        sMaxSize = interval;
    }

    private Handler mHandler = new Handler();
    /**
     * Period between periodic runs: 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
     */
    private long mInterval = 30 * 60 * 1000; // 单位为毫秒

    /**
     * Non-null while a periodic clean is running; onPostExecute resets it, so the runnable never
     * starts a second task on top of a running one.
     */
    private CacheCleanAsyncTask mCacheCleanTask = null;
    /**
     * This runnable and the task's onPostExecute both run on the main thread, so the null check
     * here and the reset there do not race.
     */
    private Runnable mRunCacheClean = new Runnable()
    {

        @Override
        public void run()
        {
            if (null == mCacheCleanTask)
            {
                mCacheCleanTask = new CacheCleanAsyncTask();
                mCacheCleanTask.execute();
            }

            // Reposting on every run, even while a task is still busy, keeps the schedule going;
            // that run's cleaning is simply skipped.
            mHandler.postDelayed(this, mInterval);
        }
    };

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDestroy()
    {

    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        // 初始化时延迟执行
        mHandler.postDelayed(mRunCacheClean, mInterval / 10);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service works only in started form.
        return null;
    }

    /**
     * Returns the executing task so callers can keep or cancel it; cb may be null.
     */
    public static AsyncTask cleanAllCache(Callback cb)
    {
        return new CacheCleanAllAsyncTask(cb).execute();
    }

    /**
     * 开始清理文件
     *
     * @return 清理的文件数
     */
    public static int clean(Set<String> cleanPaths, long maxSize, final long minExpire)
    {
        int cleanCount = 0;

        // Files last modified before lmf count as expired; with the default one-day expiry, a file
        // touched 25 hours ago qualifies and one touched 23 hours ago does not.
        final long lmf = System.currentTimeMillis() - minExpire;
        // currentSize sums every regular file across all paths before any deletion, so the size
        // limit applies to all registered directories together.
        long currentSize = 0;

        ArrayList<File> files = new ArrayList<>();
        for (String path : cleanPaths)
        {
            try
            {
                File dir = new File(path);
                if (dir.exists() && dir.isDirectory())
                {
                    File[] fileNames = dir.listFiles();
                    for (File file : fileNames)
                    {
                        if (file.isFile())
                        {
                            currentSize += file.length();

                            files.add(file);
                        }
                    }
                }
            } catch (Exception e)
            {
                // A failing directory is logged and skipped, so the remaining paths are still
                // scanned.
                e.printStackTrace();
            }
        }

        try
        {
            File[] fs = new File[files.size()];
            files.toArray(fs);
            // Sorting oldest first lets the loop delete from the oldest end and stop at the first
            // unexpired file, since every file after it is newer. The comparator compares instead
            // of subtracting, so large timestamps cannot overflow the int result.
            Arrays.sort(fs, new Comparator<File>()
            {
                // 缓存文件，按照最后修改的日期进行排序
                @Override
                public int compare(File t, File t1)
                {
                    long m0 = t.lastModified();
                    long m1 = t1.lastModified();
                    return m0 == m1 ? 0 : m0 < m1 ? -1 : 1;
                }
            });

            for (File file : fs)
            {
                if (file.isFile())
                {
                    // 清理所有过期的数据
                    if (file.lastModified() < lmf && currentSize > maxSize)
                    {
                        try
                        {
                            // A file is deleted only while it is expired and the total still
                            // exceeds maxSize. Example: limit 2 MB and three expired 1 MB files
                            // give 3 MB; the oldest is removed, the total drops to 2 MB, and the
                            // rest stay because 2 MB is not above the limit.
                            currentSize -= file.length();
                            file.delete();
                            cleanCount++;
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // A deleted file reports a lastModified of 0, so it never ends the loop here;
                    // only a remaining unexpired file does.
                    if (file.lastModified() >= lmf)
                    {
                        return cleanCount;
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // Any failure during sorting or deletion makes the method report 0, even if some files
            // were already removed.
            cleanCount = 0;
        }

        return cleanCount;
    }

    /**
     * Deletes every regular file in each registered directory regardless of age or size, and
     * returns how many delete calls were made.
     */
    public static int cleanAll()
    {
        int cleanCount = 0;

        for (String path : sCleanPaths)
        {
            try
            {
                File dir = new File(path);
                if (dir.exists() && dir.isDirectory())
                {
                    File[] fileNames = dir.listFiles();
                    for (File file : fileNames)
                    {
                        if (file.isFile())
                        {
                            try
                            {
                                file.delete();
                                cleanCount++;
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return cleanCount;
    }

    /**
     * 清理目录信息
     *
     * @param pathName 目录路径
     */
    public static int clean(String pathName, long interval)
    {
        // Unlike the set-based clean there is no size limit: every file older than interval is
        // deleted, oldest first, and the loop breaks at the first newer file.
        try
        {
            final long lmf = System.currentTimeMillis() - interval;

            int cleanCount = 0;

            File dir = new File(pathName);
            if (dir.exists() && dir.isDirectory())
            {
                // 所有的文件
                File[] files = dir.listFiles();

                Arrays.sort(files, new Comparator<File>()
                {
                    // 缓存文件，按照最后修改的日期进行排序
                    @Override
                    public int compare(File t, File t1)
                    {
                        long m0 = t.lastModified();
                        long m1 = t1.lastModified();
                        return m0 == m1 ? 0 : m0 < m1 ? -1 : 1;
                    }
                });

                for (File file : files)
                {
                    if (file.isFile())
                    {
                        // 清理所有过期的数据
                        if (file.lastModified() < lmf)
                        {
                            try
                            {
                                file.delete();
                                cleanCount++;
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        if (file.lastModified() >= lmf)
                        {
                            break;
                        }
                    }
                }

                // The method returns 0 when the path is not a directory or anything throws.
                return cleanCount;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Non-static inner class so onPostExecute can clear the service's mCacheCleanTask field.
     */
    class CacheCleanAsyncTask extends AsyncTask<Object, Object, Object>
    {

        @Override
        protected Object doInBackground(Object... params)
        {
            // Reads the static settings when the task runs, so setter calls made between runs
            // apply to the next run.
            clean(sCleanPaths, sMaxSize, sMinExpire);
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            mCacheCleanTask = null;
        }
    }

    /**
     * Static because it is started from the static cleanAllCache without any service instance.
     */
    static class CacheCleanAllAsyncTask extends AsyncTask<Object, Object, Object>
    {

        Callback mCb;

        public CacheCleanAllAsyncTask(Callback cb)
        {
            this.mCb = cb;
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            cleanAll();
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            // onPostExecute runs on the main thread, so the callback may touch UI; a null callback
            // is skipped.
            if (null != mCb)
                mCb.onSuccess();
        }
    }
}
