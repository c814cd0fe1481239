/*
 * Lets the user pick two tire positions on a car diagram and, once a dialog confirms it, swaps the
 * sensor IDs for those positions and passes the new order to TPMSMainActivity. onCreate calls
 * TPMSMainActivity.SendTpmsCMDD1 and starts a timed loop that re-reads the IDs. onResume and both
 * dialog buttons call InitialmTire to clear the selection and redraw the IDs. The four tire touch
 * listeners share mTireIdx and mTireRot as a two-step selection, and a second, different pick
 * opens the dialog in TireRotateProc. The tab bar buttons jump to other screens and finish this
 * one.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.orangep428.R;

public class TireRotateActivity extends Activity {
	
	public final static String TAG = "TireRotate";
	
	/**
	 * Position codes 1 to 4 held in mTireRot index this table, and code minus one is the matching
	 * slot in mTireID and mTireSeq; for example FL is code 4 and its ID sits in mTireID[3]. Entry
	 * 0 pads the table so that codes map directly.
	 */
	public final static String [] TireLocSt = { "ERROR", "FR", "RR", "RL", "FL" };
	/**
	 * Static view references used by updateBackground; assigned in onCreate and nulled in
	 * onDestroy.
	 */
	public static View 	  CurrentView;
	public static ImageView CarSkinView;
	/**
	 * The live instance, used as the Context for the navigation intents; set in onCreate and
	 * nulled in onDestroy.
	 */
	public static TireRotateActivity currentActobj=null;
	
	/**
	 * Sensor IDs by slot: 0 is FR, 1 is RR, 2 is RL and 3 is FL, matching how updatemTireID and
	 * InitialmTire fill the text views. The whole array is replaced by whatever
	 * TPMSMainActivity.getmTireID returns.
	 */
	public String [] mTireID= new String [4];
	/**
	 * The two selected position codes, first pick in [0] and second in [1]; 0 means nothing is
	 * selected.
	 */
	private int [] mTireRot = new int [2];
	/**
	 * Which original position each slot takes after a swap. It starts as the identity order, gets
	 * one swap before SendTpmsCMDA3, and is then reset by InitialmTireSeq.
	 */
	private byte [] mTireSeq = {1,2,3,4};	
	/**
	 * Number of picks made so far; the tire handlers act only when it is 0 or 1.
	 */
	private int mTireIdx = 0;

	ImageView TRFLCheckImage;
	ImageView TRFRCheckImage;
	ImageView TRRLCheckImage;
	ImageView TRRRCheckImage;
	
	Button 	  btn_TRFLTire;			
	Button 	  btn_TRFRTire;		
	Button 	  btn_TRRLTire;		
	Button 	  btn_TRRRTire;		

	TextView  tv_TR_FL_ID;
	TextView  tv_TR_FR_ID;
	TextView  tv_TR_RL_ID;
	TextView  tv_TR_RR_ID;
	
	private Handler  handler = new Handler();	
	/**
	 * Counts runs of D1CMDCountDown; onCreate resets it to 1 before posting.
	 */
	private int D1CntDown = 1;	
	/**
	 * Polls the IDs after the D1 command. With the count starting at 1, it refreshes at counts 1
	 * through 9, which gives nine refreshes 500 ms apart, and stops once the count reaches 10.
	 */
	private Runnable  D1CMDCountDown = new Runnable() {
        @Override
        public void run() {			
            if (D1CntDown < 10) {            	
            	updatemTireID();
            	D1CntDown++;
            	handler.postDelayed(this, 500);
            }
        }
    };
	
	@Override		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tirerotate);
		CurrentView = findViewById(R.id.layout_TireRotate);
		CarSkinView = (ImageView) findViewById(R.id.TRCarSkinImg);	
		currentActobj = this;
		updateBackground();
		
        // The count is reset before the post so each creation gets the full nine refreshes; the
        // first one runs 100 ms after this.
        TPMSMainActivity.SendTpmsCMDD1();        
        D1CntDown = 1;
		handler.postDelayed(D1CMDCountDown, 100);
		
		// TireRotateHandle binds the check images that InitialmTire clears when onResume calls it.
		TireRotateHandle();
		TabBarHandle();
	}
	
	private void TireRotateHandle() {	
		Log.d(TAG, "TireRotateHandle");
		
		btn_TRFLTire = (Button) findViewById(R.id.btn_TRFLTire);
		btn_TRFRTire = (Button) findViewById(R.id.btn_TRFRTire);
		btn_TRRLTire = (Button) findViewById(R.id.btn_TRRLTire);
		btn_TRRRTire = (Button) findViewById(R.id.btn_TRRRTire);
		TRFLCheckImage = (ImageView) findViewById(R.id.TRFLCheckImage);	
		TRFRCheckImage = (ImageView) findViewById(R.id.TRFRCheckImage);	
		TRRLCheckImage = (ImageView) findViewById(R.id.TRRLCheckImage);	
		TRRRCheckImage = (ImageView) findViewById(R.id.TRRRCheckImage);	
		
		// FL listener, position code 4. ACTION_DOWN dims the button and shows the light tick as
		// press feedback; ACTION_UP records the pick.
		Button.OnTouchListener OnTouchEventbtn_TRFLTire = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_TRFLTire ACTION_DOWN");
					btn_TRFLTire.setAlpha((float) 0.5);
					
					TRFLCheckImage.setImageResource(R.drawable.tick_50);
					
					break;
				case MotionEvent.ACTION_UP:
					btn_TRFLTire.setAlpha(1);
					
					// First pick: store the code in slot 0, show the solid tick and move on to
					// waiting for the second pick.
					if (mTireIdx == 0) {
						mTireRot[0]=4;
						TRFLCheckImage.setImageResource(R.drawable.tick2_50);	
						Log.d(TAG, "btn_TRFLTire mTire "+mTireIdx+" "+mTireRot[mTireIdx]);
						mTireIdx++;
					}
					else if (mTireIdx == 1) {
						// Tapping the same tire again undoes the first pick and returns to the
						// empty state, instead of swapping a tire with itself.
						if (mTireRot[0]==4) {
							Log.d(TAG, "btn_TRFLTire clean mTire 0 "+mTireRot[mTireIdx]);
							mTireRot[0]=0;
							TRFLCheckImage.setImageResource(0);
							mTireIdx=0;
						}
						else {
							// A different tire as the second pick goes into slot 1 and opens the
							// confirmation. Both dialog buttons later reset the selection through
							// InitialmTire.
							mTireRot[1]=4;
							TRFLCheckImage.setImageResource(R.drawable.tick2_50);	
							Log.d(TAG, "btn_TRFLTire mTire "+mTireIdx+" "+mTireRot[mTireIdx]);
							TireRotateProc();
						}
					}				
					break;	
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:								
					break;				
				// Other actions, such as ACTION_MOVE, return false and are left unconsumed.
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		btn_TRFLTire.setOnTouchListener(OnTouchEventbtn_TRFLTire);
		
		// FR listener, position code 1. It follows the same steps as FL, but a second pick also
		// advances mTireIdx to 2, so later ACTION_UP taps match neither branch until InitialmTire
		// resets it.
		Button.OnTouchListener OnTouchEventbtn_TRFRTire = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_TRFRTire ACTION_DOWN");
					btn_TRFRTire.setAlpha((float) 0.5);
					
					TRFRCheckImage.setImageResource(R.drawable.tick_50);
					
					break;
				case MotionEvent.ACTION_UP:
					btn_TRFRTire.setAlpha(1);
					
					if (mTireIdx == 0) {
						mTireRot[0]=1;
						TRFRCheckImage.setImageResource(R.drawable.tick2_50);	
						Log.d(TAG, "btn_TRFRTire mTire "+mTireIdx+" "+mTireRot[mTireIdx]);
						mTireIdx++;
					}
					else if (mTireIdx == 1) {
						if (mTireRot[0]==1) {
							Log.d(TAG, "btn_TRFRTire clean mTire 0 "+mTireRot[mTireIdx]);
							mTireRot[0]=0;
							TRFRCheckImage.setImageResource(0);
							mTireIdx=0;
						}
						else {
							mTireRot[1]=1;
							TRFRCheckImage.setImageResource(R.drawable.tick2_50);	
							Log.d(TAG, "btn_TRFRTire mTire "+mTireIdx+" "+mTireRot[mTireIdx]);
							mTireIdx++;
							TireRotateProc();
						}
					}				
					break;	
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:								
					break;				
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		btn_TRFRTire.setOnTouchListener(OnTouchEventbtn_TRFRTire);		
		
		// RL listener, position code 3, with the same pattern as the FR listener.
		Button.OnTouchListener OnTouchEventbtn_TRRLTire = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_TRRLTire ACTION_DOWN");
					btn_TRRLTire.setAlpha((float) 0.5);
					
					TRRLCheckImage.setImageResource(R.drawable.tick_50);
					
					break;
				case MotionEvent.ACTION_UP:
					btn_TRRLTire.setAlpha(1);
					
					if (mTireIdx == 0) {
						mTireRot[0]=3;
						TRRLCheckImage.setImageResource(R.drawable.tick2_50);	
						Log.d(TAG, "btn_TRRLTire mTire "+mTireIdx+" "+mTireRot[mTireIdx]);
						mTireIdx++;
					}
					else if (mTireIdx == 1) {
						if (mTireRot[0]==3) {
							Log.d(TAG, "btn_TRRLTire clean mTire 0 "+mTireRot[mTireIdx]);
							mTireRot[0]=0;
							TRRLCheckImage.setImageResource(0);
							mTireIdx=0;
						}
						else {
							mTireRot[1]=3;
							TRRLCheckImage.setImageResource(R.drawable.tick2_50);	
							Log.d(TAG, "btn_TRRLTire mTire "+mTireIdx+" "+mTireRot[mTireIdx]);
							mTireIdx++;
							TireRotateProc();
						}
					}	
					break;	
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:								
					break;				
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		btn_TRRLTire.setOnTouchListener(OnTouchEventbtn_TRRLTire);
		
		

		// RR listener, position code 2, with the same pattern as the FR listener.
		Button.OnTouchListener OnTouchEventbtn_TRRRTire = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_TRRRTire ACTION_DOWN");
					btn_TRRRTire.setAlpha((float) 0.5);
					
					TRRRCheckImage.setImageResource(R.drawable.tick_50);
					
					break;
				case MotionEvent.ACTION_UP:
					btn_TRRRTire.setAlpha(1);
					
					if (mTireIdx == 0) {
						mTireRot[0]=2;
						TRRRCheckImage.setImageResource(R.drawable.tick2_50);	
						Log.d(TAG, "btn_TRRRTire mTire "+mTireIdx+" "+mTireRot[mTireIdx]);
						mTireIdx++;
					}
					else if (mTireIdx == 1) {
						if (mTireRot[0]==2) {
							Log.d(TAG, "btn_TRRRTire clean mTire 0 "+mTireRot[mTireIdx]);
							mTireRot[0]=0;
							TRRRCheckImage.setImageResource(0);
							mTireIdx=0;
						}
						else {
							mTireRot[1]=2;
							TRRRCheckImage.setImageResource(R.drawable.tick2_50);	
							Log.d(TAG, "btn_TRRRTire mTire "+mTireIdx+" "+mTireRot[mTireIdx]);
							mTireIdx++;
							TireRotateProc();
						}
					}	
					break;	
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:								
					break;				
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		btn_TRRRTire.setOnTouchListener(OnTouchEventbtn_TRRRTire);	
	}	
	
	/**
	 * Each navigation button acts on ACTION_DOWN without waiting for release. It starts its target
	 * with currentActobj as the Context and then finishes this activity.
	 */
	private void  TabBarHandle() {
		Log.d(TAG, "TabBarHandle");
		
		
		Button.OnTouchListener OnTouchEventbtn_home = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_home ACTION_DOWN");
					
			        Intent IntentHome = new Intent(TireRotateActivity.currentActobj,TPMSMainActivity.class);//启动
			        // Brings an existing TPMSMainActivity in the task to the front instead of
			        // stacking a new one; the other tabs launch without flags.
			        IntentHome.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			 		TireRotateActivity.currentActobj.startActivity(IntentHome);		 		
					finish();
										
					break;
				case MotionEvent.ACTION_UP:					
					break;					
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:		
					break;
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		Button btn_home = (Button) findViewById(R.id.btn_home);
		btn_home.setOnTouchListener(OnTouchEventbtn_home);
			
		Button.OnTouchListener OnTouchEventbtn_theme = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_theme ACTION_DOWN");
					
			        Intent IntentThemeStart = new Intent(TireRotateActivity.currentActobj,ThemeActivity.class);//启动
					TireRotateActivity.currentActobj.startActivity(IntentThemeStart);
					finish();
										
					break;
				case MotionEvent.ACTION_UP:					
					break;					
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:		
					break;
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		Button btn_theme = (Button) findViewById(R.id.btn_theme);
		btn_theme.setOnTouchListener(OnTouchEventbtn_theme);
		
		
		Button.OnTouchListener OnTouchEventbtn_carowner = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_carowner ACTION_DOWN");
					
			        Intent IntentCarOnwer = new Intent(TireRotateActivity.currentActobj,CarOwnerActivity.class);//启动
			        TireRotateActivity.currentActobj.startActivity(IntentCarOnwer);
					finish();
										
					break;
				case MotionEvent.ACTION_UP:					
					break;					
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:		
					break;
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		Button btn_carowner = (Button) findViewById(R.id.btn_carowner);
		btn_carowner.setOnTouchListener(OnTouchEventbtn_carowner);
		
		
		Button.OnTouchListener OnTouchEventbtn_product = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_product ACTION_DOWN");
					
			        Intent IntentProduct = new Intent(TireRotateActivity.currentActobj,ProductActivity.class);//启动
			        TireRotateActivity.currentActobj.startActivity(IntentProduct);
					finish();
										
					break;
				case MotionEvent.ACTION_UP:					
					break;					
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:		
					break;
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		Button btn_product = (Button) findViewById(R.id.btn_product);
		btn_product.setOnTouchListener(OnTouchEventbtn_product);
		
		Button.OnTouchListener OnTouchEventbtn_more = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_more ACTION_DOWN");
					
			        Intent IntentMore = new Intent(TireRotateActivity.currentActobj,MoreActivity.class);//启动
			        TireRotateActivity.currentActobj.startActivity(IntentMore);
					finish();
										
					break;
				case MotionEvent.ACTION_UP:					
					break;					
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:		
					break;
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};
		Button btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setOnTouchListener(OnTouchEventbtn_more);
		
		Button.OnTouchListener OnTouchEventbtn_back = new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:					
					Log.d(TAG, "btn_back ACTION_DOWN");															
					// Goes through onBackPressed so the on-screen back button opens
					// MoreSettingActivity just as the hardware back key does.
					onBackPressed();									
					break;
				case MotionEvent.ACTION_UP:					
					break;					
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:		
					break;
				default:
					return false;
				}

				// return true to keep detect event
				return true;
			}
		};		
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(OnTouchEventbtn_back);	
		
	}
	
	/**
	 * Shows the confirmation dialog. Because setCancelable(false) is set, only Yes or No closes
	 * it, and both reset the selection. For example, mTireRot {4,1} gives the message "Switch the
	 * FL tire with the FR tire".
	 */
	private void TireRotateProc() {
		Log.d(TAG, "TireRotateProc "+mTireRot[0]+" "+mTireRot[1]);
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.rotate_title).setMessage("Switch the "+TireLocSt[mTireRot[0]]+" tire with the "+TireLocSt[mTireRot[1]]+" tire")
		.setCancelable(false)		
		.setPositiveButton(R.string.rotate_yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "TireRotateProc YES");

				// Swaps the IDs at the code-minus-one slots; for {4,1}, mTireID[3] and mTireID[0]
				// trade places.
				String mTireIDTmp = mTireID[mTireRot[0] - 1];
				mTireID[mTireRot[0]- 1] = mTireID[mTireRot[1] - 1];
				mTireID[mTireRot[1]- 1] = mTireIDTmp;
				
				// Applies the same swap to the identity sequence, so {1,2,3,4} becomes {4,2,3,1},
				// and that order is what SendTpmsCMDA3 receives.
				byte mTireSeqTmp = mTireSeq[mTireRot[0] - 1];
				mTireSeq[mTireRot[0]- 1] = mTireSeq[mTireRot[1] - 1];
				mTireSeq[mTireRot[1]- 1] = mTireSeqTmp;
				
		        TPMSMainActivity.SendTpmsCMDA3(mTireSeq[0],mTireSeq[1],mTireSeq[2],mTireSeq[3]);
		        
		        // Stores the swapped IDs before InitialmTire, which reloads mTireID from
		        // TPMSMainActivity.getmTireID and redraws the labels.
		        TPMSMainActivity.SetmTireID(mTireID);
		
				InitialmTire();
				
				// Resetting to identity makes the next confirmed swap relative to the original
				// order again.
				InitialmTireSeq ();
			}
		})
		.setNegativeButton(R.string.rotate_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel, reset the tire selection
				Log.d(TAG, "TireRotateProc NO");
				// No only clears the selection; mTireID and mTireSeq stay as they were.
				InitialmTire();
			}
		})
		.show();
	}
	
	
	private void InitialmTireSeq () {
		Log.d(TAG, "InitialmTire");		

		mTireSeq[0] = 1;
		mTireSeq[1] = 2;
		mTireSeq[2] = 3;
		mTireSeq[3] = 4;
	}
	
	/**
	 * Called from D1CMDCountDown. It writes to text views that InitialmTire looks up, so it
	 * depends on onResume having called InitialmTire first.
	 */
	private void updatemTireID() {
		Log.d(TAG, "updatemTireID");	
		mTireID = TPMSMainActivity.getmTireID();	
		Log.d(TAG, "InitialmTire "+mTireID[0]+" "+mTireID[1]+" "+mTireID[2]+" "+mTireID[3]);	
		
		// This slot-to-view mapping must agree with the code-minus-one rule in TireLocSt: slot 0
		// is FR (code 1) and slot 3 is FL (code 4).
		tv_TR_FR_ID.setText(mTireID[0]);
		tv_TR_RR_ID.setText(mTireID[1]);
		tv_TR_RL_ID.setText(mTireID[2]);
		tv_TR_FL_ID.setText(mTireID[3]);
		
	}
	
	/**
	 * Clears the pick count, both codes and all check marks. It then reloads the IDs from
	 * TPMSMainActivity, looks up the four text views, sets them to 0.8 alpha and writes the IDs
	 * into them.
	 */
	private void InitialmTire () {
		Log.d(TAG, "InitialmTire");		

		mTireIdx  = 0;
		mTireRot[0] = 0;
		mTireRot[1] = 0;
		
		TRFLCheckImage.setImageResource(0);	
		TRFRCheckImage.setImageResource(0);	
		TRRLCheckImage.setImageResource(0);	
		TRRRCheckImage.setImageResource(0);	
		
		mTireID = TPMSMainActivity.getmTireID();	
		Log.d(TAG, "InitialmTire "+mTireID[0]+" "+mTireID[1]+" "+mTireID[2]+" "+mTireID[3]);
		
		tv_TR_FR_ID = (TextView) findViewById(R.id.tv_TR_FR_ID);
		tv_TR_RR_ID = (TextView) findViewById(R.id.tv_TR_RR_ID);
		tv_TR_RL_ID = (TextView) findViewById(R.id.tv_TR_RL_ID);
		tv_TR_FL_ID = (TextView) findViewById(R.id.tv_TR_FL_ID);
		
		tv_TR_FR_ID.setAlpha((float) 0.8);
		tv_TR_RR_ID.setAlpha((float) 0.8);
		tv_TR_RL_ID.setAlpha((float) 0.8);
		tv_TR_FL_ID.setAlpha((float) 0.8);
		
		tv_TR_FR_ID.setText(mTireID[0]);
		tv_TR_RR_ID.setText(mTireID[1]);
		tv_TR_RL_ID.setText(mTireID[2]);
		tv_TR_FL_ID.setText(mTireID[3]);	
		
		
	}
	
	/**
	 * Reads the background and car skin resource ids from TPMSMainActivity and applies them to the
	 * static views, so it must run after onCreate assigns those views.
	 */
	private void updateBackground() {
		int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		int mCarSkinImg    = TPMSMainActivity.getCarSkinImg();
		
		Log.d(TAG, "updateBackground"+mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);
		CarSkinView.setImageResource(mCarSkinImg);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Keeps the screen on while TPMSMainActivity.mScreenWake is true; this method never clears
		// the flag.
		if(TPMSMainActivity.mScreenWake == true)
		{			
			currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }       

		updateBackground();
		
		// Every resume discards any half-made selection.
		InitialmTire ();
	}		
	
	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy()");
		// Stops the polling so the runnable does not write to views after the activity is
		// destroyed.
		handler.removeCallbacks(D1CMDCountDown);
		CurrentView = null;
		CarSkinView = null;
		currentActobj = null; 
		// The layout is looked up before super.onDestroy, while it is still attached.
		unbindDrawables(findViewById(R.id.layout_TireRotate));
	
		System.gc();	
	
		super.onDestroy();
	
	}
	/**
	 * Recursive: it detaches the background drawable callback of each view, then empties each
	 * ViewGroup after its children have been processed.
	 */
	private void unbindDrawables(View view)
	{
	    if (view.getBackground() != null)
	    {
	        view.getBackground().setCallback(null);
	    }
	    // AdapterView is excluded because its removeAllViews throws UnsupportedOperationException.
	    if (view instanceof ViewGroup && !(view instanceof AdapterView))
	    {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	        {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * Opens MoreSettingActivity before the default back handling finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");	
		Intent IntentMorestting = new Intent(TireRotateActivity.currentActobj,MoreSettingActivity.class);//启动
		TireRotateActivity.currentActobj.startActivity(IntentMorestting);	
	    super.onBackPressed();
	}
}
