/*
 * Shows a web page whose URL arrives in the launching Intent, first storing one cookie taken from
 * an optional JSON extra with "url" and "value" fields. initWebView binds and configures mWebView
 * before the URL is read. It enables JavaScript, exposes a JSInterface to the page as "jsUse"
 * whose close callback sets the activity result and finishes, and routes every navigation through
 * TuitaCommand.openOutside. The back key walks the WebView history unless DEFAULT_BACK is set.
 * onDestroy clears caches and destroys the WebView, and refresh reloads the same URL.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import com.quararex.tuita.misc.Refreshable;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.webview.CacheManagerUtil;

import org.json.JSONObject;

public class BindPageActivity extends ActivityBase implements Refreshable {
    /**
     * Intent extra keys read in onCreate; BindTwitterActivity fills URL, DEFAULT_BACK and COOKIE
     * when it opens a bind page.
     */
    public static class Param {
        public static final String DEFAULT_BACK = "default_back";
        public static final String REFRESHABLE = "refreshable";
        public static final String URL = "url";
        public static final String COOKIE = "cookie";
    }

    /**
     * Loaded once in onCreate and again by each refresh; onDestroy also passes it to CacheManager.
     */
    private String mUrl;
    /**
     * Set to null in onDestroy, which is why onKeyDown and refresh check it before use.
     */
    public WebView mWebView;
    /**
     * When true the back key gets the base class handling instead of stepping back through web
     * history.
     */
    private boolean mDefaultBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_share_item, "推他-单条页");
        // Runs before the URL check, so even when onCreate finishes early the WebView is
        // configured, and onDestroy still tears it down.
        initWebView();
        Intent data = getIntent();
        mUrl = data.getStringExtra(Param.URL);

        if (TextUtils.isEmpty(mUrl)) {
            finish();
            return;
        }

        // 设置cookie
        String cookie = data.getStringExtra(Param.COOKIE);
        // Expects JSON such as {"url": server, "value": token}; a parse error or a missing field
        // is caught and printed, and the page then loads without the cookie. sync() stores the
        // cookie before loadUrl below, so the first request can carry it.
        if (cookie != null) {
            try {
                JSONObject obj = new JSONObject(cookie);
                String url = obj.getString("url");
                String value = obj.getString("value");
                CookieSyncManager.createInstance(this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(url, value);
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mDefaultBack = data.getBooleanExtra(Param.DEFAULT_BACK, false);
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void setThemeBg(int theme) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Caches are cleared while the WebView still exists, then destroy() is called; mWebView is
        // nulled last so later key or refresh calls see null.
        CacheManager.cacheDisabled();
        CacheManagerUtil.clearCacheFolder(getCacheDir(), System.currentTimeMillis(), 2);
        if (mWebView != null) {
            CacheManager.getCacheFile(mUrl, null);
            mWebView.clearCache(true);
            mWebView.destroyDrawingCache();
            mWebView.clearHistory();
            mWebView.destroy();
        }
        mWebView = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when DEFAULT_BACK is false and the WebView is alive: go back one page if history
        // allows, otherwise clear the cache folder and finish. Both paths consume the event.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !mDefaultBack && (mWebView != null)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                CacheManagerUtil.clearCacheFolder(getCacheDir(), System.currentTimeMillis(), 1);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    protected void initWebView() {
        mWebView = (WebView) findViewById(R.id.webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        mWebView.setInitialScale(80);
        settings.setSupportMultipleWindows(false);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setDrawingCacheEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.setFocusableInTouchMode(true);
        // The close callback passes a result code to setResult before finishing;
        // BindTwitterActivity reads code 1 as a successful bind.
        JSInterface jsinterface = new JSInterface(BindPageActivity.this, mWebView, -1);
        jsinterface.setOnCloseListener(new JSInterface.OnCloseListener() {

            @Override
            public void onClose(int resultCode) {

                setResult(resultCode);
                finish();
            }
        });
        mWebView.addJavascriptInterface(jsinterface, "jsUse");
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                    Message resultMsg) {
                // A window opened by a user gesture gets resultMsg sent straight back to its
                // target and is reported as handled; other requests use the default behaviour.
                if (userGesture) {
                    resultMsg.sendToTarget();
                    return true;
                } else {
                    return super.onCreateWindow(view, dialog, userGesture, resultMsg);
                }
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                    final JsResult result) {
                // Shows the page's confirm() as a native dialog: the OK button confirms, while the
                // cancel button and a dialog cancel both call result.cancel(). Returning true
                // tells the WebView this dialog owns the JsResult.
                new AlertDialog.Builder(view.getContext()).setTitle("提示").setMessage(message)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        }).create().show();

                return true;
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is offered to TuitaCommand.openOutside first; if it returns
                // false the URL loads in this same WebView. Returning true in both cases keeps the
                // WebView's default handling out.
                if (!TuitaCommand.openOutside(view.getContext(), url))
                    view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reapplies the current theme after each page load; setThemeBg is empty in this
                // class.
                int theme = UserSettingManager.getTheme();
                setThemeBg(theme);
            }

        });
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public void refresh(boolean onlyUseCache) {
        // onlyUseCache is not used; the view is blanked and then mUrl is loaded again. After
        // onDestroy has nulled the WebView the activity just finishes.
        if (mWebView != null) {
            mWebView.loadUrl("about:blank");
            mWebView.loadUrl(mUrl);
        } else {
            finish();
        }
    }

}
