/*
 * Shows a list of questions and opens an answer screen for the tapped one, with the tab bar and
 * background shared with other screens. onCreate builds everything from the protected fields,
 * which a subclass replaces in its constructor. Those constructor bodies run after this class's
 * field initializers and before onCreate, so MoreTKListActivity gets its own layout, items and
 * page through this same code. A tapped row starts mPage with its position under mItemKey, and
 * that page must read the position under the same key.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.orange.orangep428.R;

public class MoreQAListActivity extends Activity {

	public static final String TAG = "TPMSMoreList";
	private View CurrentView;
	// what the list shows (MoreTKListActivity sets its own): layout, root, list, empty view, items, the page an item opens
	protected int mLayout = R.layout.activity_moreqalist, mRoot = R.id.layout_MoreQAList, mList = R.id.moreQAList, mEmpty = R.id.moreQAempty;
	protected int[] mItems = { R.string.MoreQAItem1, R.string.MoreQAItem2,
			R.string.MoreQAItem3, R.string.MoreQAItem4, R.string.MoreQAItem5,
			R.string.MoreQAItem6, R.string.MoreQAItem7, R.string.MoreQAItem8 };
	protected Class<?> mPage = MoreQAActivity.class;
	protected String mItemKey = "com.orangetmps.QAListItem";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout);
		CurrentView = findViewById(mRoot);
		updateBackground();
		MoreQAListHandle();
		TabBarHandle();
	}

	private void MoreQAListHandle() {
		Log.d(TAG, "MoreQAListHandle");
		// Rows appear in the order of mItems, so row 0 shows and opens the first item.
		String[] items = new String[mItems.length];
		for (int i = 0; i < mItems.length; i++)
			items[i] = getString(mItems[i]);
		ListView QAList = (ListView) findViewById(mList);
		QAList.setEmptyView(findViewById(mEmpty));
		QAList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		QAList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "onItemClick " + position);
				// Example: the third row sends 2. MoreTKActivity indexes its eight-entry arrays
				// with this value, so the list feeding it must not have more than eight rows.
				Intent intent = new Intent(MoreQAListActivity.this, mPage);
				intent.putExtra(mItemKey, position);
				startActivity(intent);
			}
		});
	}

	private void TabBarHandle() {
		Log.d(TAG, "TabBarHandle");
		OnTouchListener TabBarListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tabs act on press. The target screen is started and this one is finished in the
				// same step, so this screen leaves the back stack.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "TabBar ACTION_DOWN " + v.getId());
					Intent intent = null;
					if (v.getId() == R.id.btn_home) {
						intent = new Intent(MoreQAListActivity.this, TPMSMainActivity.class);
						// Reorder-to-front brings an existing main screen forward instead of
						// stacking a new one.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					} else if (v.getId() == R.id.btn_theme) {
						intent = new Intent(MoreQAListActivity.this, ThemeActivity.class);
					} else if (v.getId() == R.id.btn_carowner) {
						intent = new Intent(MoreQAListActivity.this, CarOwnerActivity.class);
					} else if (v.getId() == R.id.btn_product) {
						intent = new Intent(MoreQAListActivity.this, ProductActivity.class);
					}
					// btn_more and btn_back go back to More
					if (intent != null)
						startActivity(intent);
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
		};
		findViewById(R.id.btn_home).setOnTouchListener(TabBarListener);
		findViewById(R.id.btn_theme).setOnTouchListener(TabBarListener);
		findViewById(R.id.btn_carowner).setOnTouchListener(TabBarListener);
		findViewById(R.id.btn_product).setOnTouchListener(TabBarListener);
		findViewById(R.id.btn_more).setOnTouchListener(TabBarListener);
		findViewById(R.id.btn_back).setOnTouchListener(TabBarListener);
	}

	/**
	 * Runs in onCreate and again in onResume, so a background chosen on another screen shows when
	 * the user returns.
	 */
	private void updateBackground() {
		int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		Log.d(TAG, "updateBackground" + mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);
		// Partial transparency lets the background show through the list.
		findViewById(mList).setAlpha((float) 0.8);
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
		// Uses mRoot, so a subclass frees its own layout's tree.
		unbindDrawables(findViewById(mRoot));
		System.gc();
		super.onDestroy();
	}

	/**
	 * AdapterView is neither recursed into nor emptied, because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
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
