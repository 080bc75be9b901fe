/*
 * Hosts a five-page bottom-tab screen in which a ViewFlipper keeps one slot per page, and each
 * show method swaps its slot for the decor view of a child activity started through the local
 * activity manager, highlights that tab for the current theme, then flips to the slot. The page
 * shown is chosen by tab clicks, by the intent's "mod" extra through showPage (from onCreate and
 * onNewIntent), and at creation by login state and the stored friend count. While logged in, a
 * self-rescheduling Handler task polls TuitaNewChecker, whose listener feeds reply and letter
 * counts into showMessTip for the badge and alerts. A theme listener resets all tab icons through
 * changeThemes and re-highlights the tab recorded in currPos. Both listeners are registered in
 * onCreate and removed in onDestroy.
 */
package com.quararex.tuita.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.JSInterface;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.listener.ThemeChangeListener;
import com.quararex.tuita.misc.Refreshable;
import com.quararex.tuita.misc.ThemeAble;
import com.quararex.tuita.ui.ActivityGroupBase;
import com.quararex.util.RingtoneUtil;
import com.quararex.util.StringUtil;
import com.quararex.util.VibratorUtil;

public class MultiTableActivity extends ActivityGroupBase implements Refreshable, ThemeAble {
	public static TabHost	tab_host;

	ViewFlipper				flipper			= null;
	Button					messageCount	= null;
	/**
	 * Refresh flags indexed by flipper slot: [0] home, [2] share, [3] discover. Slot 0 feeds
	 * setDashboardRefresh and setWebViewRefresh on a home tap, and slot 3 is passed to
	 * DiscoverActivity as its "fresh" extra.
	 */
	boolean[]				isLoad			= new boolean[5];

	Handler					handler			= null;
	// registered in onCreate, removed in onDestroy
	TuitaNewChecker.NewListener			mNewListener;
	ThemeChangeListener.NewListener		mThemeListener;
	// ////////////////bottom tab/////////////////////////////////////
	int						mInfoCount		= 0;
	int						mReplyCount		= 0;
	int						mLetterCount	= 0;
	long					replytime		= 0;
	/**
	 * Tab codes here differ from flipper slot indices: discover is currPos 1 but slot 3, friend is
	 * currPos 3 but slot 4, and message is currPos 4 but slot 1. setCurrPosStatues uses this value
	 * to re-highlight after a theme change.
	 */
	int						currPos			= 0 /*
								 * 0-->home 1-->discover
								 * 2-->share 3-->friend
								 * 4-->message
								 */;
	/**
	 * Values of the "mod" extra that showPage dispatches on, plus the extra keys themselves; "set"
	 * opens the friend page (currPos 3).
	 */
	public static class PostParam {
		public final static String	SHARE	= "post";
		public final static String	HOME	= "dash";
		public final static String	DISCOVER	= "discover";
		public final static String	MESSAGE	= "message";
		public final static String	SETTING	= "set";
		public final static String	FRESH	= "isfresh";
		public final static String	MOD	= "mod";
	};

	/**
	 * Static holders for the bottom-tab views, filled by findViews and shared by every instance.
	 * changeThemes null-checks them, but setListeners and the set*BG methods dereference them
	 * directly, so findViews must run first.
	 */
	public static class Param {
		static View						bg				= null;
		static ImageView				btn_home		= null;
		static ImageView				home_lay		= null;
		static ImageView				btn_message		= null;
		static ImageView				message_lay		= null;
		static ImageView				btn_share		= null;
		static View						share_lay		= null;
		static ImageView				btn_find		= null;
		static ImageView				find_lay		= null;
		static ImageView				btn_friend		= null;
		static ImageView				friend_lay		= null;
	}

	/**
	 * Puts every tab into its unselected look: theme 0 and 1 pick their own drawables and any
	 * other value falls to the "_2" set, while each layer view gets bottom_selectshape. This
	 * clears the selected-tab highlight, so callers apply a set*BG method afterwards.
	 */
	private void changeThemes(int type) {
		if (Param.bg != null) {
			if (type == 0) {
				Param.bg.setBackgroundResource(R.drawable.bottom_tab);
			} else if (type == 1) {
				Param.bg.setBackgroundResource(R.drawable.bottom_tab_1);
			} else {
				Param.bg.setBackgroundResource(R.drawable.bottom_tab_2);
			}
		}
		if (Param.btn_home != null) {
			if (type == 0) {
				Param.btn_home.setImageResource(R.drawable.home);
			} else if (type == 1) {
				Param.btn_home.setImageResource(R.drawable.home_1);
			} else {
				Param.btn_home.setImageResource(R.drawable.home_2);
			}
		}
		if (Param.home_lay != null) {
			Param.home_lay.setImageResource(R.xml.bottom_selectshape);
		}
		// 发现
		if (Param.btn_find != null) {
			if (type == 0) {
				Param.btn_find.setImageResource(R.drawable.find);
			} else if (type == 1) {
				Param.btn_find.setImageResource(R.drawable.find_1);
			} else {
				Param.btn_find.setImageResource(R.drawable.find_2);
			}
		}
		if (Param.find_lay != null) {
			Param.find_lay.setImageResource(R.xml.bottom_selectshape);
		}
		if (Param.btn_share != null) {
			if (type == 0) {
				Param.btn_share.setImageResource(R.drawable.share);
			} else if (type == 1) {
				Param.btn_share.setImageResource(R.drawable.share_1);
			} else {
				Param.btn_share.setImageResource(R.drawable.share_2);
			}
		}
		if (Param.share_lay != null) {
			// share_lay is held as a plain View, so its shape is set as a background rather than
			// an image as for the other layers.
			Param.share_lay.setBackgroundResource(R.xml.bottom_selectshape);
		}

		if (Param.btn_friend != null) {
			if (type == 0) {
				Param.btn_friend.setImageResource(R.drawable.friends);
			} else if (type == 1) {
				Param.btn_friend.setImageResource(R.drawable.friends_1);
			} else {
				Param.btn_friend.setImageResource(R.drawable.friends_2);
			}
		}
		if (Param.friend_lay != null) {
			Param.friend_lay.setImageResource(R.xml.bottom_selectshape);
		}
		if (Param.btn_message != null) {
			if (type == 0) {
				Param.btn_message.setImageResource(R.drawable.message);
			} else if (type == 1) {
				Param.btn_message.setImageResource(R.drawable.message_1);
			} else {
				Param.btn_message.setImageResource(R.drawable.message_2);
			}
		}
		if (Param.message_lay != null) {
			Param.message_lay.setImageResource(R.xml.bottom_selectshape);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which follows; Android rejects
		// the request once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bottom_tab);

		// Views are looked up before listeners are attached because setListeners reads the Param
		// fields without null checks.
		findViews();

		setListeners();

		TuitaApplication.setDashboardRefresh(false);

		int type = UserSettingManager.getTheme();
		changeThemes(type);

		// 打底部红点
		TuitaNewChecker.setmLetterCount(0);
		TuitaNewChecker.setmReplyCount(0);
		// The listener is kept in a field so onDestroy can unregister it; each callback overwrites
		// one of the two counts and redraws the badge.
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
		// Persists the new theme, resets every tab icon, then re-highlights the tab in currPos so
		// the selection survives the reset.
		ThemeChangeListener.addListener(mThemeListener = new ThemeChangeListener.NewListener() {
			@Override
			public void onChangeTheme(int type) {
				UserSettingManager.setTheme(type);
				changeThemes(type);
				setCurrPosStatues(currPos, type);
			}
		});

		messageCount = (Button) findViewById(R.id.messageCunt);
		// Polling is started only when logged in at creation; otherwise handler stays null.
		if (LoginController.isLogined()) {
			handler = new Handler();
			// Runs first after 10 ms, then reschedules itself every getRemindCheckInterval
			// seconds, so an interval of 60 posts the next run 60000 ms later; the loop ends when
			// onDestroy clears the handler's callbacks.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					/**
					 * 执行检测
					 */

					TuitaNewChecker.check();

					/**
					 * 更新时间
					 */
					long time = UserSettingManager.getRemindCheckInterval();

					handler.postDelayed(this, time * 1000); // reset the
															// timer

				}
			};

			handler.postDelayed(runnable, 10);
		}

		flipper = ((ViewFlipper) findViewById(R.id.flipper));
		LayoutInflater inflater = this.getLayoutInflater();
		// Five placeholders from one layout fill slots 0 to 4 so the removeViewAt/addView pairs in
		// the show methods always find a child at their index.
		Home = inflater.inflate(R.layout.activity_webpage, null);
		Message = inflater.inflate(R.layout.activity_webpage, null);
		Share = inflater.inflate(R.layout.activity_webpage, null);
		Find = inflater.inflate(R.layout.activity_webpage, null);
		Setting = inflater.inflate(R.layout.activity_webpage, null);

		Intent Home_intent = new Intent(this, HomeActivity.class);
		mUrl = "file:///android_asset/webview/index.html";
		Home_intent.putExtra("url", mUrl);
		flipper.addView(Home, 0);
		flipper.addView(Message, 1);
		flipper.addView(Share, 2);
		flipper.addView(Find, 3);
		flipper.addView(Setting, 4);
		long frindCount = UserSettingManager.getFriendCount();
		// Defaults to true when the launching intent has no "isfresh" extra.
		isLoad[0] = getIntent().getBooleanExtra(PostParam.FRESH, true);
		// Not logged in opens discover; logged in with a positive friend count opens home;
		// otherwise discover opens and the count is stored as 1, so a logged-in user with count 0
		// sees discover once and home on the next launch.
		if (!LoginController.isLogined()) {
			currPos = 1;
			showDiscover();
			UserSettingManager.setFriendCount(1);
		}else if (frindCount > 0) {
			currPos = 0;
			isLoad[0] = true;
			// With a "mod" extra, showPage opens that page and showHome is skipped; without one,
			// showPage does nothing and showHome runs.
			showPage();
			if (StringUtil.isEmpty(getIntent().getStringExtra(PostParam.MOD)))
				showHome();
		} else {
			currPos = 1;
			showDiscover();
			UserSettingManager.setFriendCount(1);
		}
	}

	private void setListeners() {
		Param.btn_home.setOnClickListener(showAppListener);
		Param.home_lay.setOnClickListener(showAppListener);

		Param.btn_message.setOnClickListener(showAppListener);
		Param.message_lay.setOnClickListener(showAppListener);

		Param.btn_share.setOnClickListener(showAppListener);
		Param.share_lay.setOnClickListener(showAppListener);

		Param.btn_find.setOnClickListener(showAppListener);
		Param.find_lay.setOnClickListener(showAppListener);

		Param.btn_friend.setOnClickListener(showAppListener);
		Param.friend_lay.setOnClickListener(showAppListener);

	}

	private void findViews() {
		Param.bg = findViewById(R.id.bttom_lay);
		Param.btn_home = (ImageView) findViewById(R.id.btn_home);
		Param.home_lay = (ImageView) findViewById(R.id.home_lay);
		Param.btn_message = (ImageView) findViewById(R.id.btn_message);
		Param.message_lay = (ImageView) findViewById(R.id.message_lay);
		Param.btn_share = (ImageView) findViewById(R.id.btn_share);
		Param.share_lay = findViewById(R.id.share_lay);
		Param.btn_find = (ImageView) findViewById(R.id.btn_find);
		Param.find_lay = (ImageView) findViewById(R.id.find_lay);
		Param.btn_friend = (ImageView) findViewById(R.id.btn_friend);
		Param.friend_lay = (ImageView) findViewById(R.id.friend_lay);

	}

	/**
	 * Does nothing when "mod" is null or empty, and a mod value matching none of the branches also
	 * leaves the page and currPos unchanged. Example: mod "message" sets currPos 4 and opens the
	 * message slot with the intent's sub-tab extra.
	 */
	public void showPage() {
		final String mod = getIntent().getStringExtra(PostParam.MOD);
		if (!StringUtil.isEmpty(mod)) {
			int type = UserSettingManager.getTheme();
			// Resets all tab icons before the chosen page highlights its own, so the previously
			// selected tab does not stay lit.
			changeThemes(type);
		}
		if (!StringUtil.isEmpty(mod)) {
			// Both refresh flags are cleared first; only the home and discover branches set them
			// again.
			isLoad[0] = false;
			isLoad[3] = false;
			if (mod.equals(PostParam.HOME)) {
				currPos = 0;
				isLoad[0] = getIntent().getBooleanExtra(PostParam.FRESH, true);
				showHome();
			} else if (mod.equals(PostParam.SHARE)) {
				currPos = 2;
				showShare();
			} else if (mod.equals(PostParam.DISCOVER)) {
				currPos = 1;
				isLoad[3] = true;
				showDiscover();
			} else if (mod.equals(PostParam.MESSAGE)) {
				currPos = 4;
				final String tabmod = getIntent().getStringExtra(MessageActivity.Param.MOD);
				showMess(tabmod);
			} else if (mod.equals(PostParam.SETTING)) {
				currPos = 3;
				showFriend();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so showPage reads the new extras instead of the ones the
		// activity was first created with.
		setIntent(intent);
		showPage();

		if (LoginController.isLogined()) {
			handler = new Handler();
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					/**
					 * 执行检测
					 */

					TuitaNewChecker.check();

					/**
					 * 更新时间
					 */
					long time = UserSettingManager.getRemindCheckInterval();

					handler.postDelayed(this, time * 1000); // reset the
															// timer

				}
			};

			handler.postDelayed(runnable, 10);
		}
	}

	/**
	 * Alerts only when the summed total rose: a previous total of 2 and new counts 3 and 1 give 4,
	 * so it vibrates or rings (1000 each, if enabled); the same total again is silent. The badge
	 * hides at 0 (INVISIBLE, keeping its space), shows 1 to 9 as digits, and above 9 shows "9+".
	 */
	public void showMessTip() {
		int totalCount = mReplyCount + mLetterCount;
		if (mInfoCount < totalCount) {
			if (UserSettingManager.isVibrateRemindOn()) {
				VibratorUtil.vibrate(MultiTableActivity.this, 1000);
			}

			if (UserSettingManager.isRingtoneRemindOn()) {
				RingtoneUtil.notification(MultiTableActivity.this, 1000);
			}
		}

		mInfoCount = totalCount;
		// messageCountTip
		if (mInfoCount > 0) {
			messageCount.setVisibility(View.VISIBLE);
			if (mInfoCount > 9) {
				messageCount.setText("9+");
			} else {
				messageCount.setText(Integer.toString(mInfoCount));
			}
		} else {
			messageCount.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Highlights the friend tab for the theme: 0 and 1 pick their own layer and icon, and any
	 * other value uses the "_2" variants.
	 */
	void setFriendBG(int type) {
		if (type == 0) {
			Param.friend_lay.setImageResource(R.drawable.layer_gallery);
			Param.btn_friend.setImageResource(R.drawable.friends);
		} else if (type == 1) {
			Param.friend_lay.setImageResource(R.drawable.layer_gallery_1);
			Param.btn_friend.setImageResource(R.drawable.friends_1);
		} else {
			Param.friend_lay.setImageResource(R.drawable.layer_gallery_2);
			Param.btn_friend.setImageResource(R.drawable.friends_2);
		}
	}

	public void showFriend() {
		// Removing and re-adding at index 4 keeps slot order; FLAG_ACTIVITY_CLEAR_TOP makes the
		// local activity manager finish a child already running under the same id and start a new
		// one, so each visit rebuilds the page.
		flipper.removeViewAt(4);
		Intent Friend_intent = new Intent(this, FriendActivity.class);
		flipper.addView(getLocalActivityManager().startActivity("Settting", Friend_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView(), 4);
		int type = UserSettingManager.getTheme();
		setFriendBG(type);
		flipper.setDisplayedChild(4);
	}

	/**
	 * Maps currPos codes (not flipper slots) to their highlighter; any code outside 0 to 4
	 * highlights home.
	 */
	void setCurrPosStatues(int currPos, int type) {
		switch (currPos) {
		case 0:
			setHomeBG(type);
			break;
		case 1:
			setDisCoverBG(type);
			break;
		case 2:
			setShareBG(type);
			break;
		case 3:
			setFriendBG(type);
			break;
		case 4:
			setMessBG(type);
			break;
		default:
			setHomeBG(type);
			break;
		}
	}

	void setShareBG(int type) {
		if (type == 0) {
			Param.share_lay.setBackgroundResource(R.drawable.layer_gallery);
			Param.btn_share.setImageResource(R.drawable.share_press);
		} else if (type == 1) {
			Param.share_lay.setBackgroundResource(R.drawable.layer_gallery_1);
			Param.btn_share.setImageResource(R.drawable.share_1);
		} else {
			Param.share_lay.setBackgroundResource(R.drawable.layer_gallery_2);
			Param.btn_share.setImageResource(R.drawable.share_2);
		}
	}

	public void showShare() {
		// Marks the share slot as loaded before its child is restarted.
		isLoad[2] = true;
		flipper.removeViewAt(2);
		Intent Share_intent = new Intent(this, ShareActivity.class);
		flipper.addView(getLocalActivityManager().startActivity("Share", Share_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView(), 2);
		int type = UserSettingManager.getTheme();
		setShareBG(type);

		flipper.setDisplayedChild(2);
	}

	void setDisCoverBG(int type) {
		if (type == 0) {
			Param.find_lay.setImageResource(R.drawable.layer_gallery);
			Param.btn_find.setImageResource(R.drawable.find_press);
		} else if (type == 1) {
			Param.find_lay.setImageResource(R.drawable.layer_gallery_1);
			Param.btn_find.setImageResource(R.drawable.find_1);
		} else {
			Param.find_lay.setImageResource(R.drawable.layer_gallery_2);
			Param.btn_find.setImageResource(R.drawable.find_2);
		}
	}

	public void showDiscover() {
		flipper.removeViewAt(3);
		Intent Find_intent = new Intent(this, DiscoverActivity.class);
		// Passes the flag before it is set true below, so DiscoverActivity sees true only on a
		// second discover tap in a row or when showPage's "discover" branch set it; a tap coming
		// from another tab passes false.
		Find_intent.putExtra("fresh", isLoad[3]);
		flipper.addView(getLocalActivityManager().startActivity("Discover", Find_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView(), 3);
		int type = UserSettingManager.getTheme();
		setDisCoverBG(type);
		isLoad[3] = true;
		flipper.setDisplayedChild(3);
		// The guide overlay appears once, only when both the first-use setting and the application
		// flag are true. When logged out it is hidden and the first-use setting stays true, so it
		// can appear after login. This guide shows the upper image, the home guide the lower one.
		boolean discoverfisrt = UserSettingManager.getFirstUseDiscover() && TuitaApplication.getShowDiscoverGuide() ? true : false;
		if(discoverfisrt){
		if (!LoginController.isLogined()) {
			findViewById(R.id.layout).setVisibility(View.INVISIBLE);
		} else {
			UserSettingManager.setFirstUseDiscover(false);
			findViewById(R.id.layout).setVisibility(View.VISIBLE);
			findViewById(R.id.upimage).setVisibility(View.VISIBLE);
			findViewById(R.id.downimage).setVisibility(View.INVISIBLE);
			findViewById(R.id.close_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					findViewById(R.id.layout).setVisibility(View.INVISIBLE);
				}

			});
			}
		}
	}

	void setMessBG(int type) {
		if (type == 0) {
			Param.message_lay.setImageResource(R.drawable.layer_gallery);
			Param.btn_message.setImageResource(R.drawable.message_press);
		} else if (type == 1) {
			Param.message_lay.setImageResource(R.drawable.layer_gallery_1);
			Param.btn_message.setImageResource(R.drawable.message_1);
		} else {
			Param.message_lay.setImageResource(R.drawable.layer_gallery_2);
			Param.btn_message.setImageResource(R.drawable.message_2);
		}
	}

	/**
	 * Highlights before swapping slot 1, passing the current reply and letter counts and the
	 * sub-tab to MessageActivity. With unchanged counts, showMessTip only redraws the badge.
	 */
	public void showMess(String tabmod) {
		int type = UserSettingManager.getTheme();
		setMessBG(type);
		flipper.removeViewAt(1);
		Intent Message_intent = new Intent(this, MessageActivity.class);
		
		Message_intent.putExtra(MessageActivity.Param.Reply, mReplyCount);
		Message_intent.putExtra(MessageActivity.Param.Letter, mLetterCount);
		Message_intent.putExtra(MessageActivity.Param.MOD, tabmod);
		flipper.addView(getLocalActivityManager().startActivity("Message", Message_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView(), 1);
		showMessTip();
		flipper.setDisplayedChild(1);
	}

	View		Find;
	View		Home;
	View		Share;
	View		Setting;
	View		Message;
	/**
	 * Asset page handed to HomeActivity through its "url" extra.
	 */
	private String	mUrl			= "file:///android_asset/webview/index.html";

	/**
	 * Highlights the home tab; theme 0 uses the pressed icon, the others their themed icons.
	 */
	void setHomeBG(int type) {
		if (type == 0) {
			Param.home_lay.setImageResource(R.drawable.layer_gallery);
			Param.btn_home.setImageResource(R.drawable.home_press);
		} else if (type == 1) {
			Param.home_lay.setImageResource(R.drawable.layer_gallery_1);
			Param.btn_home.setImageResource(R.drawable.home_1);
		} else {
			Param.home_lay.setImageResource(R.drawable.layer_gallery_2);
			Param.btn_home.setImageResource(R.drawable.home_2);
		}
	}

	/**
	 * Always asks HomeActivity to refresh through "hfresh"; the one-time home guide mirrors the
	 * discover guide but shows the lower image.
	 */
	public void showHome() {
		isLoad[0] = true;
		flipper.removeViewAt(0);
		Intent Home_intent = new Intent(this, HomeActivity.class);
		mUrl = "file:///android_asset/webview/index.html";
		Home_intent.putExtra("url", mUrl);
		Home_intent.putExtra("hfresh", true);
		flipper.addView(getLocalActivityManager().startActivity("Home", Home_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView(), 0);
		isLoad[0] = true;
		int type = UserSettingManager.getTheme();
		setHomeBG(type);
		flipper.setDisplayedChild(0);
		boolean hooftfirst = UserSettingManager.getFirstUse() && TuitaApplication.getShowMainGuide()?true:false;
		if (hooftfirst) {
			UserSettingManager.setFirstUse(false);
			findViewById(R.id.layout).setVisibility(View.VISIBLE);
			findViewById(R.id.upimage).setVisibility(View.INVISIBLE);
			findViewById(R.id.downimage).setVisibility(View.VISIBLE);
			findViewById(R.id.close_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					findViewById(R.id.layout).setVisibility(View.INVISIBLE);
				}

			});
		}
	}

	/**
	 * Shared by all ten tab views. Each tap first resets every icon, then clears the home and
	 * discover refresh flags unless that same tab was tapped. Tapping home while home is showing
	 * keeps isLoad[0] true from the last showHome, so a refresh is requested; arriving from
	 * another tab passes false. Ids with no case open home.
	 */
	private View.OnClickListener	showAppListener	= new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															int type = UserSettingManager.getTheme();
															changeThemes(type);
															if (v.getId() != R.id.btn_home && v.getId() != R.id.home_lay) {
																isLoad[0] = false;
															}
															if (v.getId() != R.id.find_lay && v.getId() != R.id.btn_find) {
																isLoad[3] = false;
															}
															switch (v.getId()) {
															case R.id.friend_lay:
															case R.id.btn_friend:
																	currPos = 3;
																showFriend();
																break;
															case R.id.message_lay:
															case R.id.btn_message:
																currPos = 4;
																// An empty sub-tab is passed, unlike showPage, which
																// forwards the intent's value.
																showMess("");
																break;
															case R.id.share_lay:
															case R.id.btn_share:
																currPos = 2;
																showShare();
																break;
															case R.id.find_lay:
															case R.id.btn_find:
																currPos = 1;
																showDiscover();
																break;
															case R.id.home_lay:
															case R.id.btn_home:
																currPos = 0;
																TuitaApplication.setDashboardRefresh(isLoad[0]);
																JSInterface.setWebViewRefresh(isLoad[0]);
																showHome();
																break;
															default:
																currPos = 0;
																showHome();
																break;
															}
														}
													};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean flag = false;

		// Back on key-down is always consumed and shows a confirm/cancel dialog, so child
		// activities never see it. Confirm sends the user to the home screen through
		// ACTION_MAIN/CATEGORY_HOME with NEW_TASK, then calls TuitaApplication.exit(0); cancel
		// only dismisses. Every other key goes to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("是否要退出吗?");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					TuitaApplication.exit(0);
				}
			});

			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}

	@Override
	public boolean isRefreshable() {
		// Delegates to the child activity currently running in the local activity manager,
		// answering false when it is not Refreshable.
		final Activity act = getLocalActivityManager().getCurrentActivity();
		if (act instanceof Refreshable) {
			return ((Refreshable) act).isRefreshable();
		}
		return false;
	}

	@Override
	public void refresh(boolean useUserCache) {
		// Forwards to the current child only; if it is not Refreshable the call is ignored.
		final Activity act = getLocalActivityManager().getCurrentActivity();
		if (act instanceof Refreshable) {
			((Refreshable) act).refresh(useUserCache);
		}
	}

	@Override
	public boolean isChangeTheme() {
		// Always opts in to theme changes.
		return true;
	}

	@Override
	protected void onDestroy() {
		// handler is null when polling never started; passing null to removeCallbacksAndMessages
		// drops every pending run and stops the loop.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// Unregisters both listeners so the static registries no longer call back into this
		// destroyed activity.
		TuitaNewChecker.removeListener(mNewListener);
		ThemeChangeListener.removeListener(mThemeListener);
		super.onDestroy();
	}

}
