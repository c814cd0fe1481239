package com.orange.orangetpms;

import static org.junit.Assert.assertArrayEquals;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The range bar of TPMS setting: the nearer thumb follows a drag, inside the absolute range, min never above max. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RangeSeekBarTest {
	private static final int W = 400;	// the middle, W / 2, is the middle of the absolute range
	private RangeSeekBar<Integer> bar;
	private final int[] reported = new int[2];

	@Before
	public void layOut() {
		// The absolute range is 0 to 100, so x = W / 2 maps to 50.
		bar = new RangeSeekBar<Integer>(0, 100, RuntimeEnvironment.getApplication());
		bar.setOnRangeSeekBarChangeListener((b, min, max) -> {
			reported[0] = min;
			reported[1] = max;
		});
		// layout alone sets the width to W, which the touch handling measures x against.
		bar.layout(0, 0, W, 60);
	}

	private void touch(int action, float x) {
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 30, 0));
	}

	@Test
	public void nearerThumbFollowsTheDrag() {
		bar.setSelectedMinValue(20);
		bar.setSelectedMaxValue(80);
		touch(MotionEvent.ACTION_DOWN, W - 1);		// nearer the max thumb
		touch(MotionEvent.ACTION_MOVE, W / 2);
		// The max thumb follows the move to the middle and reports 50, while min keeps 20.
		assertArrayEquals(new int[] {20, 50}, reported);
		touch(MotionEvent.ACTION_UP, W / 2);
		touch(MotionEvent.ACTION_DOWN, 1);			// nearer the min thumb
		touch(MotionEvent.ACTION_MOVE, W / 2);
		touch(MotionEvent.ACTION_UP, W / 2);
		// The min thumb, dragged to the middle, meets the max thumb at 50. Equal values are
		// allowed.
		assertArrayEquals(new int[] {50, 50}, reported);
	}

	@Test
	public void valuesStayInTheAbsoluteRangeAndInOrder() {
		// The absolute max is lowered to 50 before the selection is set, so W / 2 now maps to 25.
		bar.setAbsoluteMaxValue(50);
		bar.setSelectedMinValue(30);
		bar.setSelectedMaxValue(80);
		// A down event alone already moves the nearer thumb and reports it.
		touch(MotionEvent.ACTION_DOWN, 2 * W);		// past the end: the max thumb stops at the absolute max
		assertArrayEquals(new int[] {30, 50}, reported);
		touch(MotionEvent.ACTION_MOVE, -W);		// past the min thumb: the max thumb stops on it
		assertArrayEquals(new int[] {30, 30}, reported);
		touch(MotionEvent.ACTION_UP, -W);
		touch(MotionEvent.ACTION_DOWN, -W);		// the min thumb, dragged below the absolute min
		assertArrayEquals(new int[] {0, 30}, reported);
	}
}
