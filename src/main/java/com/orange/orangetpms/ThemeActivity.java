/*
 * Lets the user pick one of eight screen backgrounds and one of eight car images, each shown as
 * two pages of four swatch buttons. onCreate wires a tab bar and both pickers, opens the user
 * database and then loads the saved theme, whose two values fix the starting page and preview.
 * Each swatch press turns its slot and the current page into an index from 1 to 8, as 4*page +
 * slot. The press updates this screen, stores both indices together through setCarTheme, and for
 * backgrounds also passes the index to TPMSMainActivity. The activity instance, its root layout
 * and its car preview are kept in static fields and cleared in onDestroy.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.orange.orangep428.R;

import java.util.List;

public class ThemeActivity extends Activity {
	/**
	 * Filled by BGSelectHandle and CarSkinSelectHandle; the page methods repaint the four middle
	 * buttons of each row, so those methods must run before any page update.
	 */
	Button btn_sbgl, btn_sbg1, btn_sbg2, btn_sbg3, btn_sbg4, btn_sbgr;
	Button btn_scarl, btn_scar1, btn_scar2, btn_scar3, btn_scar4, btn_scarr;
	/**
	 * Set in onCreate and used by the listeners and onBackPressed as the Context for new Intents;
	 * null again after onDestroy.
	 */
	public static ThemeActivity currentActobj;
	public static final String TAG = "TPMSTheme";
	/**
	 * Background and car skin hold indices from 1 to 8; each page is 0 or 1 and picks which four
	 * choices the swatch buttons show.
	 */
	private int mBackground, mCarSkin,mBackgroundPage, mCarSkinPage; 
	private UserDBManager mUserDB;
	/**
	 * Root layout whose background shows the selected theme; static, so it is nulled in onDestroy.
	 */
	public static View CurrentView;
	public static ImageView CarSkinView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme);

		CurrentView = findViewById(R.id.layout_Theme);
		CarSkinView = (ImageView)findViewById(R.id.CarSelectedImg);		
		currentActobj = this;

		// The three setup calls must come before getThemeInf, which paints the button fields and
		// calls mUserDB.
		TabBarHandle();

		BGSelectHandle();
		
		CarSkinSelectHandle();
		
		openUserDB();

		getThemeInf();
		
	}

	/**
	 * Tab bar: each button acts on ACTION_DOWN, so navigation happens on press, not on release.
	 * Home returns through onBackPressed; Theme is the current screen and only consumes its
	 * touches.
	 */
	private void TabBarHandle(){

		Button btn_home = (Button) findViewById(R.id.btn_home);
		btn_home.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				// Returning true for the down event keeps later events of the gesture coming to
				// this listener; other actions, such as moves, fall to default and return false.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					onBackPressed();
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});

		Button btn_theme = (Button) findViewById(R.id.btn_theme);
		btn_theme.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});

		Button btn_carowner = (Button) findViewById(R.id.btn_carowner);
		btn_carowner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Car owner, product and more screens are opened and this activity is
					// finished, so it is not left under them.
					Intent caropintent = new Intent(currentActobj,CarOwnerActivity.class);
					currentActobj.startActivity(caropintent);
					finish();
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});

		Button btn_product = (Button) findViewById(R.id.btn_product);
		btn_product.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Intent prointent = new Intent(currentActobj,ProductActivity.class);
					currentActobj.startActivity(prointent);
					finish();
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});

		Button btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:	
					Intent morintent = new Intent(currentActobj,MoreActivity.class);
					currentActobj.startActivity(morintent);
					finish();
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});

		Button btn_about = (Button) findViewById(R.id.btn_about);
		btn_about.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Unlike the other tabs, About does not call finish, so back from About
					// returns here.
					Intent abtintent = new Intent(currentActobj,AboutActivity.class);
					currentActobj.startActivity(abtintent);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});

	}

	/**
	 * Background picker: the outer buttons switch pages, the middle four pick a background from
	 * the current page.
	 */
	private void BGSelectHandle(){
		btn_sbgl = (Button) findViewById(R.id.btn_sbgl);
		btn_sbg1 = (Button) findViewById(R.id.btn_sbg1);
		btn_sbg2 = (Button) findViewById(R.id.btn_sbg2);
		btn_sbg3 = (Button) findViewById(R.id.btn_sbg3);
		btn_sbg4 = (Button) findViewById(R.id.btn_sbg4);
		btn_sbgr = (Button) findViewById(R.id.btn_sbgr);
		
		Button btnBGL = (Button) findViewById(R.id.btn_sbgl);		
		btnBGL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// With only two pages, both the left and the right arrow just flip between 0
					// and 1.
					if(mBackgroundPage == 0)
						mBackgroundPage = 1;
					else
						mBackgroundPage = 0;
					updateBackgroundPage(mBackgroundPage);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});

		Button btnbg1 = (Button) findViewById(R.id.btn_sbg1);
		btnbg1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// On page 0 this slot gives 1; on page 1 it gives 4*1+1 = 5. The new index
					// goes to the preview, is saved with the unchanged car skin, and is pushed to
					// the main screen.
					mBackground = 4*mBackgroundPage + 1;
					updateBackground(mBackground);
					mUserDB.setCarTheme(mBackground, mCarSkin);
					TPMSMainActivity.setBackgroundImg(mBackground);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
		Button btnbg2 = (Button) findViewById(R.id.btn_sbg2);
		btnbg2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mBackground = 4*mBackgroundPage + 2;
					updateBackground(mBackground);
					mUserDB.setCarTheme(mBackground, mCarSkin);
					TPMSMainActivity.setBackgroundImg(mBackground);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
		Button btnbg3 = (Button) findViewById(R.id.btn_sbg3);
		btnbg3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mBackground = 4*mBackgroundPage + 3;
					updateBackground(mBackground);
					mUserDB.setCarTheme(mBackground, mCarSkin);
					TPMSMainActivity.setBackgroundImg(mBackground);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
		Button btnbg4 = (Button) findViewById(R.id.btn_sbg4);
		btnbg4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Last slot: page 1 gives 4*1+4 = 8, the highest index updateBackground maps.
					mBackground = 4*mBackgroundPage + 4;
					updateBackground(mBackground);
					mUserDB.setCarTheme(mBackground, mCarSkin);
					TPMSMainActivity.setBackgroundImg(mBackground);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
		// Same toggle as the left arrow, so both arrows reach the same two pages.
		Button btnBGR = (Button) findViewById(R.id.btn_sbgr);
		btnBGR.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(mBackgroundPage == 0)
						mBackgroundPage = 1;
					else
						mBackgroundPage = 0;
					updateBackgroundPage(mBackgroundPage);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
	}

	/**
	 * Car picker, built like the background picker but using the car-skin fields and
	 * updateCarSkin.
	 */
	private void CarSkinSelectHandle(){
		btn_scarl = (Button) findViewById(R.id.btn_scarl);
		btn_scar1 = (Button) findViewById(R.id.btn_scar1);
		btn_scar2 = (Button) findViewById(R.id.btn_scar2);
		btn_scar3 = (Button) findViewById(R.id.btn_scar3);
		btn_scar4 = (Button) findViewById(R.id.btn_scar4);
		btn_scarr = (Button) findViewById(R.id.btn_scarr);

		Button btnCarL = (Button) findViewById(R.id.btn_scarl);		
		btnCarL.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(mCarSkinPage == 0)
						mCarSkinPage = 1;
					else
						mCarSkinPage = 0;
					updateCarSkinPage(mCarSkinPage);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});

		Button btnCar1 = (Button) findViewById(R.id.btn_scar1);
		btnCar1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Page 1, slot 1 gives 5. Only the preview and the database change here;
					// nothing is sent to TPMSMainActivity.
					mCarSkin = 4*mCarSkinPage + 1;
					updateCarSkin(mCarSkin);
					mUserDB.setCarTheme(mBackground, mCarSkin);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
		Button btnCar2 = (Button) findViewById(R.id.btn_scar2);
		btnCar2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mCarSkin = 4*mCarSkinPage + 2;
					updateCarSkin(mCarSkin);
					mUserDB.setCarTheme(mBackground, mCarSkin);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
		Button btnCar3 = (Button) findViewById(R.id.btn_scar3);
		btnCar3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mCarSkin = 4*mCarSkinPage + 3;
					updateCarSkin(mCarSkin);
					mUserDB.setCarTheme(mBackground, mCarSkin);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
		Button btnCar4 = (Button) findViewById(R.id.btn_scar4);
		btnCar4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mCarSkin = 4*mCarSkinPage + 4;
					updateCarSkin(mCarSkin);
					mUserDB.setCarTheme(mBackground, mCarSkin);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
		// Right arrow flips the car page exactly as the left one does.
		Button btnCarR = (Button) findViewById(R.id.btn_scarr);
		btnCarR.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(mCarSkinPage == 0)
						mCarSkinPage = 1;
					else
						mCarSkinPage = 0;
					updateCarSkinPage(mCarSkinPage);
					ret = true;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					ret = true;
					break;
				default:
					break;
				}

				return ret;
			}
		});
	}
	
	/**
	 * Gets the user database by TPMSMainActivity.DB_USER; every later save and load in this class
	 * goes through mUserDB.
	 */
	private void openUserDB(){
		mUserDB = UserDBManager.instance(TPMSMainActivity.DB_USER,1);	
	}
	
	/**
	 * Restores the saved theme and must run after the buttons are looked up, since it repaints
	 * them.
	 */
	private void getThemeInf(){
		// The list must hold at least two entries: index 0 is the background and index 1 the car
		// skin.
		List<Integer> mThemeInf = mUserDB.getCarThemeLabels();
		
		mBackground = mThemeInf.get(0);
		mCarSkin = mThemeInf.get(1);	
		Log.d(TAG, "getThemeInf \n mBackground "+mBackground+"\n mCarSkin "+mCarSkin);
		
		// Indices 1 to 4 open page 0 and all others page 1. For example, a stored background of 6
		// opens page 1, where the second swatch shows color_sbg6; 0 or negatives open page 0.
		if(mBackground<5)
			mBackgroundPage = 0;
		else
			mBackgroundPage = 1;
		
		if(mCarSkin<5)
			mCarSkinPage = 0;
		else
			mCarSkinPage = 1;
		
		// Pages are painted first so the swatches match the stored values; then the previews are
		// set.
		updateBackgroundPage(mBackgroundPage);
		updateCarSkinPage(mCarSkinPage);
		
		
		updateBackground(mBackground);
		updateCarSkin(mCarSkin);
		
	}
	
	/**
	 * Page 0 shows swatches 1 to 4 and any other value shows 5 to 8, in slot order, so slot n on
	 * page p stands for index 4*p + n.
	 */
	private void updateBackgroundPage(int BackgroundPage) {
		if(BackgroundPage == 0){
			btn_sbg1.setBackgroundResource(R.drawable.color_sbg1);
			btn_sbg2.setBackgroundResource(R.drawable.color_sbg2);
			btn_sbg3.setBackgroundResource(R.drawable.color_sbg3);
			btn_sbg4.setBackgroundResource(R.drawable.color_sbg4);		
		} else{
			btn_sbg1.setBackgroundResource(R.drawable.color_sbg5);
			btn_sbg2.setBackgroundResource(R.drawable.color_sbg6);
			btn_sbg3.setBackgroundResource(R.drawable.color_sbg7);
			btn_sbg4.setBackgroundResource(R.drawable.color_sbg8);		
		}
	}
	
	/**
	 * Same layout as updateBackgroundPage: slot n on page p shows the car for 4*p + n.
	 */
	private void updateCarSkinPage(int CarSkinPage) {
		if(CarSkinPage == 0){
			btn_scar1.setBackgroundResource(R.drawable.car_s001);
			btn_scar2.setBackgroundResource(R.drawable.car_s002);
			btn_scar3.setBackgroundResource(R.drawable.car_s003);
			btn_scar4.setBackgroundResource(R.drawable.car_s004);		
		} else{
			btn_scar1.setBackgroundResource(R.drawable.car_s005);
			btn_scar2.setBackgroundResource(R.drawable.car_s006);
			btn_scar3.setBackgroundResource(R.drawable.car_s007);
			btn_scar4.setBackgroundResource(R.drawable.car_s008);		
		}
	}
	
	/**
	 * Maps a background index to the root layout's drawable: 1 to 8 give bg_a01 to bg_h01 in
	 * order.
	 */
	private void updateBackground(int BGindex){
		switch(BGindex){
			case 1:
				CurrentView.setBackgroundResource(R.drawable.bg_a01);
				break;
			case 2:
				CurrentView.setBackgroundResource(R.drawable.bg_b01);
				break;
			case 3:
				CurrentView.setBackgroundResource(R.drawable.bg_c01);
				break;
			case 4:
				CurrentView.setBackgroundResource(R.drawable.bg_d01);
				break;
			case 5:
				CurrentView.setBackgroundResource(R.drawable.bg_e01);
				break;
			case 6:
				CurrentView.setBackgroundResource(R.drawable.bg_f01);
				break;
			case 7:
				CurrentView.setBackgroundResource(R.drawable.bg_g01);
				break;
			case 8:
				Log.d(TAG, "updateBackground set to bg_h01");
				CurrentView.setBackgroundResource(R.drawable.bg_h01);
				break;
			// Any index outside 1 to 8, such as 0 from a stored value, shows the first background.
			default:
				Log.d(TAG, "updateBackground set to default bg_a01");
				CurrentView.setBackgroundResource(R.drawable.bg_a01);
				break;
		}
	}
	
	/**
	 * Maps a car index to the preview image: 1 to 8 give car001 to car008.
	 */
	private void updateCarSkin(int CarIndex){
		switch(CarIndex){
			case 1:
				CarSkinView.setImageResource(R.drawable.car001);
				break;
			case 2:
				CarSkinView.setImageResource(R.drawable.car002);
				break;
			case 3:
				CarSkinView.setImageResource(R.drawable.car003);
				break;
			case 4:
				CarSkinView.setImageResource(R.drawable.car004);
				break;			
			case 5:
				CarSkinView.setImageResource(R.drawable.car005);
				break;
			case 6:
				CarSkinView.setImageResource(R.drawable.car006);
				break;
			case 7:
				CarSkinView.setImageResource(R.drawable.car007);
				break;
			case 8:
				CarSkinView.setImageResource(R.drawable.car008);
				break;
			// Out-of-range indices show the first car.
			default:
				CarSkinView.setImageResource(R.drawable.car001);
				break;
		}
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is read from TPMSMainActivity on each resume; when it is true the window is
		// kept awake while this screen is in front.
		if (TPMSMainActivity.mScreenWake) {
			currentActobj.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Clears the static references so they do not hold this activity's views after it is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		CurrentView = null;
		CarSkinView = null;
		currentActobj = null;
		
		// findViewById still works here because the content view is intact; only the static field
		// was cleared.
		unbindDrawables(findViewById(R.id.layout_Theme));
				
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Walks the view tree depth first, clearing each background drawable's callback to this view,
	 * then removes the children of every group.
	 */
	private void unbindDrawables(View v) {
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
		}
		// AdapterView is skipped because it does not support removeAllViews and would throw.
		if (v instanceof ViewGroup
				&& !(v instanceof AdapterView<?>)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) v).getChildAt(i));
			}
			((ViewGroup) v).removeAllViews();
		}
		
	}

	/**
	 * Used both for the system back key and for the Home tab.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(currentActobj, TPMSMainActivity.class);
		// REORDER_TO_FRONT brings an existing TPMSMainActivity in the task to the front instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		currentActobj.startActivity(intent);
		// The superclass call then finishes this activity.
		super.onBackPressed();
	}
}
