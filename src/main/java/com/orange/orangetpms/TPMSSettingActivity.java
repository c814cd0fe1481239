/*
 * Lets the user edit the pressure unit, the temperature unit, the front and rear tire pressures,
 * the temperature alert threshold, and open the alert-sound screen. Each edit is written straight
 * into TPMSMainActivity's static setters and marks the screen dirty. onCreate loads the stored
 * settings and binds the unit buttons, sliders and tab bar, and onResume redraws every label from
 * those settings. Leaving while dirty sends SendTpmsCMDA4All((byte) 2, false), shows a progress
 * dialog and polls TPMSMainActivity.getmState() on a Timer until it equals STATE_READY, then opens
 * the destination recorded in ActIdx; when clean, the destination opens at once. Slider positions
 * map to display-unit values through the offset, step and weight fields that updateProgressBar
 * picks for each unit.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orange.orangep428.R;

import java.util.Timer;
import java.util.TimerTask;

public class TPMSSettingActivity extends Activity{
	/**
	 * Number of timer runs allowed, counted from CmdCntDown = 1. With delay 0 and a 500 ms period,
	 * runs 1 to 29 check the state and the 30th run, 14.5 s after the first, shows the failure
	 * dialog.
	 */
	private static final int SetCntMax = 30;
	private static int FRangeSeekBarMax = 0;
	private static int FRangeSeekBarMin = 0;
	private static int RRangeSeekBarMax = 0;
	private static int RRangeSeekBarMin = 0;
	/**
	 * Destination codes stored in ActIdx before a command is sent; TPMSSetCmdChk switches on them
	 * to build the Intent once the device reports ready.
	 */
	private static final int ActTPMSMAIN=0;
	private static final int ActTHEME=1;
	private static final int ActCAROWNER=2;
	private static final int ActPRODUCT=3;
	private static final int ActMORE=4;
	private static final int ActMORESET=5;
	private static final int ActALERTSOUND=6;
	/**
	 * Start delay and period, in milliseconds, of the ready poll scheduled by startCHKCmdTimer.
	 */
	private static final int CHKCmdDelay = 0;
    private static final int CHKCmdPeriod = 500;
	public static final String TAG = "TPMSSetting";
	public static final boolean DEBUG = false;
	/**
	 * Static handle to the live instance, used as the Context for navigation Intents and by the
	 * timer thread to reach TPMSSetCmdChk; onDestroy sets it back to null.
	 */
	public static TPMSSettingActivity currentActobj;
	/**
	 * PRES_MIN and PRES_MAX are on the kPa scale: PRES_MIN is the kpa slider offset and PRES_STEP
	 * its step, and both bounds go through PresFromKPA for the end labels. For kpa, 100 plus 100
	 * steps of 5 reaches exactly 600.
	 */
	public static final int PRES_MAX = 600;
	public static final int PRES_MIN = 100;
	private static final int PRES_STEP = 5;
	public static final int PRES_STD = 234;
	/**
	 * Alert bounds in °C. The alert slider's progress is the threshold minus TEMPALERT_MIN, so
	 * progress 20 means 80 °C.
	 */
	public static final int TEMPALERT_MAX = 100;
	public static final int TEMPALERT_MIN = 60;
	public static final int TEMPALERT_STD = 80;
	public static View CurrentView;
	public String mSetPresUnit;
	public String mSetTempUnit;
	/**
	 * Initial front and rear slider progress, computed in updateProgressBar from mSetFTire and
	 * mSetRTire.
	 */
	private int skbFTPCursor;
	private int skbRTPCursor;
	/**
	 * Per-unit slider mapping set in updateProgressBar: displayed value = (progress × skbTPstep +
	 * skbTPOffset) × skbTPWeight, and skbTPMax is the highest progress.
	 */
	private int skbTPOffset;
	private int skbTPMax;
	private int skbTPstep;
	private float skbTPWeight;
	/**
	 * Local copies of the stored front and rear pressures and the °C threshold. updateBackground
	 * reloads them from TPMSMainActivity, and the slider stop handlers overwrite them when the
	 * user commits a value.
	 */
	private float mSetFTire;
	private float mSetRTire;
	private float mSetTempC;
	/**
	 * Dirty flag, set by releasing a unit button or a slider. When it is true, leaving through the
	 * tab bar or the alert-sound button sends the settings command before navigating; the back key
	 * additionally requires a ready, connected state. onResume and onDestroy clear it.
	 */
	private boolean mChanged = false;
	/**
	 * Destination to open after the command is acknowledged; TPMSSetCmdChk reads it.
	 */
	private int ActIdx = ActTPMSMAIN;
	private LinearLayout TempAlertFrame;
	private Button btn_AlertSound;
	private TextView btn_AlertSoundTitle;
	private SeekBar skb_TempAlert;
	private TextView TireTempAlertTitle;
	private TextView FrontTirePresTitle;
	private TextView RearTirePresTitle;
	private LinearLayout FrontTirePresFrame;
	private LinearLayout RearTirePresFrame;
	private SeekBar skb_FrontTirePres;
    private RangeSeekBar<Integer> FRangeSeekBar;
	private SeekBar skb_RearTirePres;
	private RangeSeekBar<Integer> RRangeSeekBar;
    private TextView FrontTirePresValue, RearTirePresValue, TempAlertValue, FrontTirePresValueLocMin, FrontTirePresValueLocMax, RearTirePresValueLocMin, RearTirePresValueLocMax;
    /**
     * Poll counter for the ready check. CheckCmdTXRdy and stopCHKCmdTimer reset it to 1, and each
     * poll that does not see STATE_READY increments it.
     */
    private int CmdCntDown = 1;
    private Dialog CmdRdyDlg;
    /**
     * startCHKCmdTimer creates these lazily, and only when they are null, so stopCHKCmdTimer must
     * null them first or a second check would schedule nothing.
     */
    private Timer mCHKCmdTimer = null;
    private TimerTask mCHKCmdTimerTask = null;
    private Button unit_bar, unit_cel, unit_fah, unit_kpa, unit_psi;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tpmssetting);
		CurrentView = findViewById(R.id.layout_TPMSSetting);
		currentActobj = TPMSSettingActivity.this;
		mChanged=false;
		
		// Order matters: CurrentView must be found before updateBackground sets its background.
		// updateBackground must also fill mSetFTire, mSetRTire and mSetTempC before MoreMenuHandle
		// calls updateProgressBar, which positions the sliders from them.
		updateBackground();
		MoreMenuHandle();
		MorePresUnitHandle();
		MoreTempUnitHandle();
		TabBarHandle();
	}
	
	/**
	 * Binds the psi, kpa and bar buttons as a three-way selector. The current unit is shown at
	 * alpha 0.8 and the others at 0.5. Releasing a button stores that unit, redraws all values in
	 * it and marks the screen dirty.
	 */
	private void MorePresUnitHandle(){
		 Log.d(TAG,"MorePresUnitHandle");
		 unit_psi = (Button) findViewById(R.id.unit_psi);
		 unit_kpa = (Button) findViewById(R.id.unit_kpa);
		 unit_bar = (Button) findViewById(R.id.unit_bar);
	     unit_psi.setAlpha(0.5f);
	     unit_kpa.setAlpha(0.5f);
	     unit_bar.setAlpha(0.5f);
	     
		 // String.matches tests the whole string against a regular expression; these literals
		 // contain no metacharacters, so it acts as an exact comparison. Any stored unit other
		 // than psi or kpa lights bar.
		 if(TPMSMainActivity.getmPresUnit().matches("psi")) 
			 unit_psi.setAlpha(0.8f);
		 else if(TPMSMainActivity.getmPresUnit().matches("kpa"))
	     	 unit_kpa.setAlpha(0.8f); 	 
		 else
			 unit_bar.setAlpha(0.8f); 	 
	     
	     Button btn_unit_psi = (Button)findViewById(R.id.unit_psi);
	     btn_unit_psi.setOnTouchListener(new View.OnTouchListener() {
	     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             // Pressing dims all three buttons, so none appears chosen while the finger is
	             // down.
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"unit_psi ACTION_DOWN");
	  	           TPMSSettingActivity.this.unit_psi.setAlpha(0.5f);
	  	         	TPMSSettingActivity.this.unit_kpa.setAlpha(0.5f);
	  	         	TPMSSettingActivity.this.unit_bar.setAlpha(0.5f); 	 
	                 break;
	  
	                 // Release commits psi. The unit goes to TPMSMainActivity first because
	                 // updateAlertUI and updateProgressBar read it back from there to choose the
	                 // slider mapping and number formats.
	                 case MotionEvent.ACTION_UP: 
	                 
	                 TPMSSettingActivity.this.unit_psi.setAlpha(0.8f);
	                 mSetPresUnit="psi";
	    			 TPMSMainActivity.SetmPresUnit(mSetPresUnit);
	    			 updateAlertUI();
	    			 mChanged=true;
	               
	                 break;
	  
	                 // A cancelled gesture restores the highlight from the stored unit, which is
	                 // unchanged because only ACTION_UP stores one.
	                 case MotionEvent.ACTION_CANCEL:  
	                 case MotionEvent.ACTION_OUTSIDE:
	                 (TPMSMainActivity.getmPresUnit().matches("psi") ? unit_psi : TPMSMainActivity.getmPresUnit().matches("kpa") ? unit_kpa : unit_bar).setAlpha(0.8f);
	                 break;
	  
	                 // Other actions such as ACTION_MOVE return false. Returning true for
	                 // ACTION_DOWN is what lets the later ACTION_UP reach this listener.
	                 default:
	                 return false;
	             }
	             return true;
	         }
	     });  
	     
	     Button btn_unit_kpa = (Button)findViewById(R.id.unit_kpa);
	     btn_unit_kpa.setOnTouchListener(new View.OnTouchListener() {
	     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_kpa ACTION_DOWN");
	  	           TPMSSettingActivity.this.unit_psi.setAlpha(0.5f);
	  	           TPMSSettingActivity.this.unit_kpa.setAlpha(0.5f);
	  	           TPMSSettingActivity.this.unit_bar.setAlpha(0.5f); 	 
	                 break;
	  
	                 case MotionEvent.ACTION_UP: 
	                 
	                 TPMSSettingActivity.this.unit_kpa.setAlpha(0.8f);
	                 mSetPresUnit="kpa";
	    			 TPMSMainActivity.SetmPresUnit(mSetPresUnit);
	    			 updateAlertUI();
	                 mChanged=true;
	                 break;
	  
	                 case MotionEvent.ACTION_CANCEL:  
	                 case MotionEvent.ACTION_OUTSIDE:
	                 (TPMSMainActivity.getmPresUnit().matches("psi") ? unit_psi : TPMSMainActivity.getmPresUnit().matches("kpa") ? unit_kpa : unit_bar).setAlpha(0.8f);
	                 break;
	  
	                 default:
	                 return false;
	             }
	             return true;
	         }
	     }); 
	     
	     Button btn_unit_bar = (Button)findViewById(R.id.unit_bar);
	     btn_unit_bar.setOnTouchListener(new View.OnTouchListener() {
	     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_bar ACTION_DOWN");
	  	            TPMSSettingActivity.this.unit_psi.setAlpha(0.5f);
	  	         	TPMSSettingActivity.this.unit_kpa.setAlpha(0.5f);
	  	         	TPMSSettingActivity.this.unit_bar.setAlpha(0.5f); 	 
	                 break;
	  
	                 case MotionEvent.ACTION_UP: 
	                 
	                 TPMSSettingActivity.this.unit_bar.setAlpha(0.8f);
	                 mSetPresUnit="bar";
	    			 TPMSMainActivity.SetmPresUnit(mSetPresUnit);
	                 updateAlertUI(); 
	                 mChanged=true;
	                 break;
	  
	                 case MotionEvent.ACTION_CANCEL:  
	                 case MotionEvent.ACTION_OUTSIDE:
	                 (TPMSMainActivity.getmPresUnit().matches("psi") ? unit_psi : TPMSMainActivity.getmPresUnit().matches("kpa") ? unit_kpa : unit_bar).setAlpha(0.8f);
	                 break;
	  
	                 default:
	                 return false;
	             }
	             return true;
	         }
	     }); 
	     
	     
	}
	
	/**
	 * Same selector scheme as the pressure units, for F and C; any stored unit other than F lights
	 * C.
	 */
	private void MoreTempUnitHandle(){
		 Log.d(TAG,"MoreTempUnitHandle");
		 unit_fah = (Button) findViewById(R.id.unit_fah);
		 unit_cel = (Button) findViewById(R.id.unit_cel);
		 // Html.fromHtml renders a small superscript o before the letter, forming the degree
		 // label.
		 unit_fah.setText(Html.fromHtml(" <sup><small>o</small></sup>F"));
		 unit_cel.setText(Html.fromHtml(" <sup><small>o</small></sup>C"));
	     unit_fah.setAlpha(0.5f);
	     unit_cel.setAlpha(0.5f);
	     
		 if(TPMSMainActivity.getmTempUnit().matches("F")) 
			 unit_fah.setAlpha(0.8f);
		 else 
	     	 unit_cel.setAlpha(0.8f);
	     
	     Button btn_unit_fah = (Button)findViewById(R.id.unit_fah);
	     btn_unit_fah.setOnTouchListener(new View.OnTouchListener() {
	     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"unit_fah ACTION_DOWN");
	  	           TPMSSettingActivity.this.unit_fah.setAlpha(0.5f);
	  	           TPMSSettingActivity.this.unit_cel.setAlpha(0.5f);	 
	                 break;
	  
	                 case MotionEvent.ACTION_UP: 
	                 
	                 TPMSSettingActivity.this.unit_fah.setAlpha(0.8f);
	                 mSetTempUnit="F";
	    			 TPMSMainActivity.SetmTempUnit(mSetTempUnit);
	    			 updateAlertUI();
	    			 mChanged=true;
	               
	                 break;
	  
	                 case MotionEvent.ACTION_CANCEL:  
	                 case MotionEvent.ACTION_OUTSIDE:
	                 (TPMSMainActivity.getmTempUnit().matches("F") ? unit_fah : unit_cel).setAlpha(0.8f);
	                 break;
	  
	                 default:
	                 return false;
	             }
	             return true;
	         }
	     });  
	     
	     Button btn_unit_cel = (Button)findViewById(R.id.unit_cel);
	     btn_unit_cel.setOnTouchListener(new View.OnTouchListener() {
	     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"unit_cel ACTION_DOWN");
	  	           TPMSSettingActivity.this.unit_fah.setAlpha(0.5f);
	  	           TPMSSettingActivity.this.unit_cel.setAlpha(0.5f);  	 
	                 break;
	  
	                 case MotionEvent.ACTION_UP: 
	                 
	                 TPMSSettingActivity.this.unit_cel.setAlpha(0.8f);
	                 mSetTempUnit="C";
	    			 TPMSMainActivity.SetmTempUnit(mSetTempUnit);
	    			 updateAlertUI();
	                 mChanged=true;
	                 break;
	  
	                 case MotionEvent.ACTION_CANCEL:  
	                 case MotionEvent.ACTION_OUTSIDE:
	                 (TPMSMainActivity.getmTempUnit().matches("F") ? unit_fah : unit_cel).setAlpha(0.8f);
	                 break;
	  
	                 default:
	                 return false;
	             }
	             return true;
	         }
	     }); 
	}
	
	/**
	 * Finds the labels, frames and sliders and adds a RangeSeekBar under each pressure slider. It
	 * then places the sliders at the stored values and installs their listeners, along with the
	 * alert-sound button's.
	 */
	private void MoreMenuHandle(){
		 Log.d(TAG,"MoreMenuHandle");
		 FrontTirePresTitle = (TextView) findViewById(R.id.FrontTirePresTitle);
		 RearTirePresTitle = (TextView) findViewById(R.id.RearTirePresTitle);
		 TireTempAlertTitle = (TextView) findViewById(R.id.TireTempAlertTitle);
		 btn_AlertSoundTitle = (TextView) findViewById(R.id.btn_AlertSoundTitle);
		 FrontTirePresTitle.setAlpha(0.8f);
		 RearTirePresTitle.setAlpha(0.8f);
		 TireTempAlertTitle.setAlpha(0.8f);
		 btn_AlertSoundTitle.setAlpha(0.8f);
		 FrontTirePresFrame = (LinearLayout)  findViewById(R.id.FrontTirePresFrame);
		 RearTirePresFrame = (LinearLayout)  findViewById(R.id.RearTirePresFrame);
		 TempAlertFrame = (LinearLayout)  findViewById(R.id.TempAlertFrame);
		 FrontTirePresValue = (TextView) findViewById(R.id.FrontTirePresValue);
		 FrontTirePresValueLocMin = (TextView) findViewById(R.id.FrontTirePresValueLocMin);
		 FrontTirePresValueLocMax = (TextView) findViewById(R.id.FrontTirePresValueLocMax);
		 RearTirePresValue = (TextView) findViewById(R.id.RearTirePresValue);
		 RearTirePresValueLocMin = (TextView) findViewById(R.id.RearTirePresValueLocMin);
		 RearTirePresValueLocMax = (TextView) findViewById(R.id.RearTirePresValueLocMax);
		 TempAlertValue = (TextView) findViewById(R.id.TempAlertValue);
		 FrontTirePresFrame.setAlpha(0.8f);
		 RearTirePresFrame.setAlpha(0.8f);
		 TempAlertFrame.setAlpha(0.8f);
	     btn_AlertSound = (Button)findViewById(R.id.btn_AlertSound);
	     // Placeholder text; updateAlertUI, reached from onResume, replaces it with
	     // getmAlertSoundStr().
	     btn_AlertSound.setText("test.wav");
	     skb_FrontTirePres = (SeekBar)findViewById(R.id.skb_FrontTirePres);
	     skb_RearTirePres = (SeekBar)findViewById(R.id.skb_RearTirePres);
	     // Both range bars are created in code with bounds 0 to 100 and inserted into the fskb_
	     // containers below. updateProgressBar later sets their absolute maximum to the slider
	     // maximum for the current unit. Their listeners only log.
	     FRangeSeekBar = new RangeSeekBar<Integer>(Integer.valueOf(0), Integer.valueOf(100), this);
	     // Set the Listener of the Range Slider
	     FRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
	         @Override
	         public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
	             // show the new selected range values
	             Log.i(TAG, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
	         }
	     });
	     
	     RRangeSeekBar = new RangeSeekBar<Integer>(Integer.valueOf(0), Integer.valueOf(100), this);
	     // Set the Listener of the Range Slider
	     RRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
	         @Override
	         public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
	             // show the new selected range values
	             Log.i(TAG, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
	         }
	     });

	     ViewGroup FRangelayout = (ViewGroup) findViewById(R.id.fskb_FrontTirePres);
	     FRangelayout.addView(FRangeSeekBar); 
	     ViewGroup RRangelayout = (ViewGroup) findViewById(R.id.fskb_RearTirePres);
	     RRangelayout.addView(RRangeSeekBar);
	     // Runs before the listeners below are attached, so its setProgress calls fire no
	     // onProgressChanged here. The value labels are first written by updateAlertUI in
	     // onResume.
	     updateProgressBar();
	     skb_TempAlert = (SeekBar)findViewById(R.id.skb_TempAlert);

	     // The °C threshold is rounded and shifted by TEMPALERT_MIN: a stored 80.4 becomes
	     // progress 20.
	     skb_TempAlert.setProgress(Math.round(TPMSMainActivity.getmTempC())-TEMPALERT_MIN); 
	     

		 skb_FrontTirePres.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			    @Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
 			    	 String StingBuf;
 	    			 // Maps progress to the displayed value. In kpa, progress 27 gives 27 × 5 +
 	    			 // 100 = 235; in bar, progress 23 gives (230 + 100) × 0.01 = 3.3; in psi,
 	    			 // progress 18 gives 32.
 	    			 float TmpValue = (float) ((progress*skbTPstep+skbTPOffset)*skbTPWeight);
 	    			 // bar is shown with one decimal; psi and kpa are rounded to whole numbers.
 	    			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
						StingBuf = new String(String.format("%.01f", TmpValue));
 	    			 else
						 StingBuf = new String(String.format("%d",  Math.round(TmpValue)));
 	    			 FrontTirePresValue.setText(StingBuf+" "+TPMSMainActivity.getmPresUnit());
 	    			 // The side labels show 0.8 and 1.5 times the value: 235 kpa gives 188 and 353
 	    			 // (352.5 rounded up).
 	    			 float TmpValueLoc = (float) (TmpValue*0.8);
 	    			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
 	    				 StingBuf = new String(String.format("%.01f", TmpValueLoc));
 	    			 else
 	    				 StingBuf = new String(String.format("%d",  Math.round(TmpValueLoc)));
 	    			 FrontTirePresValueLocMin.setText(StingBuf+" |-");
 	    			 TmpValueLoc = (float) (TmpValue*1.5);
 	    			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
 	    				 StingBuf = new String(String.format("%.01f", TmpValueLoc));
 	    			 else
 	    				 StingBuf = new String(String.format("%d",  Math.round(TmpValueLoc)));
 	    			 FrontTirePresValueLocMax.setText("-| "+StingBuf);
 			    	 // The range bar's selection is scaled from progress, not from the displayed
 			    	 // value, and truncated: progress 27 selects 21 to 40 while the labels above
 			    	 // read 188 and 353 kpa.
 			    	 FRangeSeekBarMax = (int) ((float)progress*1.5);
 			    	 FRangeSeekBarMin = (int) ((float)progress*0.8);
 			    	 FRangeSeekBar.setSelectedMinValue(FRangeSeekBarMin);
	     			 FRangeSeekBar.setSelectedMaxValue(FRangeSeekBarMax);

				}
			    @Override
				public void onStartTrackingTouch(SeekBar seekBar) {
			    }
			    @Override
				public void onStopTrackingTouch(SeekBar seekBar) {
			    	 // The value is committed only when the finger lifts. The displayed value is
			    	 // recomputed from the final progress, passed through PresToKPA and stored
			    	 // with SetmFTire. Dragging alone changes the labels but not the stored
			    	 // setting or the dirty flag.
			    	 float TmpPres = (float) ((seekBar.getProgress()*skbTPstep+skbTPOffset)*skbTPWeight);
	    			 mSetFTire = TPMSMainActivity.PresToKPA(TmpPres);
	    			 TPMSMainActivity.SetmFTire(mSetFTire);
	                 mChanged=true;
			    }
			});
		 
		 // The rear slider mirrors the front one, writing the rear labels, the rear range bar and
		 // SetmRTire.
		 skb_RearTirePres.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			    @Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
 			    	 String StingBuf;
 	    			 float TmpValue = (float) ((progress*skbTPstep+skbTPOffset)*skbTPWeight);
 	    			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
						StingBuf = new String(String.format("%.01f", TmpValue));
 	    			 else
						 StingBuf = new String(String.format("%d",  Math.round(TmpValue)));
 	    			 RearTirePresValue.setText(StingBuf+" "+TPMSMainActivity.getmPresUnit());
 	    			 float TmpValueLoc = (float) (TmpValue*0.8);
 	    			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
 	    				 StingBuf = new String(String.format("%.01f", TmpValueLoc));
 	    			 else
 	    				 StingBuf = new String(String.format("%d",  Math.round(TmpValueLoc)));
 	    			 RearTirePresValueLocMin.setText(StingBuf+" |-");
 	    			 TmpValueLoc = (float) (TmpValue*1.5);
 	    			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
 	    				 StingBuf = new String(String.format("%.01f", TmpValueLoc));
 	    			 else
 	    				 StingBuf = new String(String.format("%d",  Math.round(TmpValueLoc)));
 	    			 RearTirePresValueLocMax.setText("-| "+StingBuf);
 			    	 RRangeSeekBarMax = (int) ((float)progress*1.5);
 			    	 RRangeSeekBarMin = (int) ((float)progress*0.8);
 			    	 RRangeSeekBar.setSelectedMinValue(RRangeSeekBarMin);
	     			 RRangeSeekBar.setSelectedMaxValue(RRangeSeekBarMax);
				}
			    @Override
				public void onStartTrackingTouch(SeekBar seekBar) {
			    }
			    @Override
				public void onStopTrackingTouch(SeekBar seekBar) {
			    	 float TmpPres = (float) ((seekBar.getProgress()*skbTPstep+skbTPOffset)*skbTPWeight);
	    			 mSetRTire = TPMSMainActivity.PresToKPA(TmpPres);
	    			 TPMSMainActivity.SetmRTire(mSetRTire);
	                 mChanged=true;
			    }
			});
		 
		 skb_TempAlert.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			    @Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
			    	 // Progress is turned back into °C by adding TEMPALERT_MIN, then into the
			    	 // display unit with TempFromC; the int cast truncates the result.
			    	 float TmpValue = TPMSMainActivity.TempFromC(progress+TEMPALERT_MIN);
			    	 TempAlertValue.setText(Html.fromHtml((int) TmpValue+" <sup><small>o</small></sup>"+TPMSMainActivity.getmTempUnit()));
				}
			    @Override
				public void onStartTrackingTouch(SeekBar seekBar) {
			    	Log.d(TAG, "skb_TempAlert onStart");
			    }
			    @Override
				public void onStopTrackingTouch(SeekBar seekBar) {

			    	 // Only the °C threshold is stored, whatever unit is shown.
			    	 mSetTempC = seekBar.getProgress()+TEMPALERT_MIN;
			    	 TPMSMainActivity.SetmTempC(mSetTempC);
	                 mChanged=true;
			    }
			});

	     
	     Button btn_set_AlertSound = (Button)findViewById(R.id.btn_AlertSound);
	     btn_set_AlertSound.setOnTouchListener(new View.OnTouchListener() {
	     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_AlertSound ACTION_DOWN");
	  	             btn_AlertSoundTitle.setAlpha(0.5f);
	                 break;
	  
	                 // Acts on release, unlike the tab bar, which acts on press. If dirty, the
	                 // command is sent and AlertSoundActivity opens after the ready check, which
	                 // also finishes this activity. If clean, it opens directly without finishing
	                 // this activity, which stays beneath it.
	                 case MotionEvent.ACTION_UP: 
	                 
	                 btn_AlertSoundTitle.setAlpha(0.8f);
	                 if(mChanged){
	      	    		TPMSMainActivity.SendTpmsCMDA4All((byte) 2, false);
	      	    		ActIdx = ActALERTSOUND;
	      	       	 	CheckCmdTXRdy();
	      	    	  }else{
	      	    		  Intent nextAct = new Intent(currentActobj, AlertSoundActivity.class);
	                      currentActobj.startActivity(nextAct);  
	      	    	  }
	            	 
	                 break;
	  
	                 case MotionEvent.ACTION_CANCEL:  
	                 case MotionEvent.ACTION_OUTSIDE:
	                 btn_AlertSoundTitle.setAlpha(0.8f);
	                 break;
	  
	                 default:
	                 return false;
	             }
	  
	             return true;
	         }
	     });
	     
	}
	
	/**
	 * Every tab button acts on ACTION_DOWN and ignores the rest of the gesture. When dirty, each
	 * one sends SendTpmsCMDA4All((byte) 2, false), records its destination in ActIdx and waits
	 * through CheckCmdTXRdy. When clean, it starts the destination and finishes at once.
	 */
	private void TabBarHandle(){
		Log.d(TAG, "TabBarHandle");	
		Button btn_home = (Button)findViewById(R.id.btn_home);
		btn_home.setOnTouchListener(new View.OnTouchListener() {
		     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_home ACTION_DOWN");
	  	             if(mChanged){
	      	    		TPMSMainActivity.SendTpmsCMDA4All((byte) 2, false);
	      	    		ActIdx = ActTPMSMAIN;
	      	       	 	CheckCmdTXRdy();
	      	    	  }else{
	      	    		 Intent nextAct = new Intent(currentActobj, TPMSMainActivity.class);
		    			 // REORDER_TO_FRONT brings an existing TPMSMainActivity instance forward
		    			 // instead of stacking a new one; TPMSSetCmdChk adds the same flag for
		    			 // ActTPMSMAIN.
		    			 nextAct.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		                 currentActobj.startActivity(nextAct);
		                 finish();
	      	    	  }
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
		
		
		Button btn_theme = (Button)findViewById(R.id.btn_theme);
		btn_theme.setOnTouchListener(new View.OnTouchListener() {
		     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_theme ACTION_DOWN");
	  	             if(mChanged){
	      	    		TPMSMainActivity.SendTpmsCMDA4All((byte) 2, false);
	      	    		ActIdx = ActTHEME;
	      	       	 	CheckCmdTXRdy();
	      	    	  }else{
	      	    		 Intent nextAct = new Intent(currentActobj, ThemeActivity.class);
		                 currentActobj.startActivity(nextAct);
		                 finish();
	      	    	  }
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
		
		Button btn_carowner = (Button)findViewById(R.id.btn_carowner);
		btn_carowner.setOnTouchListener(new View.OnTouchListener() {
		     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_carowner ACTION_DOWN");
	  	             if(mChanged){
	      	    		TPMSMainActivity.SendTpmsCMDA4All((byte) 2, false);
	      	    		ActIdx = ActCAROWNER;
	      	       	 	CheckCmdTXRdy();
	      	    	  }else{
	      	    		 Intent nextAct = new Intent(currentActobj, CarOwnerActivity.class);
		                 currentActobj.startActivity(nextAct);  
		                 finish();   
	      	    	  }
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
		
		Button btn_product = (Button)findViewById(R.id.btn_product);
		btn_product.setOnTouchListener(new View.OnTouchListener() {
		     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_product ACTION_DOWN");
	  	             if(mChanged){
	      	    		TPMSMainActivity.SendTpmsCMDA4All((byte) 2, false);
	      	    		ActIdx = ActPRODUCT;
	      	       	 	CheckCmdTXRdy();
	      	    	  }else{
		                 Intent nextAct = new Intent(currentActobj, ProductActivity.class);
		                 currentActobj.startActivity(nextAct);
		                 finish();               
	      	    	  }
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
		
		Button btn_more = (Button)findViewById(R.id.btn_more);
		btn_more.setOnTouchListener(new View.OnTouchListener() {
		     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_more ACTION_DOWN");
	  	             if(mChanged){
	      	    		TPMSMainActivity.SendTpmsCMDA4All((byte) 2, false);
	      	    		ActIdx = ActMORE;
	      	       	 	CheckCmdTXRdy();
	      	    	  }else{
		                 Intent nextAct = new Intent(currentActobj, MoreActivity.class);
		                 currentActobj.startActivity(nextAct);  
		                 finish();
	      	    	  }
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
		
		Button btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(new View.OnTouchListener() {
		     
	         public boolean onTouch(View arg0, MotionEvent arg1) {
	             switch (arg1.getAction()) {
	              
	             case MotionEvent.ACTION_DOWN:
	  	             Log.d(TAG,"btn_back ACTION_DOWN");
	  	           // Pressing the back tab runs the same logic as the system back key, including
	  	           // its stricter send condition.
	  	           onBackPressed();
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
	 * Besides applying the stored background resource to CurrentView, copies the stored pressures,
	 * temperature threshold and both units into the mSet fields that updateProgressBar and
	 * updateAlertUI read.
	 */
	private void updateBackground() {
		int mBackgroundImg=TPMSMainActivity.getBackgroundImg();
		Log.d(TAG,"updateBackground"+mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);
		mSetFTire = TPMSMainActivity.getmFTire();
		mSetRTire = TPMSMainActivity.getmRTire();
		mSetTempC = TPMSMainActivity.getmTempC();
		mSetPresUnit = TPMSMainActivity.getmPresUnit();
		mSetTempUnit = TPMSMainActivity.getmTempUnit();
	}
	
	/**
	 * Chooses the progress-to-value mapping for the current pressure unit and sets both sliders'
	 * maximum and progress from mSetFTire and mSetRTire. It also selects the range-bar window
	 * around each progress. Once onCreate has attached the listeners, a setProgress call that
	 * changes the progress also rewrites that slider's value labels.
	 */
	private void updateProgressBar() {
		Log.d(TAG,"updateProgrssBar");
 	   // bar: progress 0 to 50 maps to 1.0 to 6.0. The cursor inverts the mapping, so 3.3 bar
 	   // gives round((3.3 − 1) × 10) = 23.
 	   if(TPMSMainActivity.getmPresUnit().matches("bar")){
 		   skbTPOffset=100;
 		   skbTPMax=50;
 		   skbTPstep=10;
 		   skbTPWeight=(float) 0.01;
 		   skbFTPCursor=Math.round((TPMSMainActivity.PresFromKPA(mSetFTire)-1)*skbTPstep);
 		   skbRTPCursor=Math.round((TPMSMainActivity.PresFromKPA(mSetRTire)-1)*skbTPstep);
 	   }else if(TPMSMainActivity.getmPresUnit().matches("psi")){
 		   skbTPOffset=14;
 		   skbTPMax=73;
 		   skbTPstep=1;
 		   skbTPWeight=(float) 1;
 		   skbFTPCursor=Math.round(TPMSMainActivity.PresFromKPA(mSetFTire))-skbTPOffset;
 		   skbRTPCursor=Math.round(TPMSMainActivity.PresFromKPA(mSetRTire))-skbTPOffset;
 	   }else{
 		   skbTPOffset=PRES_MIN;
 		   skbTPMax=100;
 		   skbTPstep=PRES_STEP;
 		   skbTPWeight=(float) 1;
 		   skbFTPCursor=Math.round((mSetFTire-skbTPOffset)/skbTPstep);
 		   skbRTPCursor=Math.round((mSetRTire-skbTPOffset)/skbTPstep);
 	   }
 	   // Max is set before progress because SeekBar clamps progress to the current maximum. For
 	   // example, psi progress 60 would be cut to 50 if bar's maximum were still in place.
 	   skb_FrontTirePres.setMax(skbTPMax);
 	   skb_RearTirePres.setMax(skbTPMax);
 	   skb_FrontTirePres.setProgress(skbFTPCursor);
 	   skb_RearTirePres.setProgress(skbRTPCursor);
 	   
 	   // The window is 0.8 to 1.5 times the progress, rounded here but truncated in
 	   // onProgressChanged: progress 27 gives 22 to 41 here (21.6 and 40.5 rounded).
 	   FRangeSeekBarMax = (int) Math.round(skbFTPCursor*1.5);
	   FRangeSeekBarMin = (int) Math.round(skbFTPCursor*0.8);
	   RRangeSeekBarMax = (int) Math.round(skbRTPCursor*1.5);
	   RRangeSeekBarMin = (int) Math.round(skbRTPCursor*0.8);
	   
	   Log.d(TAG,"updateRangeBar "+FRangeSeekBarMax +" "+ FRangeSeekBarMin +" "+ RRangeSeekBarMax +" "+ RRangeSeekBarMin);
	   
	   FRangeSeekBar.setAbsoluteMaxValue(skbTPMax);
	   FRangeSeekBar.setSelectedMinValue(FRangeSeekBarMin);
	   FRangeSeekBar.setSelectedMaxValue(FRangeSeekBarMax);
	   RRangeSeekBar.setAbsoluteMaxValue(skbTPMax);
	   RRangeSeekBar.setSelectedMinValue(RRangeSeekBarMin);
	   RRangeSeekBar.setSelectedMaxValue(RRangeSeekBarMax);
	}
		
	/**
	 * Redraws every value and end label in the current units. It re-derives the slider mapping and
	 * writes the min and max labels from PRES_MIN/PRES_MAX and TEMPALERT_MIN/TEMPALERT_MAX. It
	 * then shows the stored pressures with their 0.8× and 1.5× side labels, the threshold with a
	 * degree sign, and the alert-sound name. It runs after each unit change and from onResume.
	 */
	private void updateAlertUI() {
		Log.d(TAG,"updateAlertUI");	
		updateProgressBar();
		// End labels come from the fixed kPa bounds, so they read 100 and 600 in kpa and whatever
		// PresFromKPA yields in psi or bar.
		float TmpMax = TPMSMainActivity.PresFromKPA(PRES_MAX);
		float TmpMin = TPMSMainActivity.PresFromKPA(PRES_MIN);
		String StingBuf;
    	if(mSetPresUnit.matches("bar"))
			StingBuf = new String(String.format("%.01f", TmpMax));
    	else
    		StingBuf = new String(String.format("%d",  Math.round(TmpMax)));
		TextView TmpMaxTV = (TextView) findViewById(R.id.FrontTirePresValueMax);
		TmpMaxTV.setText(StingBuf);
		if(mSetPresUnit.matches("bar"))
			StingBuf = new String(String.format("%.01f", TmpMin));
    	else
    		StingBuf = new String(String.format("%d",  Math.round(TmpMin)));
		TextView TmpMinTV = (TextView) findViewById(R.id.FrontTirePresValueMin);
		TmpMinTV.setText(StingBuf);
		
		// Reads the stored value through getmFTire rather than mSetFTire, then formats it the same
		// way the front slider listener does.
		float TmpValue = TPMSMainActivity.PresFromKPA(TPMSMainActivity.getmFTire());
		float TmpValueLoc;
		if(mSetPresUnit.matches("bar"))
			StingBuf = new String(String.format("%.01f", TmpValue));
    	else
    		 StingBuf = new String(String.format("%d",  Math.round(TmpValue)));
		 FrontTirePresValue.setText(StingBuf+" "+mSetPresUnit);
		 TmpValueLoc = (float) (TmpValue*0.8);
		 if(TPMSMainActivity.getmPresUnit().matches("bar"))
			StingBuf = new String(String.format("%.01f", TmpValueLoc));
 			else
		    StingBuf = new String(String.format("%d",  Math.round(TmpValueLoc)));
		 FrontTirePresValueLocMin.setText(StingBuf+" |-");
		 TmpValueLoc = (float) (TmpValue*1.5);
 			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
		      StingBuf = new String(String.format("%.01f", TmpValueLoc));
 			else
		      StingBuf = new String(String.format("%d",  Math.round(TmpValueLoc)));
		 FrontTirePresValueLocMax.setText("-| "+StingBuf);
		
		if(mSetPresUnit.matches("bar"))
			StingBuf = new String(String.format("%.01f", TmpMax));
    	else
    		StingBuf = new String(String.format("%d",  Math.round(TmpMax)));
		TmpMaxTV = (TextView) findViewById(R.id.RearTirePresValueMax);
		TmpMaxTV.setText(StingBuf);
		if(mSetPresUnit.matches("bar"))
			StingBuf = new String(String.format("%.01f", TmpMin));
    	else
    		StingBuf = new String(String.format("%d",  Math.round(TmpMin)));
		TmpMinTV = (TextView) findViewById(R.id.RearTirePresValueMin);
		TmpMinTV.setText(StingBuf);
		// The rear section repeats the front one, using getmRTire and the rear labels.
		TmpValue = TPMSMainActivity.PresFromKPA(TPMSMainActivity.getmRTire());
    		 if(TPMSMainActivity.getmPresUnit().matches("bar"))
		 StingBuf = new String(String.format("%.01f", TmpValue));
 			else
		 StingBuf = new String(String.format("%d",  Math.round(TmpValue)));
		RearTirePresValue.setText(StingBuf+" "+mSetPresUnit);
		TmpValueLoc = (float) (TmpValue*0.8);
 			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
		      StingBuf = new String(String.format("%.01f", TmpValueLoc));
 			else
		      StingBuf = new String(String.format("%d",  Math.round(TmpValueLoc)));
		RearTirePresValueLocMin.setText(StingBuf+" |-");
		 TmpValueLoc = (float) (TmpValue*1.5);
 			 if(TPMSMainActivity.getmPresUnit().matches("bar"))
		      StingBuf = new String(String.format("%.01f", TmpValueLoc));
 			else
		      StingBuf = new String(String.format("%d",  Math.round(TmpValueLoc)));
		RearTirePresValueLocMax.setText("-| "+StingBuf);
		
		// The temperature end labels are the fixed 60 and 100 °C bounds passed through TempFromC
		// and rounded.
		TmpMax = TPMSMainActivity.TempFromC(TEMPALERT_MAX);
		TmpMin = TPMSMainActivity.TempFromC(TEMPALERT_MIN);
		TmpMaxTV = (TextView) findViewById(R.id.TempAlertValueMax);
		TmpMaxTV.setText(Math.round(TmpMax)+"");
		TmpMinTV = (TextView) findViewById(R.id.TempAlertValueMin);
		TmpMinTV.setText(Math.round(TmpMin)+"");
		
		// The threshold uses the local mSetTempC, last set by updateBackground or the alert
		// slider's stop handler.
		TmpValue = TPMSMainActivity.TempFromC(mSetTempC);
		TempAlertValue.setText(Html.fromHtml((int) TmpValue+" <sup><small>o</small></sup>"+mSetTempUnit));
		btn_AlertSound.setText(TPMSMainActivity.getmAlertSoundStr());
	}
	
	/**
	 * On the UI thread, builds the Intent for ActIdx, starts it and finishes this activity. The
	 * poll timer calls it once the device is ready.
	 */
	private void TPMSSetCmdChk(){
		runOnUiThread(new Runnable(){
	  		@Override
	  		public void run() {
	  			// Default target; for ActTPMSMAIN this Intent is kept and only gains
	  			// REORDER_TO_FRONT.
	  			Intent nextAct = new Intent(currentActobj, TPMSMainActivity.class);
	  			switch (ActIdx) {
		    	case ActTPMSMAIN:
		    		nextAct.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    		break;
		    	case ActTHEME:
		    		nextAct = new Intent(currentActobj, ThemeActivity.class);
		    		break;
		    	case ActPRODUCT:
		    		nextAct = new Intent(currentActobj, ProductActivity.class);
		    		break;
		    	case ActCAROWNER:
		    		nextAct = new Intent(currentActobj, CarOwnerActivity.class);
		    		break;
		    	case ActMORE:
		    		nextAct = new Intent(currentActobj, MoreActivity.class);
		    		break;
		    	case ActMORESET:
		    		nextAct = new Intent(currentActobj, MoreSettingActivity.class);
		    		break;
		    	case ActALERTSOUND:
		    		nextAct = new Intent(currentActobj, AlertSoundActivity.class);
		    		break;
		    	}
	  			currentActobj.startActivity(nextAct);
	  			finish();
	      	}}
		    );
	}
	
	/**
	 * Shows an indeterminate progress dialog and restarts polling from a count of 1. Callers have
	 * already sent the command and set ActIdx.
	 */
	private void CheckCmdTXRdy(){
    	Log.d(TAG,"CheckCmdTXRdy");
    	CmdRdyDlg = ProgressDialog.show(TPMSSettingActivity.this, getResources().getString(R.string.chktxcmd_title), getResources().getString(R.string.chktxcmd_msg), true);
		CmdCntDown = 1;
		// Stop comes before start because startCHKCmdTimer builds a Timer and task only when the
		// fields are null, and a Timer cancelled by an earlier check cannot schedule again.
		stopCHKCmdTimer();
		startCHKCmdTimer();
  	}
	
	// polls every CHKCmdPeriod ms until the device is connected or SetCntMax polls have passed
	private void startCHKCmdTimer(){
		// The task runs on the Timer's own thread; navigation and the failure dialog are posted to
		// the UI thread through runOnUiThread.
		if(mCHKCmdTimer == null) mCHKCmdTimer = new Timer();
		if(mCHKCmdTimerTask == null) {
			mCHKCmdTimerTask = new TimerTask() {
		      @Override
		      public void run() {
		    	  if(CmdCntDown<SetCntMax){
		    		  // On ready, the Timer is cancelled so no further polls run, then
		    		  // TPMSSetCmdChk opens the recorded destination.
		    		  if(TPMSMainActivity.getmState()==TPMSMainActivity.STATE_READY) {
		    			 CmdRdyDlg.dismiss();
		    			 mCHKCmdTimer.cancel();
		    			 runOnUiThread(new Runnable(){
		   	        	 		@Override
		   	        	 		public void run() {		   	        	 			
			   	        	 		TPMSSettingActivity.currentActobj.TPMSSetCmdChk();
			   	              }}    );
		    		  }else{
		    			  CmdCntDown=CmdCntDown+1;
		    		  }
		    	  }else{
		    		  // After SetCntMax runs without STATE_READY, shows a failure alert and stops
		    		  // the Timer. The user stays on this screen with the dirty flag still set, so
		    		  // the next navigation sends the command again.
		    		  CmdRdyDlg.dismiss();
		    		  runOnUiThread(new Runnable(){
		    		        	 	@Override
		    		        	 		public void run() {
		    		        	 		    new AlertDialog.Builder(TPMSSettingActivity.this)
		    		                     .setTitle(R.string.chktxcmd_title)
		    		                     .setMessage(R.string.chktxcmd_fail)
		    		                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    		                         public void onClick(DialogInterface dialog, int which) {
		    		                             
		    		                         }
		    		                     })
		    		                     .setIcon(android.R.drawable.ic_dialog_alert)
		    		                     .show();
		    		        	 		}}    );
		    		  mCHKCmdTimer.cancel();
		    	  }
		      }
		    };
		    mCHKCmdTimer.schedule(mCHKCmdTimerTask, CHKCmdDelay, CHKCmdPeriod);
		}
	}
	
	/**
	 * Resets the counter, then cancels and drops the timer and task so a following
	 * startCHKCmdTimer builds fresh ones. Fields that are already null are left alone.
	 */
	private void stopCHKCmdTimer() {
		CmdCntDown=1;
		if (mCHKCmdTimer != null) {
			mCHKCmdTimer.cancel();	
			mCHKCmdTimer = null;
		}
		if (mCHKCmdTimerTask != null) {
			mCHKCmdTimerTask.cancel();
			mCHKCmdTimerTask = null;
		}
	}
	
	/**
	 * Keeps the screen on when TPMSMainActivity.mScreenWake is set, then reloads the settings and
	 * redraws all values. Finally it clears the dirty flag, so only edits made after this point
	 * trigger a command on leaving.
	 */
	@Override
	public void onResume() {
	    super.onResume();
	    Log.d(TAG,"onResume");	    
	    if(TPMSMainActivity.mScreenWake)currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    updateBackground();
	    updateAlertUI();
	    mChanged=false;
	}
	
	/**
	 * Stops polling, drops the static instance handle and detaches drawables and child views
	 * before calling the superclass.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		stopCHKCmdTimer();
		mChanged=false;
		currentActobj=null;
		unbindDrawables(findViewById(R.id.layout_TPMSSetting));
    	System.gc();
		super.onDestroy();
	}
	
	/**
	 * Recursively clears each background drawable's callback and removes the children of every
	 * ViewGroup after visiting them. AdapterView is skipped because its removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null){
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
	 * Back always heads to MoreSettingActivity. The command is sent only when the screen is dirty,
	 * TPMSMainActivity reports STATE_READY and getmConnectMode() is true. In every other case it
	 * navigates without sending, unlike the tab buttons, which send whenever the screen is dirty.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG,"onBackPressed");
		if(mChanged&&(TPMSMainActivity.getmState()==TPMSMainActivity.STATE_READY)&&TPMSMainActivity.getmConnectMode()){
			TPMSMainActivity.SendTpmsCMDA4All((byte) 2, false);
    		ActIdx = ActMORESET;
    	 	CheckCmdTXRdy();
    	}else{
			Intent nextAct = new Intent(currentActobj, MoreSettingActivity.class);
	        currentActobj.startActivity(nextAct);
	        finish();
		}
	}
	
}
