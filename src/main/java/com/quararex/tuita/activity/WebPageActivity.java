/*
 * Shows one web page inside a WebView, with the address, a cookie, the back-key mode and a refresh
 * flag taken from Intent extras in onCreate. onStart binds to the player service and onStop
 * unbinds it. The connection stores the service binder in the static JSInterface.mService, which
 * both the page's "jsUse" bridge and onDestroy use. When a page finishes loading, the user's theme
 * colour is pushed into it through a javascript: URL, and the back key walks the WebView history
 * before closing. onDestroy blanks and destroys the WebView, then releases the service if nothing
 * is playing.
 */
package com.quararex.tuita.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CacheManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.tuita.R;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.menu.WebViewCommand;
import com.quararex.tuita.misc.Refreshable;
import com.quararex.tuita.service.ITuitaPlayerService;
import com.quararex.tuita.service.TuiTaMusicUtils;
import com.quararex.tuita.service.TuitaPlayerService;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.webview.CacheManagerUtil;

import org.json.JSONObject;

public class WebPageActivity extends ActivityBase implements Refreshable {
	/**
	 * Keys of the Intent extras read in onCreate; when absent, REFRESHABLE defaults to true and
	 * DEFAULT_BACK to false.
	 */
	public static class Param {
		public static final String URL = "url";
		public static final String REFRESHABLE = "refreshable";
		public static final String DEFAULT_BACK = "default_back";
		public static final String COOKIE = "cookie";
	}

    public WebView mWebView;
    private String url;
    /**
     * Static, so every instance shares one token; it is set on each onStart and set to null in
     * onDestroy.
     */
    public static TuiTaMusicUtils.ServiceToken mToken = null;

    /**
     * When true, onKeyDown leaves the back key to the base class instead of walking the page
     * history.
     */
    private boolean mDefaultBack = false;
    private JSInterface jsInterface;
    private boolean mRefreshable = true;

    @Override
    public void onStart() {
        super.onStart();
        // Bind to Service
        mToken=TuiTaMusicUtils.bindToService(this, osc);
    }

    @Override
    public void onStop() {
        // Releases the bind of onStart; the service plays on, as it was started too
        if (mToken != null)
            unbindService(osc);
        super.onStop();
    }

    /**
     * Sets JSInterface.mService to the bound player service on connect and back to null on
     * disconnect.
     */
    private ServiceConnection osc = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder obj) {
        	JSInterface.mService = ITuitaPlayerService.Stub.asInterface(obj);
            try {
                JSInterface.mService.isPlaying();
            } catch (RemoteException ex) {
            }

        }

        public void onServiceDisconnected(ComponentName classname) {
        	JSInterface.mService = null;

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Intent intent = getIntent();
        url = intent.getStringExtra(Param.URL);
        // Without a URL there is nothing to show, so the activity closes before any view is set
        // up.
        if (url == null) {
			finish();
			return;
		}
        
        // If the URL extra equals TuitaPlayerService.mServiceStarted, the page shown is
        // TuitaPlayerService.mWebUrl instead.
        if(url.equals(TuitaPlayerService.mServiceStarted)){
        	url =TuitaPlayerService.mWebUrl;
        }
        
        // The cookie extra is a JSON object with "url" and "value" strings, and the value is set
        // for that URL and synced before the page loads. A malformed object or a missing key only
        // prints the stack trace, and the page still loads without the cookie.
        String cookie = intent.getStringExtra(Param.COOKIE);
        if (cookie != null) {
			try {
				JSONObject json = new JSONObject(cookie);
				String cookieUrl = json.getString("url");
				String value = json.getString("value");
				// CookieSyncManager.getInstance fails unless createInstance has run first, so the
				// order of these two calls matters.
				CookieSyncManager.createInstance(this);
				CookieManager.getInstance().setCookie(cookieUrl, value);
				CookieSyncManager.getInstance().sync();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
		mDefaultBack = intent.getBooleanExtra(Param.DEFAULT_BACK, false);
		mRefreshable  = intent.getBooleanExtra(Param.REFRESHABLE, true);

        // The layout must be set before initWebView looks up R.id.webview, and both must come
        // before the context menu helper and loadUrl, which use mWebView.
        setView(R.layout.activity_webpage, "推他-单条页");
        initWebView();

        mContextMenu = new WebViewCommand(this, mWebView);
        mWebView.loadUrl(url);
    }

	/**
	 * 设置主题
	 */
	@Override
	public void setThemeBg(int theme){
		// The colour resource text loses its first three characters and gets "#" back, so
		// "#ff336699" becomes "#336699". Theme 0 uses theme_0, theme 1 uses theme_1, and any other
		// value uses theme_2. The result calls the page's tuita.page.theme.background function,
		// which is why it is sent from onPageFinished.
		String bgStr = "#"+getResources().getString(R.color.theme_0).substring(3);
		String jsBg=  "javascript: tuita.page.theme.background(\"" + bgStr + "\")";

		if (theme == 0) {
			jsBg = "javascript: tuita.page.theme.background(\"" + bgStr + "\")";
			mWebView.loadUrl(jsBg);
		}else if (theme == 1) {
			bgStr = "#"+getResources().getString(R.color.theme_1).substring(3);
			jsBg= "javascript: tuita.page.theme.background(\"" + bgStr + "\")";
			mWebView.loadUrl(jsBg);
		}else{
			bgStr = "#"+getResources().getString(R.color.theme_2).substring(3);
			jsBg= "javascript: tuita.page.theme.background(\"" + bgStr + "\")";
			mWebView.loadUrl(jsBg);
		}
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// Turns off the WebView cache and runs CacheManagerUtil.clearCacheFolder on the app's
    	// cache directory with the current time, before the WebView is torn down.
    	CacheManager.cacheDisabled();
    	CacheManagerUtil.clearCacheFolder(getCacheDir(), System.currentTimeMillis(), 2);
    	
        // Loads a blank page and clears the cache, history and drawing cache. It then destroys the
        // WebView and sets the field to null, so later code such as onKeyDown sees null.
        if(mWebView != null) {
        	mWebView.loadUrl("about:blank");
        	mWebView.loadUrl("about:blank");
        	CacheManager.getCacheFile(url, null);
        	mWebView.clearCache(false);
        	mWebView.setDrawingCacheEnabled(false);
        	mWebView.destroyDrawingCache();
            mWebView.clearHistory();
            mWebView.destroy();
            mWebView = null;
        }

        try {
            // 释放
        	if(mToken != null ){
            	mToken = null;
            	System.gc();
            }
        	
            // The player service is released only when it is bound and not playing, so music that
            // is playing keeps going after the page closes.
            if(JSInterface.mService != null){
        		if(!JSInterface.mService.isPlaying() && JSInterface.mService != null){
            		JSInterface.mService.releae();
            	}
        	}
        } catch (RemoteException e) {
			e.printStackTrace();
		}

        super.onDestroy();
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    }
    
    /** The text of the page's input box (InputActivity) goes back to the page. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one given to JSInterface in initWebView. A cancelled result
        // still reaches the page with false, but a null Intent is dropped.
        if (requestCode == HomeActivity.EDIT_REQUEST_CODE && data != null) {
            jsInterface.doInputCallback(resultCode == RESULT_OK, data.getStringExtra("content"));
        }
    }

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// With history, back goes one page back; with none, the cache folder is cleared and the
    	// activity finishes, and both cases consume the key. If mDefaultBack is set or the WebView
    	// is gone, the base class handles the key.
    	if (keyCode == KeyEvent.KEYCODE_BACK && !mDefaultBack) {
    		if(mWebView != null) {
    			if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                } else {
                	CacheManagerUtil.clearCacheFolder(getCacheDir(), System.currentTimeMillis(), 1);
                	
	            	finish();
	            	return true;
                }
            }
    	}

    	return super.onKeyDown( keyCode, event);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Context menu
    ///////////////////////////////////////////////////////////////////////////
    
    WebViewCommand mContextMenu;
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Delegates to the WebViewCommand created in onCreate, so mContextMenu must be set before
		// any context menu opens.
		mContextMenu.onCreateContextMenu(menu, v, menuInfo);
	}
    
    ///////////////////////////////////////////////////////////////////////////
    // One webview
    ///////////////////////////////////////////////////////////////////////////
    
    @SuppressLint("SetJavaScriptEnabled") 
	@SuppressWarnings({ "deprecation"})
    protected void initWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();

        // JavaScript is on for the page and the "jsUse" bridge, pages cannot open windows by
        // themselves, and zoom and multiple windows are off.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);
        
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        mWebView.setDrawingCacheEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.setFocusableInTouchMode(true);
        
        // 添加webviewjavascript调用
        jsInterface = new JSInterface(this, mWebView, HomeActivity.EDIT_REQUEST_CODE);
		// When the page asks to close through the bridge, its action value becomes this activity's
		// result code before finishing.
		jsInterface.setOnCloseListener(new JSInterface.OnCloseListener() {

			@Override
			public void onClose(int action) {
				setResult(action);
				finish();
			}
		});
        mWebView.addJavascriptInterface(jsInterface, "jsUse");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // A window request that comes from a user gesture is accepted by sending the
                // result message at once; other requests get the default handling.
                if (userGesture) {
                    resultMsg.sendToTarget();
                    return true;
                } else {
                    return super.onCreateWindow(view, dialog, userGesture, resultMsg);
                }
            }
            
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // Replaces the page's confirm() with a native dialog. Every way out (OK, cancel,
                // or dismissing the dialog) answers the JsResult, so the waiting script always
                // gets a reply. Returning true tells the WebView the dialog is handled here.
                new AlertDialog.Builder(view.getContext())
                    .setTitle("提示")
                    .setMessage(message)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
            
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                            
                        }
                    })
                    .create().show();
                    return true;
            }

        });

        mWebView.setWebViewClient(new WebViewClient() {
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // TuitaCommand.openOutside decides whether the link leaves the app; if it returns
                // false, the link loads in this WebView. Returning true in both cases keeps the
                // WebView from also loading it by its own default handling.
                if (!TuitaCommand.openOutside(view.getContext(), url))
                    view.loadUrl(url);
                return true;
            }
            
            @Override 
            public void onPageFinished(WebView view, String url) {
            	super.onPageFinished(view, url);
            	

            	// The theme is read after each page finishes, so the page's own script exists when
            	// setThemeBg calls into it.
            	int theme = UserSettingManager.getTheme();
        		setThemeBg(theme);
        		
        		setThemeBg(theme);
        		
            }
        });
    }

	@Override
	public boolean isRefreshable() {
		return mRefreshable;
	}

	@Override
	public void refresh(boolean cache) {
		// With no network, only a toast is shown and the current page stays. Otherwise the refresh
		// flag is set on JSInterface and the in-memory cache is cleared (false keeps disk files).
		// The start URL is then loaded again, not whatever page the user has navigated to.
		if(!TuitaCommand.isNetAvaible(this)){
			Prompt.toast(this, "网络不可用");
		}else{
			JSInterface.setWebViewRefresh(true);
			mWebView.clearCache(false);
			mWebView.loadUrl(url);
			mWebView.loadUrl(url);
		}
		
	}
}
