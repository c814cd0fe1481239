/*
 * Shows the About screen with a tab bar of six buttons, exposes the live instance through a static
 * field, and dismantles its view tree when destroyed. onCreate sets the layout, publishes the
 * instance in currentActobj, then wires the buttons in TabBarHandle. Of the six buttons, only the
 * back button does more than log: it finishes the activity when pressed down. onDestroy clears the
 * static reference, detaches drawable callbacks recursively, and then requests garbage collection.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.orange.orangep428.R;

public class AboutActivity extends Activity {

	public static final String TAG = "TPMSAbout";
	Button btn_home;
	Button btn_theme;
	Button btn_carowner;
	Button btn_product;
	Button btn_more;
	Button btn_back;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only between those two calls.
	 */
	public static AboutActivity currentActobj = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_about);

		currentActobj = this;
			
		TabBarHandle();
	}

	/**
	 * Caches the six buttons in fields and gives each one its own touch listener. The listeners
	 * look each button up again by id rather than using the fields.
	 */
	private void TabBarHandle(){
		Log.d(TAG, "TabBarHandle");
		btn_home = (Button)findViewById(R.id.btn_home);
		btn_theme = (Button)findViewById(R.id.btn_theme);
		btn_carowner = (Button)findViewById(R.id.btn_carowner);
		btn_product = (Button)findViewById(R.id.btn_product);
		btn_more = (Button)findViewById(R.id.btn_more);
		btn_back = (Button)findViewById(R.id.btn_back);
		
		((Button)findViewById(R.id.btn_home)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for DOWN, UP, CANCEL and OUTSIDE consumes those events, so the
				// button's own touch and click handling never sees them. Every other action, such
				// as MOVE, falls through and returns false.
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_home ACTION_DOWN");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				}
				
				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_theme)).setOnTouchListener(new OnTouchListener() {
	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_theme ACTION_DOWN");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				}
				
				return ret;
			}
		});	
		
		((Button)findViewById(R.id.btn_carowner)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_carowner ACTION_DOWN");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				}
				
				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_product)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_product ACTION_DOWN");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				}
				
				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_more)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_more ACTION_DOWN");
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				}
				
				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_back)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_back ACTION_DOWN");
			        // Acting on ACTION_DOWN rather than ACTION_UP closes the screen as soon as the
			        // finger touches the button, before it is lifted.
			        AboutActivity.this.finish();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				}
				
				return ret;
			}
		});	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.d(TAG, "onDestroy()");
		// Cleared first, so the static field no longer refers to an activity that is being torn
		// down.
		currentActobj = null;
		this.finish();
		// The lookup must find the root layout, because unbindDrawables calls getBackground on its
		// argument without a null check.
		unbindDrawables(findViewById(R.id.layout_About));
		System.gc();
	}

	/**
	 * Walks the tree depth-first. It clears each background drawable's callback so the drawable
	 * stops referring to its view, recurses into all children, and then removes them from their
	 * parent. AdapterView is skipped because it rejects removeAllViews, so its children are not
	 * visited.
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
	
	@Override
	public void onBackPressed() {
		// After the default back handling, finish is called explicitly as well.
		super.onBackPressed();
		Log.d(TAG, "onBackPressed");
		finish();
	}
}
