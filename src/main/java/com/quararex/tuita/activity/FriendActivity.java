/*
 * Shows the logged-in user's followed accounts as a paged grid, loading nine at a time from
 * TuitaAPI.getFollow as the user scrolls to the end. Each successful page is parsed into
 * RecommendUserInfo records and stored locally. getData then turns those records into the row maps
 * in mData that FriendAdapter binds; on failure the stored records are shown instead. mStart,
 * mTotal and isLoading are shared between the fetch callbacks and the scroll listener to decide
 * whether another page is requested. Each cell opens the account's blog page, starts a private
 * letter, or toggles follow state, which flips on screen at once and reverts if the server returns
 * an empty data array.
 */
package com.quararex.tuita.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.tuita.R;
import com.quararex.tuita.TuitaApplication;
import com.quararex.tuita.controller.ImageManager;
import com.quararex.tuita.controller.LoginController;
import com.quararex.tuita.controller.RPC;
import com.quararex.tuita.controller.TuitaAPI;
import com.quararex.tuita.controller.UserCacheManager;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.listener.ThemeChangeListener;
import com.quararex.tuita.misc.ThemeAble;
import com.quararex.tuita.model.RecommendUserInfo;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.Prompt;
import com.quararex.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendActivity extends ActivityBase implements ThemeAble{

	
	/**
	 * Row maps bound by FriendAdapter, keyed title, sdid, info, img, imgUrl and b_title; getData
	 * only appends to it, so successive pages accumulate until the failure path clears it.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	BaseAdapter listItemAdapter;
	GridView mGridimage = null;
	
	/**
	 * Holds only the latest batch of parsed records (one page, or the stored rows on failure); it
	 * is cleared before each fill and turned into mData rows by getData.
	 */
	private ArrayList<RecommendUserInfo> followList = new ArrayList<RecommendUserInfo>();
	/**
	 * Offset of the next page to request: getUserFollowing sets it to the requested start and
	 * onSuccess adds the number of rows received, e.g. 0 becomes 9 after a full first page.
	 */
	private int mStart = 0;
	
	/**
	 * Total follow count reported by the server; zero until the first successful response.
	 */
	int mTotal = 0;
	/**
	 * Position most recently bound by getView, used within that call to read the row's label and
	 * title.
	 */
	private int mPos;
	final int mCount = 9;
	LinearLayout mGetMore = null;
	View mFriendLay = null;
	
	/**
	 * True while a page request is in flight, so the scroll listener does not start another.
	 */
	boolean isLoading = false;
	/**
	 * True until the first response, which attaches the adapter and scroll listener; later
	 * responses only refresh the grid.
	 */
	boolean first = true;
	/**
	 * Set to the follow button on each tap and read by the unfollow result callback.
	 */
	TextView btn;
	/**
	 * Created on the activity's thread, so the runnable posted by doBrowse starts the web page
	 * activity there.
	 */
	private Handler mHandler = new Handler();
	
	
	ThemeChangeListener.NewListener listener = null;
	
	/**
	 * Index of the last visible grid item, updated on every scroll and used to restore the
	 * position after a page is appended.
	 */
	int lastItem = 0;
	
	/**
	 * Handles of the most recent follow, unfollow and list requests; each callback cancels its
	 * task once it has fired.
	 */
	RPC.RPCTask flowFrined = null;
	RPC.RPCTask unflowFrined = null;
	RPC.RPCTask getFollow = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setView(R.layout.fried,"推他-关注");
		
		mFriendLay = findViewById(R.id.friend_lay);
		
		mGetMore = (LinearLayout) findViewById(R.id.getmore);
		
		mGridimage = (GridView) findViewById(R.id.gridview);
		
		// The adapter is created here but only attached to the grid when the first response or the
		// stored fallback arrives.
		listItemAdapter = new FriendAdapter(this);
		// Requests the first page: offset 0, nine rows.
		getUserFollowing(mStart, mCount);
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing these lets onFailure detect, through mGetMore, that the activity is gone.
		mGridimage = null;
		listItemAdapter = null;
		mGetMore = null;
	}
	
	

	class MyScrollListener implements AbsListView.OnScrollListener {
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index of the last visible item, e.g. first item 3 with 6 visible gives 8.
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only when the grid has come to rest with its last item visible. With a total of
			// 20, pages end at offsets 9, 18 and 20; once mStart reaches 20 the user gets the
			// no-more-follows toast instead of a request.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (mTotal <= mStart) {
							Prompt.toast(FriendActivity.this, "没有更多关注好友");
						} else if (!isLoading && (mTotal > mStart || mTotal == 0)) {
							// Continues from mStart, so each request picks up where the received
							// rows end.
							getUserFollowing(mStart, mCount);
						}
					}
				}
			}
		}

	}

	/**
	 * Theme hooks: no background change is applied, and isChangeTheme reports false.
	 */
	@Override
	public void setThemeBg(int id) {
		
	}
	
	@Override 
	public boolean isChangeTheme(){
		return false;
	}
	
	
	@Override 
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent before processExtraData runs.
		setIntent(intent);
		processExtraData();
	}
	
	
	/**
	 * Acts only while no rows are shown: it requests a page from the current offset and attaches a
	 * fresh adapter right away.
	 */
	private  void processExtraData() {
		if (mData.size() < 1){
			getUserFollowing(mStart, mCount);
			listItemAdapter = new FriendAdapter(this);
			mGridimage.setAdapter(listItemAdapter);
		}
	}

	
	/**
	 * Binds each mData row to a friend_item cell, wiring the avatar, title, follow toggle and
	 * letter button. getItem and getItemId return fixed values; the cells read mData by position
	 * directly.
	 */
	public class FriendAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FriendAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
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
		public View getView(final int position, View arg1, ViewGroup arg2) {
			final ViewHolder holder;
			// Child views are inflated and cached in a ViewHolder only for new cells; recycled
			// cells reuse the holder from their tag.
			if (arg1 == null) {

				holder = new ViewHolder();
				arg1 = mInflater.inflate(R.layout.friend_item, null);
				holder.img = (ImageView) arg1.findViewById(R.id.ItemImage);
				
				holder.send = (TextView) arg1.findViewById(R.id.add_btn);
				holder.care = (TextView) arg1.findViewById(R.id.care_btn);
				holder.title = (TextView) arg1.findViewById(R.id.title);
				holder.btn_lay = (LinearLayout) arg1.findViewById(R.id.btn_lay);
				holder.image_lay = (RelativeLayout) arg1.findViewById(R.id.ItemImage_lay);
				
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}
			mPos = position;
			// The position is stored on the view so the listener reads it from the tag at click
			// time.
			holder.image_lay.setTag(position);
			
			holder.image_lay.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					int location = Integer.parseInt(v.getTag().toString());
					String sdid = mData.get(location).get("sdid").toString();
					// Opens the bundled blog page, with the account's sdid in the fragment,
					// through doBrowse.
					String url = "file:///android_asset/webview/blog.html#blog-" + sdid;
					doBrowse(url);
				}
			});


			String btn_title = mData.get(mPos).get("b_title").toString();
			holder.care.setText(btn_title);
			
			// Followed cells get black text on letter_btn; the others get white text on
			// letter_btn_cur.
			if (btn_title.equals("已关注")){
				holder.care.setTextColor(0xFF000000);
				holder.btn_lay.setBackgroundResource(R.drawable.letter_btn);
			}else{
				holder.care.setTextColor(0xFFFFFFFF);
				holder.btn_lay.setBackgroundResource(R.drawable.letter_btn_cur);
			}
			
			holder.title.setText(mData.get(mPos).get("title").toString());
			
			// The click listener needs both the row position and the button's layout, so they
			// travel together in the tag map.
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("pos", position);
			map.put("lay", holder.btn_lay);
			holder.care.setTag(map);
			
			holder.care.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btn = (TextView)v;
					final TextView tapped = btn;
					String s = btn.getText().toString().trim();
					final HashMap<String, Object> has = (HashMap<String, Object>) v.getTag();
					final int location = Integer.parseInt(has.get("pos").toString());
					String sdid = mData.get(location).get("sdid").toString();
					final LinearLayout lay = (LinearLayout) has.get("lay");
					
					// The tapped label picks the action: the follow label follows, any other text
					// unfollows. Both branches update mData and the view before the request, so
					// the cell shows the new state at once and a reused cell redraws it from
					// b_title.
					if (s.equals("加关注")){
						lay.setBackgroundResource(R.drawable.letter_btn);
						mData.get(location).put("b_title", "已关注");
						btn.setText("已关注");
						btn.setTextColor(0xFF000000);
						lay.setBackgroundResource(R.drawable.letter_btn);
						// A one-element array lets the callback, created before followFriend
						// returns, reach this request's task handle even after flowFrined points
						// to a newer one.
						final RPC.RPCTask[] followTask = new RPC.RPCTask[1];
						flowFrined = followTask[0] = TuitaAPI.followFriend(sdid, new RPC.Callback(){

							@Override
							public void onCancelled() {
								if (flowFrined !=null){
									flowFrined.cancel(true);
								}
							}

							@Override
							public void onFailure(String msg) {
								if (flowFrined !=null){
									flowFrined.cancel(true);
								}
								Toast t = Toast.makeText(FriendActivity.this, "关注失败", Toast.LENGTH_SHORT);							
								t.show();
							}

							@Override
							public void onSuccess(JSONObject res) {
								if (followTask[0] !=null){
									followTask[0].cancel(true);
								}
								try{
									JSONArray array = res.getJSONArray("data");
									// An empty data array counts as a refused follow: the row and
									// button go back to the follow label and a toast is shown. A
									// transport failure only shows the toast and keeps the
									// followed state.
									if (!(array.length() > 0)){
										lay.setBackgroundResource(R.drawable.letter_btn_cur);
										mData.get(location).put("b_title", "加关注");
										tapped.setText("加关注");
										tapped.setTextColor(0xFFFFFFFF);
										lay.setBackgroundResource(R.drawable.letter_btn_cur);
										Toast t = Toast.makeText(FriendActivity.this, "关注失败", Toast.LENGTH_SHORT);							
										t.show();
									}
									
								}catch(Exception e){
									if (flowFrined !=null){
										flowFrined.cancel(true);
									}
									e.printStackTrace();
								}
							}
							
						});
						
						
					}else{
						lay.setBackgroundResource(R.drawable.letter_btn_cur);
						mData.get(location).put("b_title", "加关注");
						btn.setText("加关注");
						btn.setTextColor(0xFFFFFFFF);
						lay.setBackgroundResource(R.drawable.letter_btn_cur);
						unflowFrined = TuitaAPI.unfollowFriend(sdid, new RPC.Callback(){

							@Override
							public void onCancelled() {
								if (unflowFrined !=null){
									unflowFrined.cancel(true);
								}
							}

							@Override
							public void onFailure(String msg) {
								if (unflowFrined !=null){
									unflowFrined.cancel(true);
								}
								Toast t = Toast.makeText(FriendActivity.this, "取消关注失败", Toast.LENGTH_SHORT);							
								t.show();
							}

							@Override
							public void onSuccess(JSONObject res) {
								if (unflowFrined !=null){
									unflowFrined.cancel(true);
								}
								try{
									JSONArray array = res.getJSONArray("data");
									// Mirrors the follow path: an empty data array restores the
									// followed label and shows the unfollow-failed toast.
									if (!(array.length() > 0)){
										lay.setBackgroundResource(R.drawable.letter_btn);
										mData.get(location).put("b_title", "已关注");
										btn.setText("已关注");
										btn.setTextColor(0xFF000000);
										lay.setBackgroundResource(R.drawable.letter_btn);
										Toast t = Toast.makeText(FriendActivity.this, "取消关注失败", Toast.LENGTH_SHORT);							
										t.show();
									}
									
								}catch(Exception e){
									if (unflowFrined !=null){
										unflowFrined.cancel(true);
									}
									e.printStackTrace();
								}
							}
							
						});
						
					}
				
					
				}});
			
			
			holder.send.setTag(position);
			holder.send.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					int location =(Integer) v.getTag();
					Intent intent = new Intent(FriendActivity.this, PrivateLetterActivity.class);
					HashMap<String, Map<String, Object>> hm = new HashMap<String, Map<String, Object>>();
					// The row map is wrapped under "info" in a HashMap and passed to
					// PrivateLetterActivity as a Serializable extra.
					hm.put("info", mData.get(location));
					intent.putExtra("info", hm);
					FriendActivity.this.startActivity(intent);
				}});
			
			// The placeholder shows until the avatar loads; the URL tag marks which image this
			// cell currently wants.
			holder.img.setImageResource(R.drawable.head);
			
			String url = mData.get(position).get("imgUrl").toString();
			holder.img.setTag(url);
			
			final ViewHolder holderSet = holder;
			
			ImageManager.get(url, new ImageManager.Callback(){

				@Override
				public void onCancelled() {
					holderSet.img.setImageResource(R.drawable.head);
				}

				@Override
				public void onFailure(String msg) {
					holderSet.img.setImageResource(R.drawable.head);
				}

				@Override
				public void onSuccess(String url, String file, Drawable drawable) {
					// A recycled cell may have been rebound to another URL by the time the
					// download ends, so only a matching tag receives the drawable.
					if (url.equals(holderSet.img.getTag())) {
						holderSet.img.setImageDrawable(drawable);
					}
				}});


			return arg1;
		}

		public final class ViewHolder {
			public ImageView img;
			public TextView care;
			public TextView send;
			public TextView title;
			public LinearLayout btn_lay;
			public RelativeLayout image_lay;
		}
		
		
	}
	/**
	 * Posts the launch of WebPageActivity with the given URL to mHandler rather than starting it
	 * inside the click handler.
	 */
	public void doBrowse(String url) {
		class BrowseRunnable implements Runnable{
			private String mUrl;
			
			BrowseRunnable(String url){
				mUrl = url;
			}
			
			@Override
			public void run() {
				Intent i = new Intent(FriendActivity.this, WebPageActivity.class);
				i.putExtra("url", mUrl);
				FriendActivity.this.startActivity(i);
			}}
		
		mHandler.post(new BrowseRunnable(url));
	}
	
	/**
	 * get user followings list 
	 */
	public void getUserFollowing(final int start, final int count) {
		// Without a login nothing is requested and the loading state is left unchanged.
		if (!LoginController.isLogined()) {
			Prompt.toast(this, "你还没有登录");
			return;
		}
		// isLoading and mStart are set before the call so the scroll listener sees a request in
		// progress; the callbacks reset isLoading and hide the loading bar.
		isLoading = true;
		mStart = start;
		
		mGetMore.setVisibility(View.VISIBLE);
		getFollow = TuitaAPI.getFollow(start, count, new RPC.Callback() {

			@Override
			public void onCancelled() {
				if (getFollow != null){
					getFollow.cancel(true);
				}
				mGetMore.setVisibility(View.INVISIBLE);
				isLoading = false;
				
				if (mData.size() < 1){
					findViewById(R.id.none).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.none).setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(String msg) {
				if (getFollow != null){
					getFollow.cancel(true);
				}
				
				// A null mGetMore means onDestroy has run, so the failure is dropped.
				if (mGetMore == null) {
					return;
				}
				String mCache = UserCacheManager.get("followFriends");
				
				// A non-empty followFriends entry, written by onSuccess, leads to a query of the
				// stored records for the current account, which are shown in place of the network
				// page.
				if (mCache.length() > 0){		
					
					RecommendUserInfo o = new RecommendUserInfo();
					o.setAccont(LoginController.getUserInfo().getSdid());
					List<RecommendUserInfo> list = TuitaApplication.getStorage().query(o,true);
					
					// The stored rows replace the grid, which already holds the pages loaded before.
					followList.clear();
					mData.clear();
					followList.addAll(list);
					
					getData();
					
					if (first){
						first = false;
						mGridimage.setAdapter(listItemAdapter);
						mGridimage.setOnScrollListener(new MyScrollListener());
					}else{
						listItemAdapter.notifyDataSetChanged();
						mGridimage.setSelection(lastItem - 1);
					}
					if (mData.size() < 1){
						findViewById(R.id.none).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.none).setVisibility(View.GONE);
					}
					
					isLoading = false;
					mGetMore.setVisibility(View.INVISIBLE);
				}
				// These steps also run on the stored-rows path, so the failure toast appears even
				// when stored rows fill the grid.
				isLoading = false;
				mGetMore.setVisibility(View.INVISIBLE);
				Prompt.toast(FriendActivity.this,"获取好友列表失败");
				
				if (mData.size() < 1){
					findViewById(R.id.none).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.none).setVisibility(View.GONE);
				}
			}

			@Override
			public void onSuccess(JSONObject res) {
				try {
					if (getFollow != null){
						getFollow.cancel(true);
					}
					JSONObject jsonObject = res.getJSONObject("data");

					if (jsonObject != null) {
						// The total also feeds the friend count setting and the followFriends
						// cache marker.
						mTotal = jsonObject.getInt("total");
						UserSettingManager.setFriendCount(mTotal);
						// Marks that stored rows exist for the failure path.
						UserCacheManager.set("followFriends", String.valueOf(mTotal));
					}

					JSONArray array = jsonObject.getJSONArray("list");
					final int len = array.length();
					// mStart advances by the rows actually received, e.g. from 9 to 18 on a full
					// second page.
					mStart += len;
					JSONObject object;
					
					// Looks the grid up again rather than relying on the field, which onDestroy
					// sets to null.
					mGridimage = (GridView) findViewById(R.id.gridview);
					followList.clear();
					
					for (int i = 0; i < len; i++) {
						// A malformed entry is skipped and the rest of the page is still parsed.
						try {
							RecommendUserInfo o = new RecommendUserInfo();
							object = (JSONObject) array.get(i);
							
							o.setHead(object.getString("avatar_thumb_big"));
							o.setSdid(object.getString("sdid"));
							// Whitespace of every kind is removed from the nickname.
							o.setNick(object.getString("blog_title").replaceAll("\\s", "").replace("\n", "").replaceAll(" ", ""));
							// Relation 1 maps to the followed label in getData; the account field
							// ties the stored record to the logged-in user for the failure-path
							// query.
							o.setRelation(1);
							o.setAccont(LoginController.getUserInfo().getSdid());
							
							followList.add(o);
							// A storage error skips only the store; the record is still shown.
							try{
								TuitaApplication.getStorage().replace(o);
							}catch(Exception e){
								e.printStackTrace();
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					

					getData();

					if (first) {
						first = false;						
						mGridimage.setAdapter(listItemAdapter);
						mGridimage.setOnScrollListener(new MyScrollListener());
						
					} else {
						// Later pages refresh the existing adapter and scroll back near the item
						// that was last visible.
						listItemAdapter.notifyDataSetChanged();
						mGridimage.setSelection(lastItem - 1);
					}
					if (mData.size() < 1){
						findViewById(R.id.none).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.none).setVisibility(View.GONE);
					}				
					isLoading = false;
					mGetMore.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					if (getFollow != null){
						getFollow.cancel(true);
					}
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Converts each followList record into a row map, appends it to mData and returns mData.
	 */
	private List<Map<String, Object>> getData() {
		
		int[] pic = new int[] { R.drawable.text };
		int len = followList.size();
		String[] rela = new String[] { "加关注", "已关注" };

		for (int i = 0; i < len; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			String nike = followList.get(i).getNick();
			// Nicknames longer than ten characters are cut to six, e.g. a 12-character name keeps
			// its first 6; ten or fewer are kept whole.
			if (nike.length() > 10) {
				nike = nike.substring(0, 6);
			} else if (StringUtil.isEmpty(nike)) {
				nike = "";
			}
			String info = followList.get(i).getInfo();
			if (StringUtil.isEmpty(info)) {
				info = "";
			}
			// Info longer than 48 characters is cut to its first 36.
			if (info.length() > 48) {
				info = info.substring(0, 36);
			}

			map.put("title", nike);
			map.put("sdid", followList.get(i).getSdid());
			map.put("info", info);
			map.put("img", pic[0]);
			map.put("imgUrl", followList.get(i).getHead());
			// Relation 0 gives the follow label and 1 the followed label; records built in
			// onSuccess use 1.
			map.put("b_title", rela[followList.get(i).getRelation()]);
			mData.add(map);
		}

		return mData;
	}
	
	
}
