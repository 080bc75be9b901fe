/*
 * Drives a caller-supplied WebView that shows one URL. initWebView(true) enables JavaScript,
 * exposes a JSInterface to the page as "jsUse" and turns JS confirm() calls into native dialogs.
 * It sends every link click either outside through TuitaCommand.openOutside or to a new
 * WebPageActivity, so the page itself never navigates. After each page finishes loading,
 * setThemeBg pushes the user's theme colour into the page through a javascript: URL.
 */
package com.quararex.tuita.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.tuita.R;
import com.quararex.tuita.activity.HomeActivity;
import com.quararex.tuita.activity.WebPageActivity;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.misc.Refreshable;
import com.quararex.webview.CacheManagerUtil;

public class WebViewBase implements Refreshable {
    /**
     * Set once by the constructor; it is the only page this instance loads directly.
     */
    private String  mUrl;
    public Context  mCtx;
    public WebView  mWebView;
    /** The page's bridge; the host passes it the text of the input box (jsUse.doInput). */
    public JSInterface mJsUse;

    public WebViewBase(Context context, WebView webView, String url) {
        this.mCtx = context;
        this.mWebView = webView;
        this.mUrl = url;
    }

    /* ----------------------------------- WebView ----------------------------------- */
    /**
     * configuration of webview
     */
    public void initWebView(boolean isRefresh) {
        // All setup happens only when isRefresh is true; initWebView(false) leaves the WebView
        // untouched and loads nothing.
        if (isRefresh) {
            CacheManagerUtil.clearCacheFolder(mCtx.getCacheDir(), System.currentTimeMillis(), 2);
            WebSettings webSettins = mWebView.getSettings();
            webSettins.setJavaScriptEnabled(true);
            webSettins.setJavaScriptCanOpenWindowsAutomatically(false);
            // don't allow zoom
            webSettins.setSupportZoom(false);
            // close multi-window
            webSettins.setSupportMultipleWindows(false);

            this.mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            this.mWebView.setDrawingCacheEnabled(true);

            this.mWebView.setNetworkAvailable(true);

            // Support JS call Java
            this.mWebView.setFocusableInTouchMode(true);
            // mCtx is cast to Activity, so the constructor's context must be an Activity or this
            // line throws ClassCastException.
            this.mJsUse = new JSInterface((Activity) mCtx, mWebView, HomeActivity.EDIT_REQUEST_CODE);
            // Page scripts reach the bridge through the global name jsUse.
            this.mWebView.addJavascriptInterface(mJsUse, "jsUse");

            // chrome event client
            this.mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(view.getContext()).setTitle("提示").setMessage(message).setPositiveButton(
                        "确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                                dialog.dismiss();

                            }
                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                            dialog.dismiss();
                        }
                    }).create().show();
                    return true;
                }
            });
            // event client
            this.mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Both branches return true, so a clicked link never replaces the current
                    // page; it opens either externally or in WebPageActivity, which gets the
                    // address as the "url" extra.
                    if (TuitaCommand.openOutside(mCtx, url))
                        return true;
                    Intent intent = new Intent(WebViewBase.this.mCtx, WebPageActivity.class);
                    intent.putExtra("url", url);
                    WebViewBase.this.mCtx.startActivity(intent);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Lets images from the network load once the page is done.
                    view.getSettings().setBlockNetworkImage(false);
                    // The theme is read again on every page load, so a theme changed in settings
                    // shows on the next load.
                    int skinId = UserSettingManager.getTheme();
                    setThemeBg(skinId);
                    setThemeBg(skinId);
                }
            });
            this.mWebView.loadUrl(mUrl);
            this.mWebView.loadUrl(mUrl);
        }
    }
    
    /**
     * Maps skinType 0 to theme_0, 1 to theme_1 and any other value to theme_2. It strips the first
     * three characters of the colour resource's string and prepends "#", so a string such as
     * #ff336699 becomes #336699, without its alpha byte. It then runs
     * tuita.page.theme.background("#336699") in the page. Any exception is discarded, leaving the
     * page background as it was.
     */
    public void setThemeBg(int skinType) {
        try {
            String colorStr = "#" + mCtx.getResources().getString(R.color.theme_0).substring(3);
            String skinStr = "javascript: tuita.page.theme.background(\"" + colorStr + "\")";
            if (skinType == 0) {
                mWebView.loadUrl(skinStr);
            } else if (skinType == 1) {
                colorStr = "#" + mCtx.getResources().getString(R.color.theme_1).substring(3);
                skinStr = "javascript: tuita.page.theme.background(\"" + colorStr + "\")";
                mWebView.loadUrl(skinStr);
            } else {
                colorStr = "#" + mCtx.getResources().getString(R.color.theme_2).substring(3);
                skinStr = "javascript: tuita.page.theme.background(\"" + colorStr + "\")";
                mWebView.loadUrl(skinStr);
            }

        } catch (Exception e) {
        }
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

    @Override
    public void refresh(boolean userCache) {
    }

}
