/*
 * Shows a web page in a `WebView` through `WebViewBase`, using the `Param.URL` extra of the
 * launching intent. A `LoginController` observer is registered in `onCreate` and removed in
 * `onDestroy`; on logout it clears the dashboard refresh flag and closes the screen. `onNewIntent`
 * re-reads the extras, can reinitialise the page and sends the user to login when nobody is logged
 * in. Text from `InputActivity` comes back through `onActivityResult` and is passed to the page's
 * input callback. Power saving and refresh act on the page through JavaScript URLs and reloads.
 */
package com.quararex.tuita.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.menu.WebViewCommand;
import com.quararex.tuita.misc.PowerSavable;
import com.quararex.tuita.misc.Refreshable;
import com.quararex.tuita.misc.ThemeAble;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.WebViewBase;

public class HomeActivity extends ActivityBase implements PowerSavable, Refreshable, ThemeAble {
	/**
	 * `onActivityResult` forwards only results that carry this code (4095).
	 */
	public static final int EDIT_REQUEST_CODE = 0xFFF;
	WebViewBase webView;
	private WebView mWebView;
	private String mUrl;
	ProgressDialog pd;
	WebViewCommand mContextMenu;
	boolean isHome = true;
	boolean isMess = true;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the stored one so that `processExtraData` reads its extras
		// rather than those of the first launch.
		setIntent(intent);
		processExtraData();
		if (!LoginController.isLogined()) {
			Intent inten = new Intent(HomeActivity.this, LoginActivity.class);
			startActivity(inten);
		}
	}

	private void processExtraData() {
		Intent intent = getIntent();
		mUrl = intent.getStringExtra(Param.URL);
		// The flag defaults to false, so the page is reinitialised only when the intent explicitly
		// sets `Param.isRefresh` to true.
		isHome = intent.getBooleanExtra(Param.isRefresh,false);
		if (isHome) {
			webView.initWebView(TuitaApplication.getDashboardRefresh());
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrl = getIntent().getStringExtra(Param.URL);
		// Registered before the URL check, so the observer exists even when the screen finishes at
		// once; `onDestroy` removes it.
		LoginController.addObserver(mObserver);
		if (mUrl == null) {
			finish();
		}
		
		setContentView(R.layout.activity_webpage);
		mWebView = (WebView) findViewById(R.id.webview);

		webView = new WebViewBase(this, mWebView,mUrl);
		webView.initWebView(true);

		mContextMenu = new WebViewCommand(this, mWebView);
	}

	@Override
	public void setThemeBg(int skinID) {
		webView.setThemeBg(skinID);
	}

	/** The text of the page's input box (InputActivity) goes back to the page. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == EDIT_REQUEST_CODE && data != null) {
			// `InputActivity` returns the text in `content` both on post (`RESULT_OK`, passed as
			// true) and on cancel (passed as false). Results without data, such as after the back
			// key or the egg-text path, are skipped by the null check.
			webView.mJsUse.doInputCallback(resultCode == RESULT_OK, data.getStringExtra("content"));
		}
	}

	private LoginController.Observer mObserver = new LoginController.Observer(){

		@Override
		public void onLogoutEnd(boolean suc) {
			TuitaApplication.setDashboardRefresh(false);
			finish();
		}
		
	};
	

	@Override
	protected void onDestroy() {
		LoginController.removeObserver(mObserver);
		// Argument false clears only the in-memory cache; the WebView itself is destroyed last,
		// after its cache and history are cleared.
		mWebView.clearCache(false);
		mWebView.destroyDrawingCache();
		mWebView.clearHistory();
		mWebView.destroy();

		super.onDestroy();
	}

	@Override
	public void savePower(boolean save) {
		if (mWebView != null) {
			if (save) {
				mWebView.loadUrl("javascript:tuita.page.theme.savePower()");
			} else {
				mWebView.loadUrl("javascript:tuita.page.theme.defaultMode()");
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		mContextMenu.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Intent extra keys; `isRefresh` is read by `processExtraData`.
	 */
	public static class Param {
		public static final String URL = "url";
		public static final String isRefresh = "hfresh";
		public static final String isMessRefresh = "mfresh";
	}

	@Override
	public boolean isRefreshable() {
		return true;
	}

	@Override
	public void refresh(boolean isHard) {
		// Without a network connection, only a toast is shown and the page is left as it is.
		if (!TuitaCommand.isNetAvaible(this)) {
			Prompt.toast(this, "网络不可用");
			return;
		}

		// Tells `JSInterface` that the coming load is a refresh before the cache is cleared and
		// the URL reloaded.
		JSInterface.setWebViewRefresh(true);
		mWebView.clearCache(false);
		mWebView.loadUrl(mUrl);
		mWebView.loadUrl(mUrl);
	}

	@Override
	public boolean isChangeTheme() {
		return false;
	}

}
