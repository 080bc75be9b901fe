/*
 * Adapts registration calls of the OpenAPI SDK to this module's Callback. Each entry point passes
 * its arguments to one OpenAPI registration method together with a WOARegisterCallBack that relays
 * the SDK events, then returns true at once, so the outcome arrives only through the callback. The
 * SIM-based register first checks for a SIM card. Without one it posts a failure through a shared
 * Handler instead of calling OpenAPI.
 */
package com.quararex.tuita.controller;

import android.content.Context;
import android.os.Handler;

import com.quararex.sdw.woa.callback.RegisterCallBack;
import com.quararex.sdw.woa.interfaces.OpenAPI;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.PhoneUtil;

public class RegisterController
{

    public interface Callback
    {
        void onSuccess(String token);

        void onFailure(String errMsg);

        void onAccountExist(String account);
    }

    public static class MessageConstants
    {
        public static final String SMS_URI_ALL = "content://sms/";
        // The columns we are interested in from the database
        public static final String SMS_FIELD_BODY = "body";
        public static final String SMS_FIELD_ADDRESS = "address";
        public static final String SMS_FIELD_DATE = "date";
    }

    /**
     * Created when the class is first initialised, using that thread's looper, so the no-SIM
     * failure runs on that thread. That thread must have a looper, or the Handler constructor
     * throws.
     */
    private static Handler mHander = new Handler();

    /**
     * The boolean result does not report success; each entry point returns true whatever happens.
     */
    public static boolean register(String phoneNum, Context context, Callback cb)
    {
        OpenAPI.registerForPhoneNum(phoneNum, context, new WOARegisterCallBack(cb));

        return true;
    }

    public static boolean registerAboard(String countryCode, String phoneNumber, Context context, Callback cb)
    {
        OpenAPI.registerForAbroadPhone(countryCode, phoneNumber, context, new WOARegisterCallBack(cb));

        return true;
    }

    public static boolean register(final Context context, final Callback cb)
    {
        Boolean isSIMAvailable = PhoneUtil.isSIMAvailable(context);

        if( isSIMAvailable == false )
        {
            // The failure is posted rather than called directly, so it reaches cb after register
            // has returned. The message is wrapped as a JSON object under a Message key, the key
            // that onFailure below reads.
            mHander.post( new Runnable()
            {
                @Override
                public void run()
                {
                    cb.onFailure(JavaScriptUtil.encodeJsonObject("Message", "未检测到SIM卡"));
                }
            });
        }
        else
        {
            OpenAPI.registerForSMS(context, new WOARegisterCallBack(cb));
        }

        return true;
    }

    public static boolean SmsForReg(String countryCode, String phoneNumber, Context context, Callback cb)
    {
        OpenAPI.downlinkSmsForReg(countryCode, phoneNumber, context, new WOARegisterCallBack(cb));
        return true;
    }

    public static boolean register(String account, String password, Context context, Callback cb)
    {
        OpenAPI.registerForPTAccount(account, password, context, new WOARegisterCallBack(cb));
        return true;
    }

    /**
     * Only the success, account-exists, failure, HTTP-exception and not-logged-in events reach the
     * Callback, and the last three all map to onFailure. The waiting, no-SIM and white-list events
     * are not forwarded.
     */
    static class WOARegisterCallBack extends RegisterCallBack
    {
        private Callback mCb = null;

        public WOARegisterCallBack(Callback cb)
        {
            mCb = cb;
        }

        @Override
        public void onAccountExist(String arg0)
        {
            super.onAccountExist(arg0);
            
            if( mCb != null )
            {
                mCb.onAccountExist(arg0);
            }
        }

        @Override
        public void onWaiting(String arg0)
        {
            super.onWaiting(arg0);
        }

        @Override
        public void onSuccess(String arg0)
        {
            if( mCb != null )
            {
                mCb.onSuccess(arg0);
            }
        }

        @Override
        public void onFailure(String arg0)
        {
            super.onFailure(arg0);
            
            // A Message field longer than 200 characters is replaced with a fixed short text, so a
            // 500-character message is hidden while a 50-character one passes through. When no
            // Message text is returned (null), arg0 is forwarded unchanged.
            String jsonMsg = JavaScriptUtil.getJsonString(arg0, "Message");

            if( jsonMsg != null && jsonMsg.length() > 200 )
            {
                arg0 = JavaScriptUtil.putJsonString(arg0, "Message", "网络错误");
            }
            
            if( mCb != null )
            {
                mCb.onFailure(arg0);
            }
        }

        @Override
        public void onHTTPException(String arg0)
        {
            super.onHTTPException(arg0);
            
            if( mCb != null )
            {
                mCb.onFailure(arg0);
            }
        }

        @Override
        public void onUnLogin(String arg0)
        {
            super.onUnLogin(arg0);
            
            if( mCb != null )
            {
                mCb.onFailure(arg0);
            }
        }

        @Override
        public void onUnSIM(String arg0)
        {
            super.onUnSIM(arg0);
        }

        @Override
        public void onWhiteListFinished(String arg0)
        {
            super.onWhiteListFinished(arg0);
        }
    }
}
