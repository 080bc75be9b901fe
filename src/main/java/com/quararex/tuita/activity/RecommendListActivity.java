/*
 * Shows recommended users for one interest tag at a time and lets the user follow or unfollow each
 * one. onCreate builds a gallery of tags from the user's saved tag order, and each tap loads six
 * users for that tag through getUserRecommend. Each response is parsed into followList, getData
 * turns followList into row maps held in mData, and MyAdapter draws those rows. A follow or
 * unfollow tap updates both the button and its mData entry. recommendSeq and getRecommendByTag
 * keep responses from an older request from overwriting a newer one. If the account has no blog
 * title, initTuita asks for a nickname and loads the first tab once activation succeeds.
 */
package com.quararex.tuita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.tuita.R;
import com.quararex.tuita.controller.ImageManager;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.model.RecommendUserInfo;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.tuita.ui.TabAdapter;
import com.quararex.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 推荐页面
 * 
 */
public class RecommendListActivity extends ActivityBase {
	/**
	 * Filled in onCreate from the user's saved tag order. Gallery positions index into this array,
	 * so its order must match the adapter's list.
	 */
	private static String[] TAB_NAMES = new String[] {};
	private List<Map<String, Object>> mData;
	private ListView listview;
	private Gallery gallery;
	private Button mNext;
	/**
	 * Row index last bound in getView. The same call then reads the row's title and description
	 * through it.
	 */
	private int pos;
	private Button btn;
	private String mynike ="";
	private TabAdapter textAdapter;
	private ProgressDialog progressDialog = null;
	/**
	 * getData reuses this list on every load, so after each refresh mData refers to this same
	 * instance.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Users parsed from the latest recommendation response. It is cleared and rebuilt on each
	 * successful load.
	 */
	private ArrayList<RecommendUserInfo> followList = new ArrayList<RecommendUserInfo>();
	RPC.RPCTask getRecommendByTag = null;
	/**
	 * Counter raised by each getUserRecommend call. Callbacks compare their captured value against
	 * it and return early when a newer request has started.
	 */
	private int recommendSeq = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.recommend, "推他-关注");
		showMenu(false);
		if (!LoginController.isLogined()) {
			Intent inten = new Intent(this, LoginActivity.class);
			this.startActivity(inten);
			finish();
		}
		
			this.findViews();
			this.setListeners();
			initTuita();
			// The tag labels are loaded before the adapter is built, because Arrays.asList wraps
			// the same array that the click handler later indexes.
			TAB_NAMES= UserSettingManager.getRecomendTagOrder();
			textAdapter = new TabAdapter(RecommendListActivity.this,
					Arrays.asList(TAB_NAMES));
			textAdapter.setSelectedTab(0);
			gallery.setAdapter(textAdapter);
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TabAdapter adapter = (TabAdapter) parent.getAdapter();
					adapter.setSelectedTab(position);
					// Each tab tap asks for six users of that tag and puts the tag name into the
					// header text.
					getUserRecommend(TAB_NAMES[position], 6);
					TextView title = (TextView) RecommendListActivity.this
							.findViewById(R.id.title);
					title.setText("喜欢" + TAB_NAMES[position]
							+ "?他们是你的同好哦，加个关注，方便交流");

				}

			});
			gallery.setSelection(0);
			gallery.setSelected(true);
			
			// Only activated accounts load the first tab at start-up. Otherwise the nickname
			// dialog in initTuita loads it after activation succeeds.
			if(LoginController.getUserInfo().isActivated()){
				getUserRecommend(TAB_NAMES[0], 6);
				TextView title = (TextView) RecommendListActivity.this.findViewById(R.id.title);
				title.setText("喜欢" + TAB_NAMES[0] + "?他们是你的同好哦，加个关注，方便交流");
			}

	}
	
	/**
	 * When the user has no blog title, shows a dialog that cannot be cancelled and asks for a
	 * nickname. The nickname is used to activate the blog through TuitaAPI. On success the title
	 * is stored locally and the first tab is loaded. On failure the user is logged out and, after
	 * confirming the error, is sent to LoginActivity.
	 */
	public  void initTuita() {
		mynike=LoginController.getUserInfo().getBlogTitle();
		if(StringUtil.isEmpty(mynike)){
			View nickLayout = LayoutInflater.from(this).inflate(R.layout.dialog_edit_nick, null);
			final EditText editNick = (EditText)nickLayout.findViewById(R.id.text_edit);
			Button btnOk = (Button)nickLayout.findViewById(R.id.btn_ok);
			final AlertDialog nickEditDlg = new AlertDialog.Builder(this)
				.setTitle("输入昵称").setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_info).setView(nickLayout).create();
			nickEditDlg.show();
			
			//确定
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The input is trimmed, so a nickname made only of spaces counts as empty and
					// the tap does nothing.
					mynike=editNick.getText().toString().trim();
					if(!StringUtil.isEmpty(mynike)&&!StringUtil.isEmpty(mynike)){
						TuitaAPI.activateBlog(mynike, new RPC.Callback() {
							@Override
							public void onSuccess(JSONObject res) {
								LoginController.getUserInfo().setBlogTitle(mynike);
								nickEditDlg.dismiss();
								getUserRecommend(TAB_NAMES[0],6);
								TextView title = (TextView) RecommendListActivity.this
										.findViewById(R.id.title);
								title.setText("喜欢" + TAB_NAMES[0]
										+ "?他们是你的同好哦，加个关注，方便交流");
							}
							@Override
							public void onFailure(String msg) {
								nickEditDlg.dismiss();
								// Stays empty when the failure message is not JSON with an error
								// field, so the dialog then shows no message.
								String error = "";
								try {
									JSONObject json = new JSONObject(msg);
									error = json.getString("error");
								} catch (Exception e) {
									e.printStackTrace();
								}
								LoginController.logout(RecommendListActivity.this, new LoginController.Callback() {
									
								});
								nickEditDlg.dismiss();
								new AlertDialog.Builder(RecommendListActivity.this)
								.setTitle("激活失败")
								.setMessage(error)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Intent intent = new Intent(RecommendListActivity.this, LoginActivity.class);
										startActivity(intent);
										finish();
									}
								}).setCancelable(false).create().show();
							}
							
							@Override
							public void onCancelled() {
								nickEditDlg.dismiss();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * 获取推荐列表
	 */
	public void getUserRecommend(String tag, int count) {
		// Cancels any request still running and closes its spinner before starting a new one, so
		// stale results and spinners do not pile up.
		if (getRecommendByTag != null)
			getRecommendByTag.cancel(true);
		if (progressDialog != null)
			progressDialog.dismiss();
		// Example: tapping tag A (seq 1) and then tag B (seq 2) before A answers makes A's
		// callbacks see 1 != 2, so they return without touching the list or the dialog.
		final int seq = ++recommendSeq;
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Loading...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIcon(R.drawable.logo);
		progressDialog.setIndeterminate(false);
		// Backing out closes only the spinner. No cancel listener is set, so the request keeps
		// running and its result still fills the list.
		progressDialog.setCancelable(true);
		progressDialog.show();
		getRecommendByTag = TuitaAPI.getRecommendByTag(tag, count,
				new RPC.Callback() {
					@Override
					public void onSuccess(JSONObject res) {
						if (seq != recommendSeq)
							return;
						progressDialog.dismiss();
						if (getRecommendByTag != null)
							getRecommendByTag.cancel(true);
						try {
							String user = res.getString("data");
							JSONArray array = new JSONArray(user);
							int len = array.length();
							RecommendUserInfo info;
							// The list view is looked up here because findViews does not bind it.
							listview = (ListView) findViewById(R.id.list_recommend);
							followList.clear();
							// An entry with a missing or mistyped field is skipped by the inner
							// catch, so the list can be shorter than the response array.
							for (int i = 0; i < len; i++) {
								try {
									info = new RecommendUserInfo();
									JSONObject object = (JSONObject) array
											.get(i);
									info.setHead(object.getString("avatar"));
									info.setSdid(object.getString("blog_id"));
									// Whitespace of every kind is stripped.
									info.setNick(object.getString("blog_title")
											.replaceAll("\\s", "").replace("\n",
													"").replaceAll(" ", ""));
									info.setInfo(StringEscapeUtils.unescapeHtml(object
											.getString("blog_desc")
											.replaceAll("\\s", "")
											.replace("\n", "").replaceAll(" ",
													"")));
									// getData later uses following as an index into the button
									// labels: 0 shows 加关注 and 1 shows 已关注.
									info.setRelation(object.getInt("following"));
									followList.add(info);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// A following value outside 0..1 makes getData throw. The exception
							// lands in the catch below, which shows the failure toast instead of a
							// list.
							mData = getData();
							MyAdapter listItemAdapter = new MyAdapter(
									RecommendListActivity.this);
							listview.setAdapter(listItemAdapter);
						} catch (Exception e) {
							// Any parse error ends here, including a response without a data
							// field.
							if (getRecommendByTag != null)
								getRecommendByTag.cancel(true);
							e.printStackTrace();
							Prompt.toast(RecommendListActivity.this, "获取推荐失败");
						}
					}

					@Override
					public void onFailure(String msg) {
						if (seq != recommendSeq)
							return;
						if (getRecommendByTag != null)
							getRecommendByTag.cancel(true);
						progressDialog.dismiss();
						Prompt.toast(RecommendListActivity.this, "获取推荐失败");
					}

					@Override
					public void onCancelled() {
						if (seq != recommendSeq)
							return;
						if (getRecommendByTag != null)
							getRecommendByTag.cancel(true);
						progressDialog.dismiss();
					}

				});
	}

	/**
	 * 设置查找id
	 */
	public void findViews() {
		gallery = (Gallery) findViewById(R.id.gallery);
		mNext = (Button) findViewById(R.id.btn_complete);
	}

	private void setListeners() {
		mNext.setOnClickListener(NextListener);
	}

	/**
	 * Opens BindTwitterActivity with fail_abort set to false and leaves this screen on the back
	 * stack.
	 */
	public View.OnClickListener NextListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(RecommendListActivity.this,
					BindTwitterActivity.class);
			intent.putExtra("fail_abort", false);
			startActivity(intent);
		}
	};

	/**
	 * 组织数据
	 */
	private List<Map<String, Object>> getData() {
		// Turns followList into the row maps that the adapter reads by key: title, sdid, info,
		// img, imgUrl and b_title.
		int[] pic = { R.drawable.text };
		int len = followList.size();
		String[] rela = new String[] { "加关注", "已关注" };
		list.clear();

		for (int i = 0; i < len; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			String nike = followList.get(i).getNick();
			// Nicknames keep at most their first 10 characters.
			if (nike.length() > 10) {
				nike = nike.substring(0, 10);
			} else if (StringUtil.isEmpty(nike)) {
				nike = "";
			}
			String info = followList.get(i).getInfo();
			if (StringUtil.isEmpty(info)) {
				info = "";
			}
			// Descriptions longer than 48 characters are cut to 36. For example, 50 characters
			// become 36, while a description of exactly 48 is kept whole.
			if (info.length() > 48) {
				info = info.substring(0, 36);
			}
			map.put("title", nike);
			map.put("sdid", followList.get(i).getSdid());
			map.put("info", info);
			map.put("img", pic[0]);
			map.put("imgUrl", followList.get(i).getHead());
			map.put("b_title", rela[followList.get(i).getRelation()]);
			list.add(map);
		}
		return list;
	}

	/**
	 * 自定义适配器
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count comes from mData, so mData must be set before this adapter is
			// attached.
			return mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled. A new layout is inflated only when no old view is passed in;
			// otherwise the ViewHolder is taken from the view's tag.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_recommend,
						null);
				holder.viewBtn = (Button) convertView
						.findViewById(R.id.btn_follow);

				holder.img = (ImageView) convertView
						.findViewById(R.id.img_user_head);
				holder.title = (TextView) convertView
						.findViewById(R.id.text_blog_title);
				holder.info = (TextView) convertView
						.findViewById(R.id.text_description);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			pos = position;
			String btn_title = mData.get(pos).get("b_title").toString();
			holder.viewBtn.setText(btn_title);
			// The button's look comes from the stored label, so a recycled row shows this row's
			// follow state rather than the previous row's.
			if (btn_title.equals("已关注")) {
				holder.viewBtn.setBackgroundResource(R.drawable.btn_press);
				holder.viewBtn.setTextColor(0xff000000);
			} else {
				holder.viewBtn.setBackgroundResource(R.drawable.add_care);
				holder.viewBtn.setTextColor(0xffffffff);
			}
			// The row index is stored in the button's tag, so the listener can find the data of
			// whichever row the button shows when it is tapped.
			holder.viewBtn.setTag(position);
			holder.viewBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final Button btn = (Button) v;
					String s = btn.getText().toString().trim();
					final int location = (Integer) v.getTag();
					final String sds = mData.get(location).get("sdid")
							.toString();
					// The action depends on the button's current text: 加关注 follows, and any other
					// label unfollows.
					if (s.equals("加关注")) {
						TuitaAPI.followFriend(sds, new RPC.Callback() {

							@Override
							public void onSuccess(JSONObject res) {
								try {
									final JSONArray data = res
											.getJSONArray("data");
									// Success requires a non-empty data array. The stored label is
									// updated as well, so the row keeps its state when it is
									// redrawn.
									if (data.length() > 0) {
										mData.get(location).put("b_title",
												"已关注");
										btn.setText("已关注");
										btn.setTextColor(0xff000000);
										btn.setBackgroundResource(R.drawable.btn_press);
									} else {
										Toast toast = Toast.makeText(
												RecommendListActivity.this,
												"关注失败", Toast.LENGTH_SHORT);
										toast.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onCancelled() {

							}

							@Override
							public void onFailure(String msg) {
								Toast toast = Toast.makeText(
										RecommendListActivity.this, "关注失败",
										Toast.LENGTH_SHORT);
								toast.show();
							}

						});
					} else {
						TuitaAPI.unfollowFriend(sds,new RPC.Callback() {
							@Override
							public void onSuccess(JSONObject res) {
								try {
									final JSONArray data = res
											.getJSONArray("data");
									// Works like the follow case: a non-empty data array switches
									// the row back to 加关注 in both mData and the button.
									if (data.length() > 0) {
										mData.get(location).put("b_title",
												"加关注");
										btn.setText("加关注");
										btn.setTextColor(0xffffffff);
										btn.setBackgroundResource(R.drawable.add_care);
									} else {
										Toast toast = Toast.makeText(
												RecommendListActivity.this,
												"取消关注失败", Toast.LENGTH_SHORT);
										toast.show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onCancelled() {

							}

							@Override
							public void onFailure(String msg) {
								Toast toast = Toast.makeText(
										RecommendListActivity.this, "取消关注失败",
										Toast.LENGTH_SHORT);
								toast.show();

							}
						});
					}
				}
			});

			final ViewHolder holderSet = holder;
			// The default head image is set first, so a recycled row does not show the previous
			// user's avatar while the new one loads.
			holderSet.img.setImageResource(R.drawable.head);
			final String url = mData.get(position).get("imgUrl").toString();
			// The URL tag lets the async callback check that the view still belongs to this row
			// before it sets the drawable.
			holder.img.setTag(url);

			ImageManager.get(url, new ImageManager.Callback() {
				@Override
				public void onSuccess(String url, String file, Drawable d) {
					if (url.equals(holderSet.img.getTag()))
						holderSet.img.setImageDrawable(d);
				}
				@Override
				public void onFailure(String errmsg) {
					holderSet.img.setImageResource(R.drawable.head);
				}
				@Override
				public void onCancelled() {
					holderSet.img.setImageResource(R.drawable.head);
				}
			});

			// An empty nickname or description is replaced by placeholder text.
			holder.title.setText(StringUtil.isEmpty(mData.get(pos).get("title").toString()) ? "暂无昵称"
					: mData.get(pos).get("title").toString());

			holder.info.setText(StringUtil.isEmpty(mData.get(pos).get("info").toString()) ? "暂无描述"
					: mData.get(pos).get("info").toString());

			return convertView;
		}

		/**
		 * Holds a row's child views so that recycled rows do not repeat the findViewById calls.
		 */
		public final class ViewHolder {
			public ImageView img;
			public TextView title;
			public TextView info;
			public Button viewBtn;
		}

	}

}
