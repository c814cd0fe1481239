/*
 * Lets the user pick one of four tyre positions, start a sensor learn for it either by deflation
 * or by entering an ID, and see the outcome. Touching a tyre button stores its position code in
 * SenorSelect and enables the two learn buttons through LearnModeSel. The deflation button passes
 * that code to TPMSMainActivity.SendTpmsCMDA1 and opens the count-down screen for a result. The ID
 * button opens the ID entry screen. onActivityResult clears the selection and shows a success or
 * fail dialog, or, for an accepted ID, sends the ID with the position and opens the wait screen.
 * Static fields hold the live instance and two of its views until onDestroy clears them.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;

import com.orange.orangep428.R;

public class SensorLearnActivity extends Activity{
	public static final String TAG = "SensorLearn";
	public static final String MENU_ID_STRING = "com.orange.orangetpms.manuid";
	/**
	 * Request codes that onActivityResult switches on to tell the deflation result from the ID
	 * result, so the two values must stay distinct.
	 */
	private static final int REQUEST_LEARNDEFLATE = 1;
	private static final int REQUEST_LEARNID = 2;
	
	/**
	 * Set in onCreate and used by the listeners as the context and launcher for intents; it is
	 * null again after onDestroy.
	 */
	public static SensorLearnActivity currentActobj;
	public static View CurrentView;	
	public static ImageView CarSkinView;
	
	Button btn_SLFLTire,btn_SLFRTire,btn_SLRLTire,btn_SLRRTire;
	Button btn_deflation,btn_menu;
	/**
	 * Stays at 1 until a tyre is released and is reset to 0 after every learn result, so the learn
	 * buttons are disabled until a tyre is picked again.
	 */
	byte SenorSelect = 1;  //CMD ID Select 1:FR 2:RR 3:RL 4:FL
	ImageView SLFLCheckImage,SLFRCheckImage,SLRLCheckImage,SLRRCheckImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// CurrentView and CarSkinView must be looked up before updateBackground runs, since it
		// draws into them; SensorLearnModeHandle assigns the btn_deflation and btn_menu fields
		// that the tyre listeners read on touch.
		setContentView(R.layout.activity_sensorlearn);
		CurrentView = findViewById(R.id.layout_SensorLearn);		
		CarSkinView = (ImageView)findViewById(R.id.SLCarSkinImg);
		currentActobj = this;		
		updateBackground();
		SensorLearnModeHandle();
		SensorLearnHandle();		
		TabBarHandle();
	}
	
	/**
	 * Wires the four tyre buttons with the same pattern, differing only in the tick image they
	 * mark and the position code they store on release.
	 */
	private void SensorLearnHandle(){
		Log.d(TAG,"SensorLearnHandle");
		btn_SLFLTire = (Button)findViewById(R.id.btn_SLFLTire);		
		btn_SLFRTire = (Button)findViewById(R.id.btn_SLFRTire);
		btn_SLRLTire = (Button)findViewById(R.id.btn_SLRLTire);
		btn_SLRRTire = (Button)findViewById(R.id.btn_SLRRTire);
		
		SLFLCheckImage = (ImageView)findViewById(R.id.SLFLCheckImage);
		SLFRCheckImage = (ImageView)findViewById(R.id.SLFRCheckImage);
		SLRLCheckImage = (ImageView)findViewById(R.id.SLRLCheckImage);
		SLRRCheckImage = (ImageView)findViewById(R.id.SLRRCheckImage);
		
		// This local has the same name as the field, so the listener reaches the field through
		// SensorLearnActivity.this.
		Button btn_SLFLTire = (Button)findViewById(R.id.btn_SLFLTire);
		btn_SLFLTire.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{
					// On press the button dims, every tick is cleared so only one tyre shows as
					// chosen, a provisional tick_50 is shown and both learn buttons are enabled.
					case MotionEvent.ACTION_DOWN:
						Log.d(TAG,"btn_SLFrontLeftTire ACTION_DOWN");
						SensorLearnActivity.this.btn_SLFLTire.setAlpha(0.5F);
						unCheckAllTire();
						SLFLCheckImage.setImageResource(R.drawable.tick_50);
						LearnModeSel(true);
						btn_deflation.setAlpha(0.8F);
						btn_menu.setAlpha(0.8F);
						break;
					// Releasing confirms the choice with tick2_50 and stores code 4 for this tyre,
					// the value later passed to the learn commands.
					case MotionEvent.ACTION_UP:		
					{
						SensorLearnActivity.this.btn_SLFLTire.setAlpha(1.0F);
						SLFLCheckImage.setImageResource(R.drawable.tick2_50);
						SenorSelect = 4;
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					// Actions not listed, such as ACTION_MOVE, return false so the button's own
					// touch handling gets them.
					default:
						result = false;
						break;
				}
				return result;
			}});
		
		Button btn_SLFRTire = (Button)findViewById(R.id.btn_SLFRTire);
		btn_SLFRTire.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						Log.d(TAG,"btn_SLFrontRightTire ACTION_DOWN");
						SensorLearnActivity.this.btn_SLFRTire.setAlpha(0.5F);
						unCheckAllTire();
						SLFRCheckImage.setImageResource(R.drawable.tick_50);
						LearnModeSel(true);
						btn_deflation.setAlpha(0.8F);
						btn_menu.setAlpha(0.8F);
						break;
					case MotionEvent.ACTION_UP:		
					{
						SensorLearnActivity.this.btn_SLFRTire.setAlpha(1.0F);
						SLFRCheckImage.setImageResource(R.drawable.tick2_50);
						// Front right stores code 1.
						SenorSelect = 1;
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});
		
		Button btn_SLRLTire = (Button)findViewById(R.id.btn_SLRLTire);
		btn_SLRLTire.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						Log.d(TAG,"btn_SLRearLeftTire ACTION_DOWN");
						SensorLearnActivity.this.btn_SLRLTire.setAlpha(0.5F);
						unCheckAllTire();
						SLRLCheckImage.setImageResource(R.drawable.tick_50);
						LearnModeSel(true);
						btn_deflation.setAlpha(0.8F);
						btn_menu.setAlpha(0.8F);
						break;
					case MotionEvent.ACTION_UP:		
					{
						SensorLearnActivity.this.btn_SLRLTire.setAlpha(1.0F);
						SLRLCheckImage.setImageResource(R.drawable.tick2_50);
						// Rear left stores code 3.
						SenorSelect = 3;
						break;
					}						
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});
		
		Button btn_SLRRTire = (Button)findViewById(R.id.btn_SLRRTire);
		btn_SLRRTire.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						Log.d(TAG,"btn_SLRearRightTire ACTION_DOWN");
						SensorLearnActivity.this.btn_SLRRTire.setAlpha(0.5F);
						unCheckAllTire();	
						SLRRCheckImage.setImageResource(R.drawable.tick_50);
						LearnModeSel(true);
						btn_deflation.setAlpha(0.8F);
						btn_menu.setAlpha(0.8F);
						break;
					case MotionEvent.ACTION_UP:
					{
						SensorLearnActivity.this.btn_SLRRTire.setAlpha(1.0F);
						SLRRCheckImage.setImageResource(R.drawable.tick2_50);
						// Rear right stores code 2.
						SenorSelect = 2;
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});	
	}
	
	/**
	 * Sets up the two learn buttons, which start dimmed at 0.5; onResume disables them, and
	 * Android does not call a view's OnTouchListener while it is disabled, so they react only
	 * after a tyre press.
	 */
	private void SensorLearnModeHandle(){
		Log.d(TAG,"SensorLearnModeHandle");
		btn_deflation = (Button)findViewById(R.id.btn_deflation);		
		btn_menu = (Button)findViewById(R.id.btn_menu);
		btn_deflation.setAlpha(0.5F);
		btn_menu.setAlpha(0.5F);		
		// Same-named local; the listener changes the field through SensorLearnActivity.this.
		final Button btn_deflation = (Button)findViewById(R.id.btn_deflation);
		btn_deflation.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:												
					{
						Log.d(TAG,"btn_deflation ACTION_DOWN");
						SensorLearnActivity.this.btn_deflation.setAlpha(0.5F);
						break;
					}
					// The learn buttons are switched off first, then the stored position code is
					// sent before the count-down screen opens; its result comes back under
					// REQUEST_LEARNDEFLATE.
					case MotionEvent.ACTION_UP:	
					{
						SensorLearnActivity.this.btn_deflation.setAlpha(0.8F);
						LearnModeSel(false);
						TPMSMainActivity.SendTpmsCMDA1(SenorSelect);
						Intent newIntent = new Intent(currentActobj,SensorLearnDeflateActivity.class);
						currentActobj.startActivityForResult(newIntent, REQUEST_LEARNDEFLATE);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});
		
		final Button btn_menu = (Button)findViewById(R.id.btn_menu);
		btn_menu.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:												
					{
						Log.d(TAG,"btn_menu ACTION_DOWN");
						SensorLearnActivity.this.btn_menu.setAlpha(0.5F);
						break;
					}
					// No command is sent here; the ID command goes out in onActivityResult once an
					// ID is returned.
					case MotionEvent.ACTION_UP:	
					{						
						SensorLearnActivity.this.btn_menu.setAlpha(0.8F);
						LearnModeSel(false);
						Intent newIntent = new Intent(currentActobj,SensorLearnIDActivity.class);
						currentActobj.startActivityForResult(newIntent, REQUEST_LEARNID);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});
	}

	/**
	 * Each tab acts on ACTION_DOWN rather than on release, starting its target screen and
	 * finishing this one in the same step.
	 */
	private void TabBarHandle()
	{
		//Set Tab Bar Event Handle		
		Log.d(TAG,"TabBarHandle");
		Button btn_home = (Button)findViewById(R.id.btn_home);
		btn_home.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						Log.d(TAG,"btn_home ACTION_DOWN");						
						Intent intent = new Intent(currentActobj,TPMSMainActivity.class);
						// REORDER_TO_FRONT brings an existing main activity instance forward
						// instead of stacking a new copy.
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						currentActobj.startActivity(intent);
						finish();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});	
		
		Button btn_theme = (Button)findViewById(R.id.btn_theme);
		btn_theme.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						Log.d(TAG,"btn_theme ACTION_DOWN");						
						Intent intent = new Intent(currentActobj,ThemeActivity.class);
						currentActobj.startActivity(intent);
						finish();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});	
		
		Button btn_carowner = (Button)findViewById(R.id.btn_carowner);
		btn_carowner.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{				
					case MotionEvent.ACTION_DOWN:
					{
						Log.d(TAG,"btn_carowner ACTION_DOWN");						
						Intent intent = new Intent(currentActobj,CarOwnerActivity.class);
						currentActobj.startActivity(intent);
						finish();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});	
		
		Button btn_product = (Button)findViewById(R.id.btn_product);
		btn_product.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{				
					case MotionEvent.ACTION_DOWN:
					{
						Log.d(TAG,"btn_product ACTION_DOWN");				
						Intent intent = new Intent(currentActobj,ProductActivity.class);
						currentActobj.startActivity(intent);
						finish();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});	
		
		Button btn_more = (Button)findViewById(R.id.btn_more);
		btn_more.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{				
					case MotionEvent.ACTION_DOWN:
					{
						Log.d(TAG,"btn_more ACTION_DOWN");						
						Intent intent = new Intent(currentActobj,MoreActivity.class);
						currentActobj.startActivity(intent);
						finish();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});	
		
		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = true;
				switch (event.getAction())
				{				
					case MotionEvent.ACTION_DOWN:
					{
						Log.d(TAG,"btn_back ACTION_DOWN");						
						// Shares the system back path, so this button also opens
						// MoreSettingActivity before closing.
						onBackPressed();
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						break;
					default:
						result = false;
						break;
				}
				return result;
			}});	
	}

	/**
	 * Both request codes clear the ticks, disable the learn buttons and reset SenorSelect to 0,
	 * whatever the result code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_LEARNDEFLATE:
				Log.d(TAG,"REQUEST_LEARNDEFLATE " + resultCode);
				// Starts false so any result other than RESULT_OK reports failure; with RESULT_OK
				// the outcome is still read from TPMSMainActivity, so an OK result can still show
				// the fail message.
				boolean mLearnDeflate = false;
				unCheckAllTire();
				LearnModeSel(false);
				SenorSelect = 0;
				
				if ( resultCode == Activity.RESULT_OK )
				{
					Log.d(TAG,"REQUEST_LEARNDEFLATE OK");
					mLearnDeflate = TPMSMainActivity.getmLearnDeflate();
				}
				String PopDeflateTitle = "Learn by Deflation"; 
				String PopDeflateMsg;
				if(mLearnDeflate)
				{
					PopDeflateMsg = "Learn by Deflation Success!";
				}
				else{
					PopDeflateMsg = "Learn by Deflation Fail!";
				}
				
				new AlertDialog.Builder(this)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(PopDeflateTitle)
			    .setMessage(PopDeflateMsg)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	dialog.dismiss();
			        }
			    }).show();
				break;
			case REQUEST_LEARNID:
				Log.d(TAG,"REQUEST_LEARNID " + resultCode);
				unCheckAllTire();
				LearnModeSel(false);
				if ( resultCode == Activity.RESULT_OK )
				{
					// The log reads bytes 0 to 4, so the returned array needs at least five
					// entries.
					byte[] MenuID = data.getByteArrayExtra(MENU_ID_STRING);
					Log.d(TAG,String.format("REQUEST_LEARNID OK : %02x %02x %02x %02x %02x", MenuID[0], MenuID[1], MenuID[2], MenuID[3], MenuID[4]));
					// The ID is sent while SenorSelect still holds the chosen position, before the
					// reset below; the tyre data is then cleared and the same bytes are handed to
					// the wait screen under MENU_ID_STRING.
					TPMSMainActivity.SendTpmsCMDA2(SenorSelect,MenuID);
					TPMSMainActivity.CleanTireData();
					Intent newIntent = new Intent(currentActobj,SensorLearnIDWaitActivity.class);
					Bundle mBundle=new Bundle();					
					mBundle.putByteArray(MENU_ID_STRING,MenuID);
					newIntent.putExtras(mBundle);
					currentActobj.startActivity(newIntent);					
				}
				else if ( resultCode == Activity.RESULT_CANCELED ) 
				{
					// Only RESULT_CANCELED shows the fail dialog; any other result code closes
					// silently.
					Log.d(TAG,"REQUEST_LEARNID CANCELED");
					String PopIDTitle = "Learn by Enter ID"; 
					String PopIDMsg = "Learn by Enter ID Fail!";
					new AlertDialog.Builder(this)
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setTitle(PopIDTitle)
				    .setMessage(PopIDMsg)
				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) { 
				        	dialog.dismiss();
				        }
				    }).show();
				}
				SenorSelect = 0;
				break;
			default:
				// Unknown request codes are only logged; no state is reset.
				Log.e(TAG,"wrong requst Code");
		}
	}
	
	/**
	 * Resource id 0 gives an ImageView no drawable, so all four tick marks disappear.
	 */
	private void unCheckAllTire()
	{
		SLFLCheckImage.setImageResource(0);
		SLFRCheckImage.setImageResource(0);			
		SLRLCheckImage.setImageResource(0);
		SLRRCheckImage.setImageResource(0);
	}
	
	/**
	 * Enables or disables both learn buttons together, with alpha 0.8 for on and 0.5 for off.
	 */
	private void LearnModeSel(boolean mOn)
	{
		if (mOn)
		{
			btn_deflation.setEnabled(true);
			btn_menu.setEnabled(true);
			btn_deflation.setAlpha(0.8F);
			btn_menu.setAlpha(0.8F);
		}
		else
		{
			btn_deflation.setEnabled(false);
			btn_menu.setEnabled(false);
			btn_deflation.setAlpha(0.5F);
			btn_menu.setAlpha(0.5F);
		}
	}
	
	/**
	 * Takes the background and car image resource ids from TPMSMainActivity; it runs on create and
	 * on every resume so a theme change shows when returning here.
	 */
	private void updateBackground()
	{
		final int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		final int mCarSkinImg = TPMSMainActivity.getCarSkinImg();
		Log.d(TAG,"updateBackground" + mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);
		CarSkinView.setImageResource(mCarSkinImg);
		final View DigiAlphaView1 = findViewById(R.id.text_SensorLearnTitle);
		// Only the title view gets partial transparency here.
		DigiAlphaView1.setAlpha(0.8F);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG,"onResume");	
		// The keep-screen-on flag is only ever added here, never cleared.
		if(TPMSMainActivity.mScreenWake)
		{
			currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}			
		updateBackground();
		// Disables the learn buttons each time the screen returns, but does not clear the tick
		// images.
		LearnModeSel(false);
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy()");
		// Clears the static references so they no longer point at the destroyed activity and its
		// views.
		CurrentView = null;
		CarSkinView = null;
		currentActobj = null;
		// Finds the root layout, which is still attached after the static fields are cleared.
		unbindDrawables(findViewById(R.id.layout_SensorLearn));
		System.gc();
		super.onDestroy();		
	}
	
	/**
	 * Walks the tree depth first, detaching each background drawable's callback and then removing
	 * the children of each group; AdapterView is skipped because it does not support
	 * removeAllViews.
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
		Log.d(TAG,"onBackPressed");		
		// MoreSettingActivity is started first, then super.onBackPressed finishes this activity;
		// both the back button and the system back key take this path.
		Intent intent = new Intent(currentActobj,MoreSettingActivity.class);
		currentActobj.startActivity(intent);	
		super.onBackPressed();
	}
}
