/*
 * Adapter that turns a list of tab titles into Gallery cells. Each cell is inflated from
 * R.layout.text, or reused, and its title view is restyled. The cell at the selected index gets
 * the btn_top background with black text; every other cell gets no background and white text.
 * setSelectedTab changes the index and asks the Gallery to redraw.
 */
package com.quararex.tuita.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.quararex.tuita.R;

import java.util.Collections;
import java.util.List;

public class TabAdapter extends BaseAdapter {
    private Context      mContext;

    private List<String> mList;
    /**
     * Defaults to 0, so the first tab is highlighted before setSelectedTab is ever called.
     */
    private int          mSelectedTab;

    public TabAdapter(Context context, List<String> list) {
        mContext = context;
        TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery);
        a.recycle();

        // A null list becomes an immutable empty list, so getCount returns 0 rather than failing.
        mList = (list == null) ? Collections.<String> emptyList() : list;
    }

    public void setSelectedTab(int index) {
        // Redraws only when the index changes, with index 0 always redrawing; for example, setting
        // 3 twice notifies once, while setting 0 twice notifies both times.
        if (index != mSelectedTab || index == 0) {
            mSelectedTab = index;
            notifyDataSetChanged();
        }
    }

    public int getSelectedTab() {
        return mSelectedTab;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The position doubles as the item id.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled convertView keeps its previous background and colours, which is why every
        // styling step below is reapplied on each call.
        View root = (convertView == null) ? inflater.inflate(R.layout.text, null) : convertView;
        Gallery.LayoutParams params = new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);

        TextView tab = (TextView) root.findViewById(R.id.title);
        tab.setText(mList.get(position));
        tab.setTextSize(14);
        tab.setTextColor(Color.BLACK);
        tab.setGravity(Gravity.CENTER);
        root.setLayoutParams(params);
        // With mSelectedTab at 2, only position 2 gets btn_top and black text, overriding the
        // black set above; all other positions clear the background and switch to white.
        if (position == mSelectedTab) {
            root.setBackgroundResource(R.drawable.btn_top);
            tab.setTextColor(Color.BLACK);
        } else {
            root.setBackgroundDrawable(null);
            tab.setTextColor(Color.WHITE);
        }
        return root;
    }

}
