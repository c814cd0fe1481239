/*
 * Shows one tire-knowledge question with its answer and lets the user step to the previous or next
 * one. The starting index comes from the intent extra com.orangetmps.TKListItem, which
 * MoreTKListActivity writes. TKItems and TKAns are parallel arrays read with the same ItemPos,
 * which the page buttons change and MoreTKListHandle displays. The back button closes the screen
 * on press.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.orange.orangep428.R;

public class MoreTKActivity extends Activity {

	public static final String TAG = "TPMSMoreTK";
	private View CurrentView;
	/**
	 * Index into both TKItems and TKAns. The page buttons wrap it so it stays between 0 and 7.
	 */
	private int ItemPos = 0;
	/**
	 * Must match TKAns in length, since one index reads both.
	 */
	private static final int[] TKItems = { R.string.MoreTKItem1, R.string.MoreTKItem2,
			R.string.MoreTKItem3, R.string.MoreTKItem4, R.string.MoreTKItem5,
			R.string.MoreTKItem6, R.string.MoreTKItem7, R.string.MoreTKItem8 };
	private static final int[] TKAns = { R.string.MoreTKAns1, R.string.MoreTKAns2,
			R.string.MoreTKAns3, R.string.MoreTKAns4, R.string.MoreTKAns5,
			R.string.MoreTKAns6, R.string.MoreTKAns7, R.string.MoreTKAns8 };

	Button btn_pre, btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moretk);
		CurrentView = findViewById(R.id.layout_MoreTK);
		// getExtras() must not be null, so the screen has to be started with the extra. A value
		// outside 0 to 7 fails in MoreTKListHandle with an index error.
		ItemPos = getIntent().getExtras().getInt("com.orangetmps.TKListItem");
		Log.d(TAG, "ItemPos " + ItemPos);
		updateBackground();
		MoreTKListHandle(ItemPos);
		MoreTKAnsHandle();
		TabBarHandle();
	}

	private void MoreTKListHandle(int mItemPos) {
		Log.d(TAG, "MoreTKListHandle " + mItemPos);
		((TextView) findViewById(R.id.TKTitle)).setText(TKItems[mItemPos]);
		((TextView) findViewById(R.id.TKAns)).setText(TKAns[mItemPos]);
	}

	private void MoreTKAnsHandle() {
		Log.d(TAG, "MoreTKAnsHandle");
		btn_pre = (Button) findViewById(R.id.btn_pre);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_pre.setAlpha((float) 0.8);
		btn_next.setAlpha((float) 0.8);

		OnTouchListener PageListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "TKPageBar ACTION_DOWN " + v.getId());
					// Dimmed on press and restored on release as touch feedback.
					v.setAlpha((float) 0.5);
					break;
				case MotionEvent.ACTION_UP:
					v.setAlpha((float) 0.8);
					// prev and next cycle through the pages
					if (v == btn_pre)
						ItemPos = (ItemPos + TKItems.length - 1) % TKItems.length;
					else
						ItemPos = (ItemPos + 1) % TKItems.length;
					// Example with 8 items: prev from 0 gives (0 + 8 - 1) % 8 = 7, and next from 7
					// gives 8 % 8 = 0.
					MoreTKListHandle(ItemPos);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					break;
				default:
					return false;
				}
				return true;
			}
		};
		btn_pre.setOnTouchListener(PageListener);
		btn_next.setOnTouchListener(PageListener);
	}

	private void TabBarHandle() {
		Log.d(TAG, "TabBarHandle");
		((Button) findViewById(R.id.btn_back)).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "btn_back ACTION_DOWN");
					// Acts on press rather than release, returning to whatever screen started this
					// one.
					finish();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					break;
				default:
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Runs in onCreate and again in onResume, so a background chosen elsewhere shows on return.
	 */
	private void updateBackground() {
		int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		Log.d(TAG, "updateBackground" + mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);
		findViewById(R.id.TKTitle).setAlpha((float) 0.8);
		findViewById(R.id.TKAns).setAlpha((float) 0.7);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (TPMSMainActivity.mScreenWake)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateBackground();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		unbindDrawables(findViewById(R.id.layout_MoreTK));
		System.gc();
		super.onDestroy();
	}

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

}
