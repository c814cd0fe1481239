/*
 * Shows one question and its answer from a fixed set of eight string-resource pairs, starting at
 * the index passed in the launching Intent's extras. The previous and next buttons step through
 * the pairs with wrap-around. onCreate sets the shared statics and the background, fills the text
 * views through MoreQAListHandle, and then attaches the navigation and back listeners; ItemPos is
 * the only state the buttons change.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.content.Context;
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

public class MoreQAActivity extends Activity {

	public static final String TAG = "TPMSMoreQA";
	public static View CurrentView;
	/**
	 * Index of the pair on screen, from 0 to QAAnsIdxMax; both buttons update it and then redraw.
	 */
	private int ItemPos = 0;
	private Context mContext = null;
	public static MoreQAActivity currentActobj;
	/**
	 * Highest index, giving eight entries from 0 to 7; it must match the cases in
	 * MoreQAListHandle.
	 */
	public static int QAAnsIdxMax = 7;

	Button btn_pre, btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moreqa);
		CurrentView = findViewById(R.id.layout_MoreQA);
		currentActobj = this;
		mContext = getApplicationContext();
		// The launching Intent must carry this int extra, which selects the first pair shown.
		ItemPos = getIntent().getExtras().getInt(
				"com.orangetmps.QAListItem");
		Log.d(TAG, "ItemPos " + ItemPos);
		updateBackground();
		MoreQAListHandle(ItemPos);
		MoreQAAnsHandle();
		TabBarHandle();
	}

	/**
	 * Writes the title and answer for the given index into the two text views; an index outside 0
	 * to 7 falls to the default case and leaves the current text in place.
	 */
	private void MoreQAListHandle(int mItemPos) {
		Log.d(TAG, "MoreQAListHandle " + mItemPos);
		TextView QATitletv = (TextView) this
				.findViewById(R.id.QATitle);
		TextView QAAnstv = (TextView) this
				.findViewById(R.id.QAAns);
		switch (mItemPos) {
		case 0:
			QATitletv.setText("" + mContext.getString(R.string.MoreQAItem1));
			QAAnstv.setText("" + mContext.getString(R.string.MoreQAAns1));
			break;
		case 1:
			QATitletv.setText("" + mContext.getString(R.string.MoreQAItem2));
			QAAnstv.setText("" + mContext.getString(R.string.MoreQAAns2));
			break;
		case 2:
			QATitletv.setText("" + mContext.getString(R.string.MoreQAItem3));
			QAAnstv.setText("" + mContext.getString(R.string.MoreQAAns3));
			break;
		case 3:
			QATitletv.setText("" + mContext.getString(R.string.MoreQAItem4));
			QAAnstv.setText("" + mContext.getString(R.string.MoreQAAns4));
			break;
		case 4:
			QATitletv.setText("" + mContext.getString(R.string.MoreQAItem5));
			QAAnstv.setText("" + mContext.getString(R.string.MoreQAAns5));
			break;
		case 5:
			QATitletv.setText("" + mContext.getString(R.string.MoreQAItem6));
			QAAnstv.setText("" + mContext.getString(R.string.MoreQAAns6));
			break;
		case 6:
			QATitletv.setText("" + mContext.getString(R.string.MoreQAItem7));
			QAAnstv.setText("" + mContext.getString(R.string.MoreQAAns7));
			break;
		case 7:
			QATitletv.setText("" + mContext.getString(R.string.MoreQAItem8));
			QAAnstv.setText("" + mContext.getString(R.string.MoreQAAns8));
			break;
		default:
			break;
		}
	}

	private void MoreQAAnsHandle() {
		Log.d(TAG, "MoreQAAnsHandle");
		btn_pre = (Button) findViewById(R.id.btn_pre);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_pre.setAlpha((float) 0.8);
		btn_next.setAlpha((float) 0.8);

		((Button) findViewById(R.id.btn_pre)).setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Log.d(TAG,"btn_pre ACTION_DOWN");
							btn_pre.setAlpha((float) 0.5);
							break;
						case MotionEvent.ACTION_UP:
							btn_pre.setAlpha((float) 0.8);
							// Wraps backward: from 0 the previous button jumps to 7, and otherwise
							// it steps down by one.
							if (ItemPos == 0) {
								ItemPos = QAAnsIdxMax;
							} else {
								ItemPos--;
							}
							MoreQAListHandle(ItemPos);
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_OUTSIDE:
							break;
						default:
							return false;
						}
						return true;
					}
				});


		((Button) findViewById(R.id.btn_next)).setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Log.d(TAG,"btn_next ACTION_DOWN");
							btn_next.setAlpha((float) 0.5);
							break;
						case MotionEvent.ACTION_UP:
							btn_next.setAlpha((float) 0.8);
							// Wraps forward: from 7 the next button returns to 0, and otherwise it
							// steps up by one.
							if (ItemPos == QAAnsIdxMax) {
								ItemPos = 0;
							} else {
								ItemPos++;
							}
							MoreQAListHandle(ItemPos);
							break;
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

	private void TabBarHandle() {
		Log.d(TAG, "TabBarHandle");
		((Button) findViewById(R.id.btn_back)).setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							Log.d(TAG,"btn_back ACTION_DOWN");
							// Back acts on the press itself and only finishes, returning to the
							// screen that started this one.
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

	private void updateBackground() {
		int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		Log.d(TAG, "updateBackground" + mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);
		// The text alpha is reapplied together with the background on every resume.
		findViewById(R.id.QATitle).setAlpha((float) 0.8);
		findViewById(R.id.QAAns).setAlpha((float) 0.7);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		if (TPMSMainActivity.mScreenWake)
			currentActobj.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateBackground();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		currentActobj = null;
		CurrentView = null;
		// Clears the statics, then detaches drawables and child views, skipping AdapterView, whose
		// removeAllViews is unsupported.
		unbindDrawables(findViewById(R.id.layout_MoreQA));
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

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		super.onBackPressed();
	}

}
