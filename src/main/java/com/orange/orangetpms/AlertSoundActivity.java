/*
 * Lets the user pick one of six alert sounds, numbered 0 to 5, and offers a tab bar for moving to
 * other screens. On start it reads the saved sound from TPMSMainActivity and highlights the
 * matching button. A press on a sound button shows that choice as pressed, and only the release
 * stores its index back through TPMSMainActivity.SetmAlertSound. The static currentActobj and
 * CurrentView are set in onCreate and cleared in onDestroy. The tab-bar listeners and
 * onBackPressed use currentActobj to build their intents, so they depend on this activity being
 * alive.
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
import android.widget.Button;

import com.orange.orangep428.R;

/**
 * Screen for choosing the alert sound; the stored choice is kept in TPMSMainActivity, not here.
 */
public class AlertSoundActivity extends Activity {

	public static final String TAG = "AlertSound";
	Button btn_alertsound0;
	Button btn_alertsound1;
	Button btn_alertsound2;
	Button btn_alertsound3;
	Button btn_alertsound4;
	Button btn_alertsound5;
	/**
	 * Static handle to the live instance, used as the Context for navigation intents; null before
	 * onCreate and after onDestroy.
	 */
	public static AlertSoundActivity currentActobj = null;
	/**
	 * Root layout whose background updateBackground replaces; it must be assigned before
	 * updateBackground runs.
	 */
	public static View CurrentView = null;
	public static int mAlertSound = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_alertsound);
		
		// Assigned before updateBackground, which dereferences CurrentView and would throw if it
		// were still null.
		CurrentView = findViewById(R.id.layout_AlertSound);
		currentActobj = this;
		updateBackground();	
			
		MoreMenuHandle();
		TabBarHandle();
	}

	private void MoreMenuHandle(){
		Log.d(TAG, "MoreMenuHandle");
		btn_alertsound0 = (Button)findViewById(R.id.btn_alertsound0);
		btn_alertsound1 = (Button)findViewById(R.id.btn_alertsound1);
		btn_alertsound2 = (Button)findViewById(R.id.btn_alertsound2);
		btn_alertsound3 = (Button)findViewById(R.id.btn_alertsound3);
		btn_alertsound4 = (Button)findViewById(R.id.btn_alertsound4);
		btn_alertsound5 = (Button)findViewById(R.id.btn_alertsound5);
		
		// 0.8 is the idle transparency; a pressed button drops to 0.5 and goes back to 0.8 on
		// release or cancel.
		btn_alertsound0.setAlpha(0.8f);
		btn_alertsound1.setAlpha(0.8f);
		btn_alertsound2.setAlpha(0.8f);
		btn_alertsound3.setAlpha(0.8f);
		btn_alertsound4.setAlpha(0.8f);
		btn_alertsound5.setAlpha(0.8f);
		
        // Only the saved button gets the checked-up image; the others keep whatever background the
        // layout gives them. Values 1 to 5 pick their own button, while 0 and any other value, for
        // example -1 or 7, fall to default and highlight button 0.
        switch (TPMSMainActivity.getmAlertSound()) {
            case 1: 
            	btn_alertsound1.setBackgroundResource(R.drawable.menu_80x800_checkup);
                break;
            case 2: 
            	btn_alertsound2.setBackgroundResource(R.drawable.menu_80x800_checkup);
                break;
            case 3: 
            	btn_alertsound3.setBackgroundResource(R.drawable.menu_80x800_checkup);
                break;
            case 4: 
            	btn_alertsound4.setBackgroundResource(R.drawable.menu_80x800_checkup);
                break;
            case 5: 
            	btn_alertsound5.setBackgroundResource(R.drawable.menu_80x800_checkup);
                break;
            case 0: 
            default:
                btn_alertsound0.setBackgroundResource(R.drawable.menu_80x800_checkup);
                break;
        }

		
		((Button)findViewById(R.id.btn_alertsound0)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_DOWN claims the gesture, so the later ACTION_UP
				// reaches this handler. Any other action, such as ACTION_MOVE, returns false and
				// is left to the button's own handling.
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_alertsound0 ACTION_DOWN");
			        // On press this button gets the checked-down image and every other sound
			        // button is reset to unchecked, so only one choice looks selected.
			        btn_alertsound0.setAlpha(0.5f);
			        btn_alertsound0.setBackgroundResource(R.drawable.menu_80x800_checkdown);
			        btn_alertsound1.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound2.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound3.setBackgroundResource(R.drawable.menu_80x800_uncheck);
	        		btn_alertsound4.setBackgroundResource(R.drawable.menu_80x800_uncheck);
	        		btn_alertsound5.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					break;
				// The choice is saved only on release. On ACTION_CANCEL or ACTION_OUTSIDE only the
				// transparency is restored: the backgrounds stay as ACTION_DOWN left them and the
				// stored sound keeps its old value.
				case MotionEvent.ACTION_UP:
					ret = true;
			        btn_alertsound0.setAlpha(0.8f);
			        btn_alertsound0.setBackgroundResource(R.drawable.menu_80x800_checkup);
			        TPMSMainActivity.SetmAlertSound(0);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					btn_alertsound0.setAlpha(0.8f);
					break;
				}

				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_alertsound1)).setOnTouchListener(new OnTouchListener() {
			
			// Same press, release and cancel handling as button 0, except that release stores
			// index 1.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_alertsound1 ACTION_DOWN");
					btn_alertsound1.setAlpha(0.5f);
			        btn_alertsound0.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound1.setBackgroundResource(R.drawable.menu_80x800_checkdown);
			        btn_alertsound2.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound3.setBackgroundResource(R.drawable.menu_80x800_uncheck);
	        		btn_alertsound4.setBackgroundResource(R.drawable.menu_80x800_uncheck);
	        		btn_alertsound5.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					break;
				case MotionEvent.ACTION_UP:
					ret = true;
			        btn_alertsound1.setAlpha(0.8f);
			        btn_alertsound1.setBackgroundResource(R.drawable.menu_80x800_checkup);
			        TPMSMainActivity.SetmAlertSound(1);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					btn_alertsound1.setAlpha(0.8f);
					break;
				}

				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_alertsound2)).setOnTouchListener(new OnTouchListener() {
			
			// Same handling as button 0, storing index 2 on release.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_alertsound2 ACTION_DOWN");
					btn_alertsound2.setAlpha(0.5f);
				    btn_alertsound0.setBackgroundResource(R.drawable.menu_80x800_uncheck);
				    btn_alertsound1.setBackgroundResource(R.drawable.menu_80x800_uncheck);
				    btn_alertsound2.setBackgroundResource(R.drawable.menu_80x800_checkdown);
				    btn_alertsound3.setBackgroundResource(R.drawable.menu_80x800_uncheck);
	        		btn_alertsound4.setBackgroundResource(R.drawable.menu_80x800_uncheck);
	        		btn_alertsound5.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					break;
				case MotionEvent.ACTION_UP:
					ret = true;
			        btn_alertsound2.setAlpha(0.8f);
			        btn_alertsound2.setBackgroundResource(R.drawable.menu_80x800_checkup);
			        TPMSMainActivity.SetmAlertSound(2);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					btn_alertsound2.setAlpha(0.8f);
					break;
				}

				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_alertsound3)).setOnTouchListener(new OnTouchListener() {
			
			// Same handling as button 0, storing index 3 on release.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_alertsound3 ACTION_DOWN");
					btn_alertsound3.setAlpha(0.5f);
			        btn_alertsound0.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound1.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound2.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound3.setBackgroundResource(R.drawable.menu_80x800_checkdown);
	        		btn_alertsound4.setBackgroundResource(R.drawable.menu_80x800_uncheck);
	        		btn_alertsound5.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					break;
				case MotionEvent.ACTION_UP:
					ret = true;
			        btn_alertsound3.setAlpha(0.8f);
			        btn_alertsound3.setBackgroundResource(R.drawable.menu_80x800_checkup);
			        TPMSMainActivity.SetmAlertSound(3);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					btn_alertsound3.setAlpha(0.8f);
					break;
				}

				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_alertsound4)).setOnTouchListener(new OnTouchListener() {
			
			// Same handling as button 0, storing index 4 on release.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_alertsound4 ACTION_DOWN");
					btn_alertsound4.setAlpha(0.5f);
			        btn_alertsound0.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound1.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound2.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					btn_alertsound3.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					btn_alertsound4.setBackgroundResource(R.drawable.menu_80x800_checkdown);
					btn_alertsound5.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					break;
				case MotionEvent.ACTION_UP:
					ret = true;
			        btn_alertsound4.setAlpha(0.8f);
			        btn_alertsound4.setBackgroundResource(R.drawable.menu_80x800_checkup);
			        TPMSMainActivity.SetmAlertSound(4);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					btn_alertsound4.setAlpha(0.8f);
					break;
				}

				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_alertsound5)).setOnTouchListener(new OnTouchListener() {
			
			// Same handling as button 0, storing index 5 on release; this is the highest index the
			// switch in MoreMenuHandle highlights.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_alertsound5 ACTION_DOWN");
					btn_alertsound5.setAlpha(0.5f);
			        btn_alertsound0.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound1.setBackgroundResource(R.drawable.menu_80x800_uncheck);
			        btn_alertsound2.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					btn_alertsound3.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					btn_alertsound4.setBackgroundResource(R.drawable.menu_80x800_uncheck);
					btn_alertsound5.setBackgroundResource(R.drawable.menu_80x800_checkdown);
					break;
				case MotionEvent.ACTION_UP:
					ret = true;
			        btn_alertsound5.setAlpha(0.8f);
			        btn_alertsound5.setBackgroundResource(R.drawable.menu_80x800_checkup);
			        TPMSMainActivity.SetmAlertSound(5);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					btn_alertsound5.setAlpha(0.8f);
					break;
				}

				return ret;
			}
		});
	}

	/**
	 * Tab-bar buttons act as soon as they are pressed, on ACTION_DOWN, not on release. Their
	 * ACTION_UP, ACTION_CANCEL and ACTION_OUTSIDE events are consumed and do nothing.
	 */
	private void TabBarHandle(){
		Log.d(TAG, "TabBarHandle");
		
		((Button)findViewById(R.id.btn_home)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					Log.d(TAG, "btn_home ACTION_DOWN");
					Intent HomeIntent = new Intent(currentActobj, TPMSMainActivity.class);
					// With FLAG_ACTIVITY_REORDER_TO_FRONT, a TPMSMainActivity already in the task
					// is brought forward instead of a second copy being created.
					HomeIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
					currentActobj.startActivity(HomeIntent);
					// Finishing here keeps this screen off the back stack once the user has moved
					// to another tab.
					finish();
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
					// Unlike the home button, this one uses no reorder flag, so a new
					// ThemeActivity is launched each time.
					Intent ThemeIntent = new Intent(currentActobj, ThemeActivity.class);
					currentActobj.startActivity(ThemeIntent);
					finish();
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
					Intent CarIntent = new Intent(currentActobj, CarOwnerActivity.class);
					currentActobj.startActivity(CarIntent);
					finish();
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
					Intent CarIntent = new Intent(currentActobj, ProductActivity.class);
					currentActobj.startActivity(CarIntent);
					finish();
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
					// The "more" tab and the back button both go through onBackPressed, which
					// opens TPMSSettingActivity and closes this screen.
					onBackPressed();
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
					onBackPressed();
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
	
	/**
	 * Reads the resource id of the chosen background from TPMSMainActivity and applies it to the
	 * root layout. It runs in both onCreate and onResume, so a background picked on another screen
	 * shows up when the user returns here.
	 */
	private void updateBackground() {
		int id = TPMSMainActivity.getBackgroundImg();
		Log.d(TAG, "updateBackground" + id);
		
		CurrentView.setBackgroundResource(id);	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	
		// The keep-screen-on flag is only ever added here, never cleared. If mScreenWake is false,
		// whatever flag the window already has stays in place.
		if (TPMSMainActivity.mScreenWake == true)
		{
			currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		updateBackground();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Clearing the statics stops the class from keeping a destroyed activity and its view tree
		// reachable.
		currentActobj = null;
		CurrentView = null;
		// Looks the root up again instead of using CurrentView, because CurrentView was set to
		// null just above.
		unbindDrawables(findViewById(R.id.layout_AlertSound));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth-first, detaching each background drawable's callback so the
	 * drawable no longer points back at its view. Children of a ViewGroup are handled before
	 * removeAllViews empties it. AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException, so an AdapterView's children are neither visited nor removed.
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
	
	/**
	 * Opens TPMSSettingActivity first; the default onBackPressed then finishes this activity, so
	 * leaving this screen always lands on the settings screen.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		Intent SettingIntent = new Intent(currentActobj, TPMSSettingActivity.class);
		currentActobj.startActivity(SettingIntent);
		super.onBackPressed();
	}
}
