package com.quararex.tuita.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;

import com.quararex.tuita.R;
import com.quararex.tuita.cmd.TuitaCommand;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.menu.WebViewCommand;
import com.quararex.tuita.misc.PowerSavable;
import com.quararex.tuita.misc.Refreshable;
import com.quararex.tuita.misc.ThemeAble;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.WebViewBase;

import org.json.JSONArray;

/**
 * 发现页签, the embedded tab 3 of MultiTableActivity. It shows the explore page; the page gets
 * the discover tag order (DiscoverOrderActivity) as a JSON array through jsUse.getHtmlParam().
 */
public class DiscoverActivity extends ActivityBase implements PowerSavable, Refreshable, ThemeAble {
	private static final String DISCOVER_URL = "file:///android_asset/webview/explore.html";

	/** The page shown; DiscoverItem shows one tag's explore page. */
	protected String mUrl = DISCOVER_URL;
	WebViewBase webView;
	private WebView mWebView;
	WebViewCommand mContextMenu;

	public static class Param {
		/**
		 * True when the tab is tapped again while shown; the page is then told to refresh.
		 */
		public static final String FRESH = "fresh";
	}

	private LoginController.Observer mObserver = new LoginController.Observer() {

		@Override
		public void onLogoutEnd(boolean suc) {
			finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginController.addObserver(mObserver);
		showPage();
		mWebView = (WebView) findViewById(R.id.webview);

		JSInterface.setWebViewRefresh(getIntent().getBooleanExtra(Param.FRESH, false));
		putTagOrder();
		webView = new WebViewBase(this, mWebView, mUrl);
		webView.initWebView(true);

		mContextMenu = new WebViewCommand(this, mWebView);
	}

	/** Sets the layout: within the tab screen the page stands alone. */
	protected void showPage() {
		setContentView(R.layout.activity_webpage);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getBooleanExtra(Param.FRESH, false)) {
			refresh(true);
		}
	}

	/**
	 * Puts the current tag order where the page reads it, just before each load.
	 */
	private void putTagOrder() {
		JSONArray tags = new JSONArray();
		for (String tag : UserSettingManager.getDiscoverTagOrder()) {
			tags.put(tag);
		}
		JSInterface.strHtmlParameter = tags.toString();
	}

	@Override
	public void setThemeBg(int skinID) {
		webView.setThemeBg(skinID);
	}

	@Override
	protected void onDestroy() {
		LoginController.removeObserver(mObserver);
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
		putTagOrder();
		mWebView.clearCache(false);
		mWebView.loadUrl(mUrl);
	}

	@Override
	public boolean isChangeTheme() {
		return false;
	}

}
