package com.quararex.tuita.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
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

/**
 * 消息界面，包含回复与私信两个页签
 * 
 */
public class MessageActivity extends ActivityBase implements PowerSavable,
		Refreshable, ThemeAble {

	private static final String PUBLIC_LETTER_URL = "file:///android_asset/webview/replyme.html";
	private static final String PRIVATE_LETTER_URL = "file:///android_asset/webview/letter_list.html";

	WebViewCommand mPublicContextMenu;
	WebViewCommand mPrivateContextMenu;
	WebViewBase mPublicWeb;
	WebViewBase mPrivateWeb;

	int mInfoCount = 0;
	int mReplyCount = 0;
	int mLetterCount = 0;
	long replytime = 0;
	boolean refresh = false;

	View shortMsg_tool = null;

	private WebView mPublicWebView;
	private WebView mPrivateWebView;

	private Button mPrivateLetterBtn;
	private Button mPublicLetterBtn;
	private ImageView mWriteBtn;
	private ImageView mRefreshBtn;

	private boolean mPrivateWebInited = false;
	private boolean mPublicWebInited = false;

	ProgressDialog pd;

	boolean isPrivateLetter = false;
	boolean isMess = true;

	private LoginController.Observer mObserver = new LoginController.Observer() {

		@Override
		public void onLogoutEnd(boolean suc) {
			TuitaApplication.setDashboardRefresh(false);
			MessageActivity.this.finish();
		}

	};

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		mReplyCount = intent.getIntExtra(Param.Reply, 0);
		mLetterCount = intent.getIntExtra(Param.Letter, 0);
		String mode = intent.getStringExtra(Param.MOD);
		if (mode.equals("private")) {
			if (!isPrivateLetter) {
				showBtn(true);
			}
			if (!mPrivateWebInited) {
				mPrivateWeb.initWebView(true);
				mPrivateWebInited = true;
			}
			if (mLetterCount > 0) {
				mPrivateWeb.initWebView(true);
				TuitaNewChecker.onNewPriavteMessageCount(0);
			}
		} else {

			if (!isPrivateLetter) {
				if (!mPublicWebInited) {
					mPublicWebInited = true;
					mPublicWeb.initWebView(true);
				}
				if (mReplyCount > 0) {
					String url = PUBLIC_LETTER_URL;
					JSInterface.strHtmlParameter = mReplyCount + "";
					mPublicWebView.loadUrl(url);
					mPublicWebView.loadUrl(url);
					TuitaNewChecker.onNewReplyCount(0);
				}
			} else {
				if (!mPrivateWebInited) {
					mPrivateWeb.initWebView(true);
					mPrivateWebInited = true;
				}
				if (mLetterCount > 0) {
					mPrivateWeb.initWebView(true);
					TuitaNewChecker.onNewPriavteMessageCount(0);
				}
			}
		}

		if (!LoginController.isLogined()) {
			Intent inten = new Intent(this, LoginActivity.class);
			startActivity(inten);
			finish();
		}

	}

	private void showMessTip() {

		((Button) findViewById(R.id.replyCount)).setVisibility(View.INVISIBLE);
		((Button) findViewById(R.id.messageCount))
				.setVisibility(View.INVISIBLE);
		if (mLetterCount > 0) {
			((Button) findViewById(R.id.messageCount))
					.setVisibility(View.VISIBLE);
			if (mLetterCount > 9) {
				((Button) findViewById(R.id.messageCount)).setText("9+");
			} else
				((Button) findViewById(R.id.messageCount)).setText(Integer
						.toString(mLetterCount));
		}
		if (mReplyCount > 0) {
			((Button) findViewById(R.id.replyCount))
					.setVisibility(View.VISIBLE);
			if (mReplyCount > 9) {
				((Button) findViewById(R.id.replyCount)).setText("9+");
			} else
				((Button) findViewById(R.id.replyCount)).setText(Integer
						.toString(mReplyCount));
		}

		refresh = false;

	}

	/** Registered in onCreate, removed in onDestroy. */
	private TuitaNewChecker.NewListener mNewListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginController.addObserver(mObserver);
		setContentView(R.layout.activity_message);
		findViews();
		addListener();

		if (!LoginController.isLogined()) {
			Intent inten = new Intent(this, LoginActivity.class);
			startActivity(inten);
			finish();
		}
		Intent data = getIntent();
		final String mod = data.getStringExtra(Param.MOD);
		mReplyCount = data.getIntExtra(Param.Reply, 0);
		mLetterCount = getIntent().getIntExtra(Param.Letter, 0);

		TuitaNewChecker.addListener(mNewListener = new TuitaNewChecker.NewListener() {

			@Override
			public void onNewMessage(int count) {
				mLetterCount = count;
				showMessTip();
			}

			@Override
			public void onNewReplyMe(int count) {
				mReplyCount = count;
				showMessTip();
			}
		});

		mPublicContextMenu = new WebViewCommand(this, mPublicWebView);
		mPrivateContextMenu = new WebViewCommand(this, mPrivateWebView);

		String url = "";
		JSInterface.strHtmlParameter = mReplyCount + "";
		if (mod.equals("private")) {
			mPrivateWebInited = true;
			url = PRIVATE_LETTER_URL;
			mPrivateWeb = new WebViewBase(MessageActivity.this, mPrivateWebView,
					url);
			mPublicWeb = new WebViewBase(MessageActivity.this, mPublicWebView,
					PUBLIC_LETTER_URL);
			mPrivateWeb.initWebView(true);
			if (mLetterCount > 0) {
				TuitaNewChecker.onNewPriavteMessageCount(0);
			}
			showBtn(true);
		} else {
			mPublicWebInited = true;
			url = PUBLIC_LETTER_URL;
			JSInterface.strHtmlParameter = mReplyCount + "";
			mPrivateWeb = new WebViewBase(MessageActivity.this, mPrivateWebView,
					PRIVATE_LETTER_URL);
			mPublicWeb = new WebViewBase(MessageActivity.this, mPublicWebView, url);
			mPublicWeb.initWebView(true);
			if (mReplyCount > 0) {
				TuitaNewChecker.onNewReplyCount(0);
			}
			showBtn(false);
		}
		int type = UserSettingManager.getTheme();
		setThemeBg(type);

	}

	private void showBtn(boolean isPrivate) {
		if (isPrivate) {
			mLetterCount = 0;
			isPrivateLetter = true;
			mPublicWebView.setVisibility(8);
			mPrivateWebView.setVisibility(0);
			mPrivateLetterBtn.setBackgroundResource(R.drawable.letter_tab_cur);
			mPublicLetterBtn.setBackgroundDrawable(null);
			mPublicLetterBtn.setTextColor(Color.WHITE);
			mPrivateLetterBtn.setTextColor(Color.BLACK);
		} else {
			mReplyCount = 0;
			isPrivateLetter = false;
			mPublicWebView.setVisibility(0);
			mPrivateWebView.setVisibility(8);
			mPublicLetterBtn.setBackgroundResource(R.drawable.letter_tab_cur);
			mPrivateLetterBtn.setBackgroundDrawable(null);
			mPrivateLetterBtn.setTextColor(Color.WHITE);
			mPublicLetterBtn.setTextColor(Color.BLACK);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPrivateWebView.clearCache(false);
		mPublicWebView.clearCache(false);
		LoginController.removeObserver(mObserver);
		TuitaNewChecker.removeListener(mNewListener);
	}

	@Override
	public void savePower(boolean save) {
		if (mPublicWebView != null && mPrivateWebView != null) {
			if (save)// 只有确定这个值是 true时 才能调这个savePower() 否则是defaultMode()
			{
				mPublicWebView
						.loadUrl("javascript:tuita.page.theme.savePower()");
				mPrivateWebView
						.loadUrl("javascript:tuita.page.theme.savePower()");
			} else {
				mPublicWebView
						.loadUrl("javascript:tuita.page.theme.defaultMode()");
				mPrivateWebView
						.loadUrl("javascript:tuita.page.theme.defaultMode()");
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		mPublicContextMenu.onCreateContextMenu(menu, v, menuInfo);
		mPrivateContextMenu.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean isChangeTheme() {
		return false;
	}

	@Override
	public boolean isRefreshable() {
		return true;
	}

	@Override
	public void refresh(boolean source) {
		if (!TuitaCommand.isNetAvaible(this)) {
			Prompt.toast(this, "网络不可用");
			return;
		} else if (!isPrivateLetter) {
			String url = PUBLIC_LETTER_URL;
			JSInterface.strHtmlParameter = mReplyCount + "";
			mPublicWebView.loadUrl(url);
			mPublicWebView.loadUrl(url);
			if (mReplyCount > 0) {
				TuitaNewChecker.onNewReplyCount(0);
			}
		} else {
			mPrivateWebView.loadUrl(PRIVATE_LETTER_URL);
			mPrivateWebView.loadUrl(PRIVATE_LETTER_URL);
			if (mLetterCount > 0) {
				TuitaNewChecker.onNewPriavteMessageCount(0);
			}
		}
		showMessTip();
	}

	private void findViews() {
		shortMsg_tool = findViewById(R.id.shortMsg_tool);

		mPublicWebView = (WebView) findViewById(R.id.shortMsg_web_public);
		mPrivateWebView = (WebView) findViewById(R.id.shortMsg_web_private);
		mWriteBtn = (ImageView) findViewById(R.id.shortMsg_btn_write);
		mRefreshBtn = (ImageView) findViewById(R.id.shortMsg_btn_refresh);

		mPrivateLetterBtn = (Button) findViewById(R.id.shortMsg_btn_private);
		mPublicLetterBtn = (Button) findViewById(R.id.shortMsg_btn_public);
	}

	@Override
	public void setThemeBg(int type) {

		if (type == 0) {
			shortMsg_tool.setBackgroundResource(R.drawable.letter_tab_bg);
		} else if (type == 1) {
			shortMsg_tool.setBackgroundResource(R.drawable.letter_tab_bg_1);
		} else {
			shortMsg_tool.setBackgroundResource(R.drawable.letter_tab_bg_2);
		}

		if (!isPrivateLetter) {
			mPublicWeb.setThemeBg(type);
		} else {
			mPrivateWeb.setThemeBg(type);
		}
	}

	private void addListener() {
		mWriteBtn.setOnClickListener(butListener);
		mRefreshBtn.setOnClickListener(butListener);
		mPrivateLetterBtn.setOnClickListener(butListener);
		mPublicLetterBtn.setOnClickListener(butListener);

	}

	private View.OnClickListener butListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.shortMsg_btn_write: {

				Intent intent = new Intent();
				intent.setClass(MessageActivity.this, MultiTableActivity.class);
				intent.putExtra("mod", "set");
				startActivity(intent);
			}

				break;
			case R.id.shortMsg_btn_public: {
				if (!mPublicWebInited) {
					mPublicWeb.initWebView(true);
					mPublicWebInited = true;
					TuitaNewChecker.onNewReplyCount(0);
				} else {
					if (mReplyCount > 0) {
						String url = "";
						url = PUBLIC_LETTER_URL;
						JSInterface.strHtmlParameter = mReplyCount + "";
						mPublicWebView.loadUrl(url);
						mPublicWebView.loadUrl(url);
						TuitaNewChecker.onNewReplyCount(0);
					}
				}
				showBtn(false);
			}

				break;
			case R.id.shortMsg_btn_private: {
				if (!mPrivateWebInited) {
					mPrivateWeb.initWebView(true);
					mPrivateWebInited = true;
					TuitaNewChecker.onNewPriavteMessageCount(0);
				} else {
					if (mLetterCount > 0) {
						mPrivateWeb.initWebView(true);
						TuitaNewChecker.onNewPriavteMessageCount(0);
					}
				}
				showBtn(true);
			}

				break;
			case R.id.shortMsg_btn_refresh:
				refresh(true);
				break;
			default:
				break;
			}
			showMessTip();
		}
	};
	
	public static class Param {
		public static String Reply = "Reply";
		public static String Letter = "Letter";
		public static String MOD = "tabmod";
		public static final String isMessRefresh = "mfresh" ;
		public static final String URL = "url" ;
	}

}
