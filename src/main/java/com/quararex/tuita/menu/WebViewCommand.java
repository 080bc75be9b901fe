/*
 * Adds image handling to a WebView: a short tap on an image opens it in an image viewer, and a
 * long press on an image shows a context menu to view it, copy its link or download it. The
 * constructor registers the view for context menus and installs a touch listener that spots taps.
 * Both paths read the WebView hit-test result, skip file URLs, and act only on image hits. The
 * inner listener classes share the outer activity for network checks, toasts and starting
 * activities. The host activity must forward its onCreateContextMenu calls to this object.
 */
package com.quararex.tuita.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.quararex.tuita.R;
import com.quararex.tuita.activity.ViewImageActivity;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.SystemNotifier;
import com.quararex.tuita.ui.Prompt;

public class WebViewCommand {

    private static final String LOG_TAG = "WebViewContextMenu";
    Activity        mActivity;
    WebView         mWebView;
    /**
     * True from ACTION_DOWN until release, a drag past 10 px, or context-menu creation, so a long
     * press that opened the menu is not also treated as a tap when the finger lifts.
     */
    boolean         mTouchDown = false;

    public WebViewCommand(Activity act, WebView wv) {
        mActivity = act;
        mWebView = wv;

        // Make the host Activity responsible for creating our context menus
        mActivity.registerForContextMenu(wv);
        mWebView.setClickable(true);
        mWebView.setOnTouchListener(new OnTouchListener() {
            float mX = 0;
            float mY = 0;
            Handler mHander = new Handler();
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mX = event.getX();
                    mY = event.getY();
                    mTouchDown = true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mTouchDown) {
                        // Example: down at (100,100), up at (105,92) gives dx 5 and dy 8, both
                        // under 10, so it is a tap. viewImage is posted, so it runs after this
                        // event has finished dispatching.
                        if (Math.abs(event.getX() - mX) < 10 && Math.abs(event.getY() - mY) < 10) {
                            mHander.post(new Runnable() {
                                public void run() {
                                    viewImage();
                                }
                            });
                        }
                        mTouchDown = false;
                    }
                }
                else {
                    if (mTouchDown) {
                        // A move of more than 10 px on either axis cancels the tap. A move of
                        // exactly 10 does not cancel it, but a release 10 px away still fails the
                        // under-10 test.
                        if (Math.abs(event.getX() - mX) > 10 || Math.abs(event.getY() - mY) > 10) {
                            mTouchDown = false;
                        }
                    }
                }
                // Returning false leaves the event to the WebView, so scrolling and link clicks
                // keep working.
                return false;
            }
        });

    }

    /**
     * Clearing mTouchDown first stops the coming release from also opening the image. Only an
     * image hit inflates the menu, with the image URL as the header and bound to each of the three
     * items.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        mTouchDown = false;
        if (!(v instanceof WebView)) {
            return;
        }

        WebView webview = (WebView) v;
        if (webview != mWebView) {
            return;
        }

        /*
         * This is the Menu created when you perform a long-press on an
         * image in the WebView.
         */
        WebView.HitTestResult result = webview.getHitTestResult();
        if (result == null) {
            return;
        }

        int type = result.getType();
        String url = result.getExtra();
        // isLocalUrl returns false for null, so a null extra does not stop here.
        if (isLocalUrl(url)) {
            return;
        }

        switch (type) {
        case WebView.HitTestResult.UNKNOWN_TYPE:
        case WebView.HitTestResult.EDIT_TEXT_TYPE:
            break;
        case WebView.HitTestResult.IMAGE_TYPE:
            mActivity.getMenuInflater().inflate(R.menu.context_menu_webview, menu);
            menu.setHeaderTitle(result.getExtra());
            menu.findItem(R.id.view_image).setOnMenuItemClickListener(new ViewImage(result.getExtra()));
            menu.findItem(R.id.copy_link).setOnMenuItemClickListener(new Copy(result.getExtra()));
            menu.findItem(R.id.download_image).setOnMenuItemClickListener(new Download(result.getExtra()));
            break;
        default:
            // do nothing
        } // end switch
    }

    /**
     * Opens the tapped image directly with the same checks as the context menu. ViewImage's
     * handler returns true on every branch, so this returns true for any non-local image hit, even
     * when only a failure toast is shown.
     */
    public boolean viewImage() {
        WebView webview = mWebView;
        WebView.HitTestResult result = webview.getHitTestResult();
        if (result == null) {
            return false;
        }

        int type = result.getType();
        String url = result.getExtra();
        if (isLocalUrl(url)) {
            return false;
        }

        boolean success = false;
        switch (type) {
        case WebView.HitTestResult.UNKNOWN_TYPE:
        case WebView.HitTestResult.EDIT_TEXT_TYPE:
            break;
        case WebView.HitTestResult.IMAGE_TYPE:
            // The menu item argument is unused by ViewImage, so null is passed.
            success = new ViewImage(result.getExtra()).onMenuItemClick(null);
            break;
        default:
            break;
        }
        return success;
    }

    String getOriginUrl(String url) {
        int lenth = url.length();
        String suffix = url.substring(lenth - 8, lenth).toString().toLowerCase().trim();
        if (suffix.equals("-400.jpg")) {
            url = url.substring(0, lenth - 8) + ".jpg";
        }
        else if (suffix.equals("-200.jpg")) {
            url = url.substring(0, lenth - 8) + ".gif";
        }
        return url;
   }
    
    /**
     * Copies the given text to the clipboard when its menu item is clicked.
     */
    private class Copy implements OnMenuItemClickListener {
        private CharSequence    mText;

        public boolean onMenuItemClick(MenuItem item) {
            copy(mText);
            return true;
        }
        
        public Copy(CharSequence toCopy) {
            mText = toCopy;
        }
    }
    
    /**
     * The URL is converted with getOriginUrl when the listener is built. A click queues that URL
     * with SystemNotifier if TuitaCommand reports the network up, and otherwise shows a toast.
     */
    private class Download implements OnMenuItemClickListener {
        private String    mUrl;

        public boolean onMenuItemClick(MenuItem item) {
	    if(TuitaCommand.isNetAvaible(mActivity)) {
           	SystemNotifier.addDownlaodTask(mUrl, "");
	    } else {
		Prompt.toast(mActivity, "网络链接出错");
            }
            return true;
        }
        
        public Download(String toDownload) {
            mUrl = getOriginUrl(toDownload);
        }
    }
    

    /**
     * Checks the network first, then accepts only http or https URLs, per URLUtil.isNetworkUrl,
     * before passing the URL as the "url" extra to ViewImageActivity.
     */
    private class ViewImage implements OnMenuItemClickListener {
        private CharSequence    mText;

        public boolean onMenuItemClick(MenuItem item) {
            if( !TuitaCommand.isNetAvaible(mActivity) ) {
            	Prompt.toast(mActivity, "网络链接失败，请打开你的网络链接");
            } else {
            	if( URLUtil.isNetworkUrl(mText.toString()) ) {
	            	Intent intent = new Intent(mActivity,ViewImageActivity.class);
        	    	intent.putExtra("url", mText);
                        mActivity.startActivity(intent);
            	} else {
                        Prompt.toast(mActivity, "图片下载失败，连接地址错误");
		}
            }
            return true;
        }
        
        public ViewImage(CharSequence url) {
            mText = url;
        }
    }

    /**
     * Any URL starting with "file" counts as local, and null does not.
     */
    boolean isLocalUrl(String url) {
        if (url == null) {
            return false;
        }
        else {
            return url.startsWith("file") ? true : false;
        }
    }
    /**
     * Any exception while copying is logged and swallowed, so a failed copy does not end the menu
     * click.
     */
    private void copy( CharSequence text ) {
        try {
            ClipboardManager cm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            if( cm != null) {
                cm.setText(text);
            }
        } catch(Exception e) {
            // Just couldn't copy the text
            Log.e(LOG_TAG, "Copy failed", e);
        }
    }
}
