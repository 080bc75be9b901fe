/*
 * Shows a grid of share actions and user-defined discovery tags, and lets the user open, add or
 * delete those tags. getData builds one map per cell: six share actions, three blank spacers, a
 * music cell, then the tag order kept by UserSettingManager, ending with an empty-titled cell that
 * acts as the add button. ShareAdapter draws each map by its type, img and title keys, while
 * setListeners maps a tapped position back to mData and either starts an activity or edits the
 * stored tag order. After each add or delete the activity rewrites the stored order, rebuilds
 * mData, installs a new adapter and registers the listeners again, so the grid matches the stored
 * order.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.misc.ThemeAble;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.Tip;
import com.quararex.util.PhoneUtil;
import com.quararex.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择分享方式并管理自定义标签的页面
 */
public class ShareActivity extends ActivityBase implements ThemeAble {

	public static TabHost tab_host;
	BaseAdapter listItemAdapter; // GridView适配器
	/**
	 * One map per grid cell, keyed title, img, type (0 for share actions and spacers, 1 for tags),
	 * textColor (0 black, otherwise white) and imgbg; the list index equals the grid position.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Tag order last read from UserSettingManager; it is re-read right before each edit, so the
	 * array being changed is the stored one.
	 */
	String[] mOrder;

	int mPos = 0;

	View DashLay = null;
	GridView mGridimage = null;

	/**
	 * Message shown instead of opening a capture screen when PhoneUtil reports no mounted SD card.
	 */
	final String NOSDCARD = "请检查你的SD卡或存储空间";

	// 系统按钮（含占位和音乐）的数量，之后是自定义标签
	int AppTagLenth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		mGridimage = (GridView) findViewById(R.id.gridview);

		// getData must run before the adapter is set, because the adapter reads mData for its
		// count and cells, and getData also sets AppTagLenth for the listeners.
		mData = getData();

		listItemAdapter = new ShareAdapter(this);
		mGridimage.setAdapter(listItemAdapter);

		setListeners();
	}

	void setListeners() {

		mGridimage.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {

				// Share actions, spacers and music ignore long presses; returning false reports
				// the long click as unhandled.
				if (pos < AppTagLenth)
					return false;
				else {
					// Index into the stored tag array: with AppTagLenth 10, grid position 12 maps
					// to tag index 2.
					final int position = pos - AppTagLenth;
					String tag_text = mData.get(pos).get("title").toString();

					// The trailing add-tag cell has an empty title, so it falls through to return
					// false and cannot be deleted.
					if (!StringUtil.isEmpty(tag_text)) {
						new AlertDialog.Builder(ShareActivity.this)
								.setMessage(
										"确定要删除‘" + tag_text + "’标签吗？")
								.setPositiveButton(
										"确认",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												mOrder = UserSettingManager
														.getDiscoverTagOrderNew();
												if (mOrder != null) {
													int lenth = mOrder.length;
													// Removes the element at position by copying the
													// parts before and after it: for length 5 and
													// position 2, indices 0–1 go to 0–1 and indices 3–4
													// go to 2–3, that is (5-1)-2 = 2 items.
													String[] oders = new String[lenth - 1];
													System.arraycopy(
															mOrder, 0,
															oders, 0,
															position);

													System.arraycopy(
															mOrder,
															position + 1,
															oders,
															position,
															(lenth - 1)
																	- position);
													// Persist first, then rebuild mData from storage and
													// swap in a new adapter so the grid loses the
													// deleted cell.
													UserSettingManager
															.setDiscoverTagOrderNew(oders);

													mData.clear();
													mData = getData();
													listItemAdapter = new ShareAdapter(
															ShareActivity.this);

													mGridimage
															.setAdapter(listItemAdapter);
													setListeners();
												}
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create().show();
						return true;

					}
					return false;
				}
			}
		});

		mGridimage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Positions 0–5 follow the order of the first six entries built in getData; each
				// screen is started with NEW_TASK and CLEAR_TOP.
				if (position == 0) {
					Intent intent = new Intent();
					intent.setClass(ShareActivity.this, TextActivity.class);
					intent.putExtra("username", "");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("content", "");
					startActivity(intent);
				} else if (position == 1) {
					// Photo, camera, recorder, graffiti and handwriting each check the SD card
					// first and show NOSDCARD instead of starting.
					if (!PhoneUtil.isSdcardMounted()) {
						Prompt.alert(
								TuitaApplication.getCurrentActivity(),
								"相机初始化...",
								NOSDCARD);
					} else {
						Intent intent = new Intent();
						intent.setClass(ShareActivity.this,
								PhotoActivity.class);
						intent.putExtra("username", "");
						intent.putExtra("content", "");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				} else if (position == 2) {
					if (!PhoneUtil.isSdcardMounted()) {
						Prompt.alert(TuitaApplication.getCurrentActivity(),
								NOSDCARD);
					} else {

						Intent intent = new Intent();
						intent.setClass(ShareActivity.this,
								CameraActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

				} else if (position == 3) {
					if (!PhoneUtil.isSdcardMounted()) {
						Prompt.alert(
								TuitaApplication.getCurrentActivity(),
								"初始化...",
								NOSDCARD);
					} else {
						Intent intent = new Intent();
						intent.setClass(ShareActivity.this,
								SoundRecorderActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

				} else if (position == 4) {
					if (!PhoneUtil.isSdcardMounted()) {
						Prompt.alert(
								TuitaApplication.getCurrentActivity(),
								"初始化...",
								NOSDCARD);
					} else {
						Intent intent = new Intent();
						intent.setClass(ShareActivity.this,
								GraffitiActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

				} else if (position == 5) {
					if (!PhoneUtil.isSdcardMounted()) {
						Prompt.alert(
								TuitaApplication.getCurrentActivity(),
								"初始化...",
								NOSDCARD);
					} else {
						Intent intent = new Intent();
						intent.setClass(ShareActivity.this,
								HandWritingActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

				} else if (position == AppTagLenth - 1) {

					// Position AppTagLenth - 1 (9) is the music cell; spacer positions 6–8 match
					// no branch and do nothing.
					Intent intent = new Intent();
					intent.setClass(ShareActivity.this, MusicActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}

				else if (position >= AppTagLenth)// 用户标签，空标题为新建标签
				{

					// Tag cells index mData directly, because the adapter's getItem returns null.
					String tag = mData.get(position).get("title").toString();
					if (!StringUtil.isEmpty(tag)) {
						Intent intent = new Intent(ShareActivity.this,
								com.quararex.tuita.activity.DiscoverItem.class);
						String url = "file:///android_asset/webview/explore.html#"
								+ tag;
						intent.putExtra("url", url);
						startActivity(intent);
					} else {
						// An empty title means the add-tag cell: a Tip dialog built from the tag
						// layout collects the new name.
						final Tip tip = new Tip(ShareActivity.this, R.layout.tag);
						Button Ok = (Button) tip.mDialog.findViewById(R.id.OK);
						final EditText pass = (EditText) tip.mDialog
								.findViewById(R.id.tag_text);

						Ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String tag_text = pass.getText().toString()
										.trim();
								// A blank or whitespace-only entry keeps the dialog shown instead
								// of saving.
								if (StringUtil.isEmpty(tag_text)) {
									tip.show();
								} else {
									mOrder = UserSettingManager
											.getDiscoverTagOrderNew();
									int lenth = 0;
									if (mOrder != null) {
										lenth = mOrder.length;
										List<String> wordList = Arrays
												.asList(mOrder);
										// Duplicates are rejected with a toast and the dialog
										// stays open; the comparison is exact, after trimming.
										if (wordList.contains(tag_text)) {
											Prompt.toast(ShareActivity.this,
													"已经有这个标签了");
											return;
										}
									}
									// Appends the new tag at the end: with 3 stored tags the new
									// array has 4 slots and the tag goes to index 3; with no
									// stored order it becomes a one-element array.
									final String[] oders = new String[lenth + 1];
									if (mOrder != null)
										System.arraycopy(mOrder, 0, oders, 0,
												lenth);
									oders[lenth] = tag_text;
									UserSettingManager
											.setDiscoverTagOrderNew(oders);
									mData.clear();

									mData = getData();
									listItemAdapter = new ShareAdapter(
											ShareActivity.this);
									mGridimage.setAdapter(listItemAdapter);

									// Re-register listeners after the adapter swap, then close the
									// dialog.
									setListeners();
									tip.dismiss();
								}
							}
						});

						tip.show();
					}
				}

			}
		});

	}

	/**
	 * Builds a fresh list on every call, so callers replace mData with the result; it also sets
	 * AppTagLenth as a side effect, which the click handlers rely on.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		String[] weblists = { "文字", "照片", "四格", "录音", "涂鸦", "手写", "音乐" };
		int[] pics = { R.drawable.text, R.drawable.picture,
				R.drawable.take_photo, R.drawable.audio, R.drawable.paint,
				R.drawable.handcanvas, R.drawable.vidio };

		// Only the first six titles and icons are used in this loop; weblists[6] is used for the
		// music cell below, which takes music_icon rather than pics[6].
		int count = 6;

		list.clear();
		for (int i = 0; i < count; i++) // apps
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", weblists[i]);
			map.put("img", pics[i]);
			map.put("type", 0); // apps
			map.put("textColor", 0);
			map.put("imgbg", R.drawable.whiteradshape);
			list.add(map);
		}
		// Three blank cells with null img, which ShareAdapter renders as empty spacers.
		for (int ii = 0; ii < 3; ii++) // 占位用
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", "");
			map.put("img", null);
			map.put("type", 0); // apps
			map.put("textColor", 0);
			map.put("imgbg", R.drawable.whiteradshape);
			list.add(map);
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", weblists[6]);
		map.put("img", R.drawable.music_icon);
		map.put("type", 0); // apps
		map.put("textColor", 1);
		map.put("imgbg", R.drawable.itembg2);
		list.add(map);

		// Captured before tags are added, so it counts only the fixed cells.
		AppTagLenth = list.size();
		// 发现模块

		String[] weblistsDiscover = UserSettingManager
				.getDiscoverTagOrderNew();

		// Every tag map gets this same icon, although ShareAdapter hides it for titled tags.
		int[] picsDiscover = { R.drawable.text };

		// A null stored order yields no tag cells, leaving only the add-tag cell after music.
		if (weblistsDiscover != null) {
			int countDiscover = weblistsDiscover.length;
			for (int i = 0; i < countDiscover; i++) {
				Map<String, Object> mapDiscover = new HashMap<String, Object>();

				mapDiscover.put("title", weblistsDiscover[i]);
				mapDiscover.put("img", picsDiscover[0]);
				mapDiscover.put("imgbg", R.drawable.itembg2);
				mapDiscover.put("type", 1);
				mapDiscover.put("textColor", 1);
				list.add(mapDiscover);
			}
		}
		// 新建标签按钮
		Map<String, Object> mapDiscover = new HashMap<String, Object>();

		// An empty title with type 1 is how both ShareAdapter and the click handlers recognise the
		// add button.
		mapDiscover.put("title", "");
		mapDiscover.put("img", null);
		mapDiscover.put("type", 1);
		mapDiscover.put("textColor", 1);
		mapDiscover.put("imgbg", R.drawable.itembg3);
		list.add(mapDiscover);

		return list;
	}

	@Override
	public boolean isChangeTheme() {

		return false;
	}

	public class ShareAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ShareAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// Counts every map in mData, fixed cells and tags alike.
			return mData != null ? mData.size() : 0;
		}

		/**
		 * Not used for lookups; the listeners read mData by position instead.
		 */
		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		/**
		 * convertView2 starts null, so each call inflates share_item anew and stores a ViewHolder
		 * in its tag rather than reusing convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View convertView2 = null;
			ViewHolder holder;

			if (convertView2 == null) {

				holder = new ViewHolder();

				convertView2 = mInflater.inflate(R.layout.share_item, parent, false);

				holder.img = (ImageView) convertView2.findViewById(R.id.AppIcon);
				holder.title = (TextView) convertView2.findViewById(R.id.webName);

				convertView2.setTag(holder);
			} else {
				holder = (ViewHolder) convertView2.getTag();
			}
			Integer res = (Integer) mData.get(position).get("img");
			Integer resbg = (Integer) mData.get(position).get("imgbg");

			Integer tColor = (Integer) mData.get(position).get("textColor");
			String title = mData.get(position).get("title").toString();
			Integer type = (Integer) mData.get(position).get("type");

			View lay = convertView2.findViewById(R.id.discover_item_lay);
			lay.setPadding(2, 2, 2, 2);
			// Background comes from imgbg, with whiteradshape when the key is missing.
			if (resbg != null) {
				lay.setBackgroundResource(resbg);
			} else
				lay.setBackgroundResource(R.drawable.whiteradshape);

			// A textColor of 0 or absent gives black text, and any other value gives white; share
			// actions use 0, music and tags use 1.
			if (tColor == null || tColor == 0) {
				holder.title.setTextColor(Color.BLACK);
			} else {
				holder.title.setTextColor(Color.WHITE);
			}

			if (type == null || type == 0) // 系统标签，分享按钮
			{

				holder.img.setVisibility(View.VISIBLE);
				// A null img marks a spacer: icon and title are hidden and the cell takes the
				// share_bg colour, so it shows as blank space.
				if (res != null) {
					holder.img.setImageResource(res);
					holder.img.setVisibility(View.VISIBLE);
				} else {// 空白占位用，让他消失
					holder.img.setImageResource(R.color.share_bg);

					lay.setBackgroundResource(R.color.share_bg);
					holder.img.setVisibility(View.GONE);

					lay.setPadding(0, 15, 0, 0);
					holder.title.setVisibility(View.GONE);

				}

				// Empty titles leave the title view as set above, which keeps the spacers' titles
				// hidden.
				if (TextUtils.isEmpty(title)) {

				} else {
					holder.title.setText(title);
					holder.title.setVisibility(View.VISIBLE);
				}

			} else if (type == 1) // 标签
			{
				// Titled tags show text only; the icon is set but then hidden.
				if (!StringUtil.isEmpty(title)) {
					holder.img.setImageResource(res);
					holder.title.setText(title);
					holder.title.setVisibility(View.VISIBLE);
					holder.img.setVisibility(View.GONE);
				} else // 自定义标签，新建
				{
					// The add-tag cell shows only the add_new icon on itembg3, with the title
					// hidden.
					lay.setBackgroundResource(R.drawable.itembg3);
					lay.setPadding(0, 25, 0, 25);

					holder.img.setImageResource(R.drawable.add_new);
					holder.img.setVisibility(View.VISIBLE);

					holder.title.setVisibility(View.GONE);
				}
			}

			return convertView2;
		}

		/**
		 * Caches the item's icon and title views in the inflated view's tag.
		 */
		public final class ViewHolder {
			public ImageView img;
			public TextView title;
		}
	}
}
