/*
 * An adapter over a fixed set of views cut out of one inflated layout. The constructor inflates
 * the layout once, detaches each view named in ids and keeps it. getView then returns that same
 * view for its position every time. The item count equals the number of ids. Enabled state is
 * either on for every item or set per position through a map that records only disabled items.
 */
package com.quararex.tuita.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.Map;

public class ListItemAdapter extends BaseAdapter {

	View[] mViews;
	Context mCtx;
	int mLayoutId;
	int[] mIds;
	boolean mAllEnabled = true;
	Map<Integer, Boolean> mEnableMap = new HashMap<Integer, Boolean>();
	
	public ListItemAdapter (Context ctx, int layoutId, int[] ids)
	{
		mCtx = ctx;
		mLayoutId = layoutId;
		mIds = ids;
		// One slot per id, in id order, so list position i shows the view whose id is ids[i].
		mViews = new View[mIds.length];
		// Create a layout to get the sizes, will never show again
		View layout = LayoutInflater.from(mCtx).inflate(mLayoutId, null);
		for (int i = 0; i < mIds.length; ++i)
		{
			View viewGroup = layout.findViewById(mIds[i]);
			// The params are rewrapped as AbsListView.LayoutParams, copying width and height,
			// because a list parent expects that type.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(viewGroup.getLayoutParams());
			viewGroup.setLayoutParams(params);
			((ViewGroup) viewGroup.getParent()).removeView(viewGroup);
			// The view was detached from its inflated parent just above, so it can be attached to
			// the list without already having a parent.
			mViews[i] = viewGroup;
		}
	}

	/**
	 * Like the first constructor, but also takes allEnabled. When it is true, isEnabled ignores
	 * every enable call.
	 */
	public ListItemAdapter (Context ctx, int layoutId, int[] ids, boolean allEnabled)
	{
		mCtx = ctx;
		mLayoutId = layoutId;
		mIds = ids;
		mViews = new View[mIds.length];
		// Create a layout to get the sizes, will never show again
		View layout = LayoutInflater.from(mCtx).inflate(mLayoutId, null);
		for (int i = 0; i < mIds.length; ++i)
		{
			View viewGroup = layout.findViewById(mIds[i]);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(viewGroup.getLayoutParams());
			viewGroup.setLayoutParams(params);
			((ViewGroup) viewGroup.getParent()).removeView(viewGroup);
			mViews[i] = viewGroup;
		}
		mAllEnabled = allEnabled;
	}
	
	/**
	 * Only false is stored, and enabling removes the entry, so a missing key means enabled. For
	 * example, enable(2,false) followed by enable(2,true) leaves the map empty.
	 */
	public boolean enable(int item, boolean enable)
	{
		if (enable == true)
			mEnableMap.remove(item);
		else
			mEnableMap.put(item,enable);
		return true;
	}
	
	public View getView(int i) {
		// Gives direct access to the stored view for index i without going through the list.
		return mViews[i];
	}
	
	@Override
	public int getCount() {
		return mIds.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the stored instance whatever convertView is, so each view is reused in place.
		View viewGroup = mViews[position];
		return viewGroup;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mAllEnabled;
	}

	@Override
	public boolean isEnabled(int position) {
		// For example, with mAllEnabled false and enable(3,false) called, position 3 gives false
		// and position 4 gives true.
		if (mAllEnabled == true)
			return true;
		else
			return (mEnableMap.containsKey(position))? mEnableMap.get(position): true;
	}
	
}
