package com.quararex.tuita.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour picker built in code: a hue ring, a shade bar below it (black, the hue, white) and a
 * centre disc showing the colour chosen so far. Tapping the disc reports that colour and closes
 * the dialog; Back closes it without a report.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择颜色（点击中心确定）");
		setContentView(new PickerView(getContext(), mInitialColor));
	}

	private void onPicked(int color) {
		if (mListener != null) {
			mListener.colorChanged(color);
		}
		dismiss();
	}

	private class PickerView extends View {

		private final int[] mHues = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
				0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
		private final float mRadius;
		private final float mRingWidth;
		private final float mCentreRadius;
		private final float mBarHeight;
		private final float mGap;
		private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mCentrePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF mBar = new RectF();
		private int mHue;
		private int mColor;
		private boolean mInCentre;

		PickerView(Context ctx, int color) {
			super(ctx);
			float density = ctx.getResources().getDisplayMetrics().density;
			mRadius = 100 * density;
			mRingWidth = 32 * density;
			mCentreRadius = 32 * density;
			mBarHeight = 28 * density;
			mGap = 16 * density;
			mRingPaint.setShader(new SweepGradient(0, 0, mHues, null));
			mRingPaint.setStyle(Paint.Style.STROKE);
			mRingPaint.setStrokeWidth(mRingWidth);
			mColor = color;
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			mHue = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
			mCentrePaint.setColor(color);
		}

		private float side() {
			return 2 * (mRadius + mRingWidth / 2) + 2 * mGap;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension((int) side(), (int) (side() + mBarHeight + mGap));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float c = side() / 2;
			canvas.save();
			canvas.translate(c, c);
			canvas.drawCircle(0, 0, mRadius, mRingPaint);
			canvas.drawCircle(0, 0, mCentreRadius, mCentrePaint);
			canvas.restore();
			mBar.set(mGap, side(), side() - mGap, side() + mBarHeight);
			mBarPaint.setShader(new LinearGradient(mBar.left, 0, mBar.right, 0, new int[] {
					Color.BLACK, mHue, Color.WHITE }, null, Shader.TileMode.CLAMP));
			canvas.drawRect(mBar, mBarPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float c = side() / 2;
			float x = event.getX() - c;
			float y = event.getY() - c;
			double dist = Math.sqrt(x * x + y * y);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mInCentre = dist <= mCentreRadius;
				if (!mInCentre) {
					pick(event.getX(), event.getY(), x, y, dist);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mInCentre) {
					pick(event.getX(), event.getY(), x, y, dist);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mInCentre && dist <= mCentreRadius) {
					onPicked(mColor);
				}
				mInCentre = false;
				break;
			}
			return true;
		}

		/** Takes the hue from the ring or the shade from the bar under the finger. */
		private void pick(float px, float py, float x, float y, double dist) {
			if (dist >= mRadius - mRingWidth && dist <= mRadius + mRingWidth && py < side()) {
				float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
				if (unit < 0) {
					unit += 1;
				}
				mHue = interpolate(mHues, unit);
				mColor = mHue;
			} else if (py >= mBar.top && py <= mBar.bottom + mGap) {
				float t = (px - mBar.left) / mBar.width();
				t = Math.max(0f, Math.min(1f, t));
				mColor = interpolate(new int[] { Color.BLACK, mHue, Color.WHITE }, t);
			} else {
				return;
			}
			mCentrePaint.setColor(mColor);
			invalidate();
		}

		/** The colour at position unit (0..1) along evenly spaced colours. */
		private int interpolate(int[] colors, float unit) {
			if (unit <= 0) {
				return colors[0];
			}
			if (unit >= 1) {
				return colors[colors.length - 1];
			}
			float p = unit * (colors.length - 1);
			int i = (int) p;
			p -= i;
			int c0 = colors[i];
			int c1 = colors[i + 1];
			return Color.argb(ave(Color.alpha(c0), Color.alpha(c1), p),
					ave(Color.red(c0), Color.red(c1), p),
					ave(Color.green(c0), Color.green(c1), p),
					ave(Color.blue(c0), Color.blue(c1), p));
		}

		private int ave(int s, int d, float p) {
			return s + Math.round(p * (d - s));
		}
	}
}
