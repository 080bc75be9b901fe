package com.quararex.tuita.activity;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;

import com.quararex.tuita.R;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.menu.WebViewCommand;
import com.quararex.tuita.misc.PowerSavable;
import com.quararex.tuita.misc.Refreshable;
import com.quararex.tuita.misc.ThemeAble;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.WebViewBase;

/**
 * One discover tag on its own screen, opened from a user tag of the share tab. The page is the
 * "url" extra, an explore page with the tag after the '#'.
 */
public class DiscoverItem extends ActivityBase implements PowerSavable, Refreshable, ThemeAble {
	WebViewBase webView;
	private WebView mWebView;
	private String mUrl;
	WebViewCommand mContextMenu;

	public static class Param {
		public static final String URL = "url";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUrl = getIntent().getStringExtra(Param.URL);
		if (mUrl == null) {
			finish();
			return;
		}

		setView(R.layout.activity_webpage, "推他-发现");
		mWebView = (WebView) findViewById(R.id.webview);

		webView = new WebViewBase(this, mWebView, mUrl);
		webView.initWebView(true);

		mContextMenu = new WebViewCommand(this, mWebView);
	}

	@Override
	public void setThemeBg(int skinID) {
		if (webView != null) {
			webView.setThemeBg(skinID);
		}
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null) {
			mWebView.clearCache(false);
			mWebView.destroyDrawingCache();
			mWebView.clearHistory();
			mWebView.destroy();
		}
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

	@Override
	public boolean isRefreshable() {
		return true;
	}

	@Override
	public void refresh(boolean isHard) {
		if (!TuitaCommand.isNetAvaible(this)) {
			Prompt.toast(this, "网络不可用");
			return;
		}

		JSInterface.setWebViewRefresh(true);
		mWebView.clearCache(false);
		mWebView.loadUrl(mUrl);
	}

	@Override
	public boolean isChangeTheme() {
		return false;
	}

}
