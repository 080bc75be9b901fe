/*
 * Connects a WebView page with native features. Its public methods take requests, often with the
 * name of a page-script function, and results go back by loading "javascript:" URLs into mWebView.
 * Work that touches the UI (starting activities, toasts, RPC calls, close and login handling) is
 * posted to mHandler, so it runs in posting order on the thread that built the object. The refresh
 * flag, HTML parameter and player service are static and shared by every instance. The pending
 * input task and the MediaPlayer belong to one instance.
 */
package com.quararex.tuita.controller;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.activity.InputActivity;
import com.quararex.tuita.activity.MusicActivity;
import com.quararex.tuita.activity.PhotoActivity;
import com.quararex.tuita.activity.TextActivity;
import com.quararex.tuita.activity.WebPageActivity;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.service.ITuitaPlayerService;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.FileUtil;
import com.quararex.util.JavaScriptUtil;
import com.quararex.util.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {
    /**
     * new Handler() binds to the Looper of the thread running the constructor, so the object must
     * be built on a Looper thread such as the UI thread.
     */
    private Handler mHandler = new Handler();
    private Activity mActivity = null;
    private OnCloseListener mOnCloseListener;
    public WebView mWebView = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Static, so a flag set while one screen is active is seen by any instance. isRefresh consumes
     * it.
     */
    public static boolean mWebViewRefresh = false;
    /**
     * Static and shared by all instances even though its accessors are instance methods, so the
     * last writer wins.
     */
    public static String strHtmlParameter = "";
    /**
     * The request code InputActivity is started with, so the host activity can recognise that
     * result.
     */
    private int mEditRequestCode;
	/**
	 * Assigned from outside this class and used by the music methods below. It is null until set.
	 */
	public static ITuitaPlayerService mService = null;

	
    public static void setWebViewRefresh(boolean set) {
        mWebViewRefresh = set;
    }
    
    public static boolean getWebViewRefresh() {
        return mWebViewRefresh;
    }
    
    public String getHtmlParam() {
        return strHtmlParameter;
    }
    /**
     * WebView传递键值
     */
    public void setHtmlParam(String strHtmlParam) {
        strHtmlParameter = strHtmlParam;
    }
    
    public String getToken() {
        return LoginController.getToken();
    }
    
    public String getSdid() {
        return LoginController.getUserInfo().getSdid();
    }
    
    public String getBlogTitle() {
        return LoginController.getUserInfo().getBlogTitle();
    }
    
    /**
     * Returns JSON text with "server" and "api_url" keys. A JSONException only drops keys; the
     * object text is still returned.
     */
    public String getAppConfiguration() {
        JSONObject conf = new JSONObject();
        try {
            conf.put("server", TuitaApplication.getServerUrl());
            conf.put("api_url", TuitaApplication.getServerApiUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return conf.toString();
    }
    
    /**
     * For example, service "user" and api "info" give the API base URL followed by "/user/info".
     */
    public String getApiUrl(String service, String api) {
        return new StringBuilder().append(TuitaApplication.getServerApiUrl())
                                  .append("/").append(service)
                                  .append("/").append(api).toString();
    }

    /**
     * Read-and-clear: the first call after setWebViewRefresh(true) returns true, and later calls
     * return false until the flag is set again.
     */
    public boolean isRefresh() {
        boolean ret = mWebViewRefresh;
        mWebViewRefresh = false;
        return ret;
    }
    
    public String getUserCache(String uid){
        return UserCacheManager.get(uid);
    }

    public String setUserCache(String uid, String strUserCache) {
        return UserCacheManager.set(uid, strUserCache);
    }
    
    
    /**
     * The RPC is started from the handler thread. The page gets its reply only through the
     * function named by cb.
     */
    public void request(String service, String api, String params, String data, String cb) {
        mHandler.post(new RequestRunnable(service, api, params, data, cb));
    }

    public void doPostText() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(mActivity, TextActivity.class);
                mActivity.startActivity(i);
            }
        });
    }
    
    public void doPostPhoto() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(mActivity, PhotoActivity.class);
                mActivity.startActivity(i);
            }
        });
    }
    
    public void doToast(String text, int duration) {
        mHandler.post(new ToastRunnable(text, duration));
    }
    
    /**
     * duration goes straight to Toast, so the 0 passed by onError gives the short length.
     */
    class ToastRunnable implements Runnable {
        private String mText;
        private int mDuration;

        ToastRunnable(String text, int duration) {
            mText = text;
            mDuration = duration;
        }

        @Override
        public void run() {
            Toast.makeText(mActivity, mText, mDuration).show();
        }
    }

    /**
     * One instance per request. data is an opaque string echoed back in every reply, so the page
     * can match replies to requests.
     */
    class RequestRunnable implements Runnable {
        private String mService;
        private String mApi;
        private String mParams;
        private String mCb;
        private String mData;

        public RequestRunnable(String service, String api, String params, String data, String cb) {
            mService = service;
            mApi = api;
            mParams = params;
            mData = data;
            mCb = cb;
        }

        public void run() {
            // A cancelled call calls no page function, so the page gets no reply.
            RPC.Callback rpcCb = new RPC.Callback() {
                public void onCancelled() {
                }

                public void onFailure(String info) {
                    // Failure calls cb with one argument. For example, cb "f" and data "x" load
                    // javascript:f("x"). data is escaped so quotes inside it cannot end the string
                    // literal.
                    String param = "javascript:" + mCb + "(\"" + JavaScriptUtil.escape(mData) + "\")";
                    mWebView.loadUrl(param);
                    // a reply of the server names its errno (1: log in again)
                    String errno = JavaScriptUtil.getJsonString(info, "errno");
                    if (errno != null) {
                        // errno 1 goes to doNeedLogin. Any other number shows the "error" text as
                        // a toast.
                        onError(Integer.parseInt(errno), JavaScriptUtil.getJsonString(info, "error", ""));
                    }
                }

                public void onSuccess(JSONObject json) {
                    // Success adds the reply JSON as a second escaped string argument, as in
                    // f("x", "{...}"), so the page must parse it itself.
                    String param = "javascript:" + mCb + "(\"" + JavaScriptUtil.escape(mData)
                            + "\", \"" + JavaScriptUtil.escape(json.toString()) + "\")";
                    mWebView.loadUrl(param);
                }
            };

            try {
                // params must be JSON object text. Malformed text throws, and the catch sends the
                // message through the same onFailure path, so the page still gets a reply.
                JSONObject jsonParms = new JSONObject(mParams);
                TuitaAPI.request(mService, mApi, jsonParms, rpcCb);
            } catch (Exception e) {
                e.printStackTrace();
                rpcCb.onFailure(e.getMessage());
            }
        }
    }
    
    public void doBrowse(String url) {
        mHandler.post(new BrowseRunnable(url));
    }
    
    class BrowseRunnable implements Runnable {
        private String mUrl;

        BrowseRunnable(String url) {
            mUrl = url;
        }

        @Override
        public void run() {
            Intent i = new Intent(mActivity, WebPageActivity.class);
            // WebPageActivity receives the address under the extra key "url".
            i.putExtra("url", mUrl);
            mActivity.startActivity(i);
        }
    }
        
    public JSInterface(Activity act, WebView webView, int editRequestCode) {
        mActivity = act;
        mWebView = webView;
        mEditRequestCode = editRequestCode;
    }
    
    public interface OnCloseListener {
        public void onClose(final int id);
    }
    
    public void setOnCloseListener(OnCloseListener cb) {
        mOnCloseListener = cb;
    }

    /**
     * The request is posted and is simply dropped if no listener is set.
     */
    public void doClose(final int id) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mOnCloseListener != null) {
                    mOnCloseListener.onClose(id);
                }
            }
        });
    }

    public void doNeedLogin(final String error) {
        mHandler.post(new Runnable() {
            public void run() {
                // Logs out through TuitaCommand, then sends an error log tagged "relogin". Its
                // text is "webView_erro" followed by the stored exception text.
                TuitaCommand.onNeedLogout(mActivity,error);
                String erro=UncaughtExceptionController.thorowException();
    			TuitaAPI.postErroLog("relogin", "webView_erro"+erro, null);
            }
        });
    }

    /**
     * Only code 1 is handled specially; every other code shows the error text as a short toast.
     */
    public void onError(int code, String error) {
        switch (code) {
        case 1:
            doNeedLogin(error);
            return;
        }
        doToast(error, 0);
    }

    /**
     * run opens InputActivity for a result. doCallback later hands the entered text to the page
     * function named mCallback.
     */
    public class InputTask implements Runnable {
        private String mCallback;
        private String mId;

        public InputTask(String callback, String id) {
            mCallback = callback;
            mId = id;
        }

        public void run() {
            Intent i = new Intent(mActivity, InputActivity.class);
            i.putExtra("type", mId);
            // The host activity must catch the result under mEditRequestCode and pass it on
            // through doInputCallback.
            mActivity.startActivityForResult(i, mEditRequestCode);
        }

        public void doCallback(boolean ok, String text) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("javascript:").append(mCallback).append("(");
            // With callback "cb", id "name" and text "hi", the page runs javascript:cb(true,
            // "name", "hi");.
            strBuilder.append(ok ? "true, " : "false, ");
            strBuilder.append("\"").append(JavaScriptUtil.escape(mId)).append("\", ");
            strBuilder.append("\"").append(JavaScriptUtil.escape(text)).append("\")");
            strBuilder.append(";");
            String javascript = strBuilder.toString();
            mWebView.loadUrl(javascript);
        }
    }

    /**
     * Only the latest doInput is kept. A second call before the first result replaces it, so the
     * earlier callback is never called.
     */
    private InputTask mInputTask;

    public void doInput(String callback, String id) {
        mInputTask = new InputTask(callback, id);
        mHandler.post(mInputTask);
    }

    /**
     * The reply is posted so loadUrl runs on the handler thread. The field is read again when the
     * post runs.
     */
    public void doInputCallback(final boolean ok, final String text) {
        if (mInputTask != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mInputTask != null) {
                        mInputTask.doCallback(ok, text);
                    }
                }
            });
        }
    }
	/**
	 * Every exception is swallowed, so the page gets no sign that the call failed.
	 */
	public void musicSetInfo(String path, String singer, String musicName,String url) {
		try {
			mService.SetInfo(path, singer, musicName, url);
		} catch (Exception e) {
		}
	}

	public void downloadMusic() {
		// The network is checked first; without a connection the user only sees a toast.
		if (TuitaCommand.isNetAvaible(mActivity)) {
			try {
				if (mService != null) {
					mService.download();
				}
			} catch (RemoteException e) {
				
			}
		} else {
			Prompt.toast(mActivity, "网络链接出错");
		}
	}

	public void downloadMusic(String mPlayUrlBuf, String mSinger,
			String mMusicName) {
		if (TuitaCommand.isNetAvaible(mActivity)) {
			// An empty download URL only shows a toast and starts no task.
			if(TextUtils.isEmpty(mPlayUrlBuf)){
				Prompt.toast(mActivity, "下载地址获取失败");
			}else{
				// Without a name, the file's own name without its extension (SystemNotifier adds that).
				mMusicName = TextUtils.isEmpty(mMusicName) ? FileUtil.getFileName(URLUtil.trimParams(mPlayUrlBuf)).replaceFirst("\\.[^.]*$", "") : mMusicName;
				// An empty singer is replaced by a default label. The task name is "singer_name",
				// for example with a file name "a.b.mp3" the name part becomes "a.b".
				mSinger = TextUtils.isEmpty(mSinger) ? "未知歌手" : mSinger;
				SystemNotifier.addMultiDownlaodTask(mActivity, mPlayUrlBuf, mSinger + "_"
						+ mMusicName, 1, false);
			}
		} else {
			Prompt.toast(mActivity, "网络链接出错");
		}
	}

	/**
	 * Takes over playback. If MusicActivity holds a service, its UI is paused, that service is
	 * released and its static fields are cleared, so only this service plays.
	 */
	public void musicPlay() {
		try {
			if (MusicActivity.mService != null) {
				MusicActivity.pauseUI();
				MusicActivity.mService.releae();
				MusicActivity.mService = null;
				MusicActivity.mToken = null;
			} 
			if(mService != null) {
				// Status 1 is stopped and then played again, and status 0 is just played. Any
				// other status does nothing.
				if (mService.musicStatus() == 1) {
					mService.stop();
					mService.play();
				} else if (mService.musicStatus() == 0) {
					mService.play();
				}
			}
		} catch (RemoteException e) {
			
		}
	}
	/**
	 * Returns 0 when the call fails, which cannot be told apart from a real status 0.
	 */
	public int musicStatus(){
		int mPlayStatus = 0;
		try {
			mPlayStatus = mService.musicStatus();
		} catch (Exception e) {
		}
		return mPlayStatus;
	}
	public void musicPause(){
		try {
			mService.pause();
		} catch (Exception e) {
		}
	}

    /**
     * 播放音乐
     */
    public boolean playMusic(String url) {
        // After a finished or stopped track too, the player must be reset before a new source.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            // The finished player is released. The field is cleared only if it still points at mp,
            // so a newer player created meanwhile is kept.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    if (mMediaPlayer == mp) {
                        mMediaPlayer = null;
                    }
                }
            });
        } else {
            mMediaPlayer.reset();
        }
        // ret turns false if setDataSource, prepare or start throws. prepare is synchronous and
        // blocks the caller until the source is ready.
        boolean ret = true;
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public void stopMusic() {
        // stop is called only while playing. release and null then make the next playMusic build a
        // fresh player with its listener.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    
}
