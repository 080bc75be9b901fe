package com.quararex.util;

import android.content.Context;

/**
 * UBAAgent <br>
 * 用户行为分析SDK的空实现，所有方法均不执行任何操作。
 * 
 * 
 */
public class UBAAgent
{

    /**
     * Call this method in every page under onCreate
     * @param context 上下文．
     */
    public static void onCreate(Context context)
    {
    }

    /**
     * Call this method in every page under onResume
     * @param context 上下文．
     */
    public static void onResume(Context context)
    {
    }

    /**
     * Call this method in every page under onPause
     * @param context 上下文．
     */
    public static void onPause(Context context)
    {
    }

    /**
     * Call this method in main activity under onDestroy
     * @param context 上下文．
     */
    public static void onDestroy(Context context)
    {
    }

    /**
     * Call this method in every page under Exception capture block
     * @param context 上下文．
     */
    public static void onError(Context context)
    {
    }

    /**
     * Recommending to flush log hourly to avoid consume too much memory.
     * @param context 上下文．
     */
    public static void flush(Context context)
    {
    }

    /**
     * Recommending to use this method to catch various events
     * e.g.clicking on Button,Pulling down SlidingDrawer,Clicking on Menu manually
     *
     * 上传自定义事件．
     * @param context 上下文．
     * @param eventId 事件ID．
     */
    public static void onEvent(Context context, String eventId)
    {
    }

    /**
     * onEvent duration allows you to collect many custom properties
     *
     * 上传自定义事件和事件时间．
     * @param context 上下文．
     * @param eventId 事件ID．
     * @param eventTime 事件时间．
     */
    public static void onEvent(Context context, String eventId, int eventTime)
    {
    }

    /**
     * onEvent can collect each property but recommending to be used
     * for not-pre-defined event, and for pre-defined recommend above method
     *
     * 上传自定义事件和事件属性．
     * @param context 上下文．
     * @param eventId 事件ID．
     * @param eventKey 事件属性名．
     */
    public static void onEvent(Context context, String eventId, String eventKey)
    {
    }

    /**
     * onEvent can collect each property and their duration time
     *
     * 上传自定义事件，事件未定义属性，及耗时．
     * @param context 上下文．
     * @param eventId 事件ID．
     * @param eventKey 事件属性名．
     * @param eventTime 事件耗时．
     */
    public static void onEvent(Context context, String eventId, String eventKey, int eventTime)
    {
    }

    /**
     *
     * @param context 上下文．
     * @param pageName 页面名称．
     */
	public static void enterPage(Context context, String pageName) {
	}
}
