/*
 * Draws a horizontal track with two circular thumbs and lets touches move them. The selected
 * minimum is kept at or below the selected maximum, and both stay inside the absolute range.
 * Values are stored as doubles and converted to the type of the absolute minimum only for snapping
 * and for the listener. valueToX and xToValue map between values and pixels. onDraw uses the
 * first, and touch handling uses the second through trackTouch, which moves the pressed thumb and
 * reports to the listener.
 */
package com.orange.orangetpms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

// A bar with two thumbs that select a range [min, max] inside an absolute range.
public class RangeSeekBar<T extends Number> extends View {

	public static final String TAG = "RangeSeekBar";
	private static final int THUMB_NONE = 0;
	private static final int THUMB_MIN = 1;
	private static final int THUMB_MAX = 2;

	/**
	 * Kept only for its runtime type, which decides whether toNumber returns Integer or Double.
	 */
	private final T mAbsoluteMin;
	private double mAbsoluteMinValue, mAbsoluteMaxValue;
	private double mSelectedMinValue, mSelectedMaxValue;
	/**
	 * Which thumb the current gesture moves: set on down and cleared on up or cancel.
	 */
	private int mPressedThumb = THUMB_NONE;
	/**
	 * 10 dp in pixels. It is also the inset of the track at both ends, so a thumb at a range limit
	 * is drawn whole.
	 */
	private final float mThumbRadius;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeSeekBarChangeListener<T> mListener;

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		mAbsoluteMin = absoluteMinValue;
		mAbsoluteMinValue = absoluteMinValue.doubleValue();
		mAbsoluteMaxValue = absoluteMaxValue.doubleValue();
		mSelectedMinValue = mAbsoluteMinValue;
		mSelectedMaxValue = mAbsoluteMaxValue;
		mThumbRadius = 10 * context.getResources().getDisplayMetrics().density;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	public void setAbsoluteMaxValue(T value) {
		mAbsoluteMaxValue = value.doubleValue();
		// Lowering the absolute maximum pulls both selections down to it; raising it leaves them
		// unchanged.
		mSelectedMaxValue = Math.min(mSelectedMaxValue, mAbsoluteMaxValue);
		mSelectedMinValue = Math.min(mSelectedMinValue, mAbsoluteMaxValue);
		invalidate();
	}

	public void setSelectedMinValue(T value) {
		mSelectedMinValue = clamp(value.doubleValue());
		// Keeps min at or below max by pushing the maximum up when needed.
		mSelectedMaxValue = Math.max(mSelectedMaxValue, mSelectedMinValue);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		mSelectedMaxValue = clamp(value.doubleValue());
		mSelectedMinValue = Math.min(mSelectedMinValue, mSelectedMaxValue);
		invalidate();
	}

	private double clamp(double value) {
		return Math.max(mAbsoluteMinValue, Math.min(mAbsoluteMaxValue, value));
	}

	// the value in the type of the absolute range (Integer is rounded)
	@SuppressWarnings("unchecked")
	private T toNumber(double value) {
		if (mAbsoluteMin instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(value));
		return (T) Double.valueOf(value);
	}

	private float valueToX(double value) {
		// Maps values linearly onto the track from mThumbRadius to width minus mThumbRadius.
		// Example: with range 0 to 100, width 220 and radius 10, value 50 gives 10 + 0.5 × 200 =
		// 110.
		return (float) (mThumbRadius + (value - mAbsoluteMinValue) / (mAbsoluteMaxValue - mAbsoluteMinValue)
				* (getWidth() - 2 * mThumbRadius));
	}

	private double xToValue(float x) {
		// Inverse of valueToX. A touch beyond either end is clamped, so x = 0 gives the absolute
		// minimum.
		double ratio = (x - mThumbRadius) / (getWidth() - 2 * mThumbRadius);
		return clamp(mAbsoluteMinValue + ratio * (mAbsoluteMaxValue - mAbsoluteMinValue));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full width offered and asks for a height of three thumb radii.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				resolveSize((int) (3 * mThumbRadius), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		float minX = valueToX(mSelectedMinValue);
		float maxX = valueToX(mSelectedMaxValue);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(mThumbRadius / 3);
		mPaint.setColor(Color.GRAY);
		canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
		mPaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
		canvas.drawLine(minX, y, maxX, y, mPaint);
		canvas.drawCircle(minX, y, mThumbRadius, mPaint);
		canvas.drawCircle(maxX, y, mThumbRadius, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(minX, y, mThumbRadius / 2, mPaint);
		canvas.drawCircle(maxX, y, mThumbRadius / 2, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar leaves touches to its parent.
		if (!isEnabled())
			return false;
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// the nearer thumb follows the finger; on a tie the side of the touch decides
			float toMin = Math.abs(x - valueToX(mSelectedMinValue));
			float toMax = Math.abs(x - valueToX(mSelectedMaxValue));
			// Stacked thumbs give equal distances. A touch to their left moves the minimum thumb
			// and any other touch moves the maximum, so they can separate either way.
			if (toMin < toMax || (toMin == toMax && x < valueToX(mSelectedMinValue)))
				mPressedThumb = THUMB_MIN;
			else
				mPressedThumb = THUMB_MAX;
			Log.d(TAG, "ACTION_DOWN thumb " + mPressedThumb);
			trackTouch(x);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(x);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(x);
			mPressedThumb = THUMB_NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPressedThumb = THUMB_NONE;
			break;
		default:
			return false;
		}
		return true;
	}

	private void trackTouch(float x) {
		if (mPressedThumb == THUMB_NONE)
			return;
		// The round trip through toNumber snaps an Integer range to whole numbers, so 42.6 becomes
		// 43.
		double value = toNumber(xToValue(x)).doubleValue();
		// The moved thumb stops at the other one and cannot cross it.
		if (mPressedThumb == THUMB_MIN)
			mSelectedMinValue = Math.min(value, mSelectedMaxValue);
		else
			mSelectedMaxValue = Math.max(value, mSelectedMinValue);
		invalidate();
		// Called on every tracked down, move and up, not only when the gesture ends, with values
		// in the range's type.
		if (mListener != null)
			mListener.onRangeSeekBarValuesChanged(this, toNumber(mSelectedMinValue), toNumber(mSelectedMaxValue));
	}
}
