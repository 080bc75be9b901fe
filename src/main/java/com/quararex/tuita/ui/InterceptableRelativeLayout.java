/*
 * A RelativeLayout that hands every touch event to an outside listener before normal dispatch. A
 * true return from the listener consumes the event, so the children get nothing.
 */
package com.quararex.tuita.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class InterceptableRelativeLayout extends RelativeLayout {
	public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InterceptableRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// With no listener set, this behaves exactly like the base RelativeLayout.
		if (mOnTouchListener != null)
			if (mOnTouchListener.onTouch(this, ev)) // it returns true, so just return
				return true;

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Interception is unchanged, so the children can still claim events the listener let pass.
		return super.onInterceptTouchEvent(ev);
	}

	public void setInterceptTouchEventListener(View.OnTouchListener l) {
		this.mOnTouchListener = l;
	}

	/**
	 * Declared after the methods but read by dispatchTouchEvent. It stays null until
	 * setInterceptTouchEventListener is called.
	 */
	View.OnTouchListener mOnTouchListener;
}
