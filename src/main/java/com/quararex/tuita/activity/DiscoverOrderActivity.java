package com.quararex.tuita.activity;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quararex.tuita.R;
import com.quararex.tuita.controller.UserSettingManager;
import com.quararex.tuita.ui.ActivityBase;
import com.quararex.tuita.ui.InterceptableLinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 发现标签排序 (Settings). Each discover tag is a row; dragging a row onto another moves the tag
 * to that place, and the new order is stored at once in the discover_tag_order setting.
 */
public class DiscoverOrderActivity extends ActivityBase {
	InterceptableLinearLayout mListLayout;
	List<String> mTags;

	WindowManager.LayoutParams mDragLayout;
	View mDragView;
	/**
	 * The row where the current drag began, -1 before any drag.
	 */
	int mStartIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView(R.layout.activity_discover_order, "推他--发现标签排序");

		mListLayout = (InterceptableLinearLayout) findViewById(R.id.layout_list_items);
		mTags = new ArrayList<String>(Arrays.asList(UserSettingManager.getDiscoverTagOrder()));
		fillList();

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mListLayout.setInterceptTouchEventListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				final int rawX = (int) event.getRawX();
				final int rawY = (int) event.getRawY();
				final boolean wasDragging = isDragging();
				int index = rowAt(rawX, rawY);

				if (action == MotionEvent.ACTION_DOWN && index >= 0) {
					mStartIndex = index;
					startDragging(index, rawY);
				} else if (action == MotionEvent.ACTION_MOVE && isDragging()) {
					dragging(rawY);
				} else if (action == MotionEvent.ACTION_UP && isDragging()) {
					stopDragging();
					// A release on the starting row, or outside all rows, only ends the drag.
					if (index >= 0 && index != mStartIndex) {
						moveTag(mStartIndex, index);
					}
				} else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
					stopDragging();
				}
				// Only a touch that drags a row is kept from the rows.
				return wasDragging || isDragging();
			}
		});
	}

	@Override
	protected void onDestroy() {
		stopDragging();
		super.onDestroy();
	}

	void fillList() {
		mListLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (String tag : mTags) {
			View row = inflater.inflate(R.layout.item_discover_order_drag_view, mListLayout, false);
			((TextView) row.findViewById(R.id.text_discover)).setText(tag);
			mListLayout.addView(row);
		}
	}

	/**
	 * The row under the screen point, or -1.
	 */
	int rowAt(int rawX, int rawY) {
		final Rect r = new Rect();
		for (int i = 0; i < mListLayout.getChildCount(); i++) {
			mListLayout.getChildAt(i).getGlobalVisibleRect(r);
			if (r.contains(rawX, rawY)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The dragged tag floats in its own overlay window over the list, sized like its row, while
	 * the row itself is hidden. FLAG_NOT_TOUCHABLE keeps the touches coming to the list.
	 */
	protected void startDragging(int index, int y) {
		stopDragging();
		View row = mListLayout.getChildAt(index);
		int[] location = new int[2];
		row.getLocationOnScreen(location);

		mDragLayout = new WindowManager.LayoutParams();
		mDragLayout.gravity = Gravity.LEFT | Gravity.TOP;
		mDragLayout.x = location[0];
		mDragLayout.y = y - row.getHeight() / 2;
		mDragLayout.width = row.getWidth();
		mDragLayout.height = row.getHeight();
		mDragLayout.alpha = 0.6f;
		mDragLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		mDragLayout.format = PixelFormat.TRANSLUCENT;
		mDragLayout.windowAnimations = 0;

		View dragView = LayoutInflater.from(this).inflate(R.layout.item_discover_order_drag_view, null);
		((TextView) dragView.findViewById(R.id.text_discover)).setText(mTags.get(index));
		mDragView = dragView;
		getWindowManager().addView(mDragView, mDragLayout);
		row.setVisibility(View.INVISIBLE);
	}

	protected void dragging(int y) {
		if (mDragView != null) {
			mDragLayout.y = y - mDragLayout.height / 2;
			getWindowManager().updateViewLayout(mDragView, mDragLayout);
		}
	}

	protected void stopDragging() {
		if (mDragView != null) {
			getWindowManager().removeView(mDragView);
			mDragView = null;
			mDragLayout = null;
			if (mStartIndex >= 0 && mStartIndex < mListLayout.getChildCount()) {
				mListLayout.getChildAt(mStartIndex).setVisibility(View.VISIBLE);
			}
		}
	}

	protected boolean isDragging() {
		return mDragView != null;
	}

	/**
	 * Takes the tag out at from and puts it in at to, so the tags between shift by one place.
	 * With 美女, 电影, 创意, moving 0 to 2 gives 电影, 创意, 美女.
	 */
	void moveTag(int from, int to) {
		String tag = mTags.remove(from);
		mTags.add(to, tag);
		UserSettingManager.setDiscoverTagOrder(mTags.toArray(new String[mTags.size()]));
		fillList();
	}
}
