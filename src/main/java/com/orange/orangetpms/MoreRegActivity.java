/*
 * Shows and edits the stored user record and the car-owner vehicle record, loaded at start through
 * the user database manager. Manufacturer, model and year spinners are chained: each is filled
 * from the car database, filtered by TPMSMainActivity's country, and a change higher up rebuilds
 * the list below it. Picking a year fills in the recommended front and rear pressures, shows them
 * in the display unit, and sets the temperature alarm threshold. The confirm button writes the car
 * fields back and returns to MoreActivity. The bottom bar jumps to other screens, using the static
 * currentActobj as the Intent context.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.orange.orangep428.R;

import java.util.List;

public class MoreRegActivity extends Activity {
	public static final String TAG="MoreRegActivity";
	/**
	 * Alarm thresholds: the Celsius value is passed on as is, and the Fahrenheit one is converted
	 * to Celsius in RegSpinYearListener before it is stored.
	 */
	public static final int TIRE_TEMPC_ALERT = 80;
	public static final int TIRE_TEMPF_ALERT = 130;

	/**
	 * Live instance of this screen, set in onCreate and used as the Intent context by the
	 * navigation handlers and onBackPressed; cleared in onDestroy.
	 */
	public static MoreRegActivity currentActobj;
	/**
	 * Root layout whose background is replaced by updateBackground.
	 */
	public static View CurrentView;
	Button btn_RegConf;
	Spinner  RegSpinManf;
	Spinner  RegSpinModel;
	Spinner  RegSpinYear;
	protected String    mUserName;
	protected String    mSN;	
	protected String    mPassWord;
	protected String    mEmail;
	protected String      mManf;
	protected String      mModel;
	protected String      mYear;
	protected String      mSubModel;
	/**
	 * Front and rear pressures, treated as kPa; 0 means unset, and only then does
	 * RegSpinYearListener recompute them from the car database.
	 */
	private int            mFTire;
	private int            mRTire;
	/**
	 * Static, so every instance shares the managers assigned in openCarDB.
	 */
	private static  CarDBManager mCarDB;
	private static UserDBManager mUserDB;
	protected String      mRegion;
    /**
     * Last position reported by whichever of the three spinner listeners fired most recently.
     */
    protected int      mPos;	
    protected ArrayAdapter<String>  RegSpinManfAdapter;
    protected ArrayAdapter<String>  RegSpinModelAdapter;
    protected ArrayAdapter<String>  RegSpinYearAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_morereg);
		CurrentView = findViewById(R.id.layout_MoreReg);		
        currentActobj = this;
		
		// Must come first: getUserInf and getCarOwnerInf read through mUserDB, and CarInfHandle
		// reads through mCarDB.
		openCarDB();
		getUserInf();
		// Loaded before CarInfHandle so the saved manufacturer, model and year can be preselected,
		// and the saved nonzero tire values survive the first year callback.
		getCarOwnerInf();
		// Relies on CurrentView, which is assigned just above.
		updateBackground();		
		
		UserInfHandle();
		CarInfHandle();
		TabBarHandle();
	}
	/** Handle UserInf stting
	  */
    private void UserInfHandle() {
        Log.d (TAG,"UserInfHandle");
        EditText UserNameET = (EditText)findViewById(R.id.RegName);
        UserNameET.setText(""+mUserName);
        UserNameET.setOnEditorActionListener(new OnEditorActionListener() {    	       	 
        	 @Override    
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {    
                 // Each editor action copies the text into the field and into TPMSMainActivity;
                 // returning true consumes the action.
                 mUserName = v.getText().toString();    
                 Log.d (TAG,"RegName ACTION_DOWN string" + mUserName);                  
                 TPMSMainActivity.SetmUserName(mUserName);
               return true;    
             }    
        } );    
 
        EditText SNET = (EditText)findViewById(R.id.RegSN);
        SNET.setText(""+mSN);
        SNET.setOnEditorActionListener(new OnEditorActionListener() {    	       	 
        	 @Override    
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {    
                 mSN = v.getText().toString();    
                 Log.d (TAG,"RegSN ACTION_DOWN string" + mSN);  
                 TPMSMainActivity.SetmSN(mSN);
               return true;    
             }    
        } );        

        EditText PassWordET = (EditText)findViewById(R.id.RegPass);
        PassWordET.setText(""+mPassWord);
        PassWordET.setOnEditorActionListener(new OnEditorActionListener() {    	       	 
	       @Override    
	             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {    
	                 mPassWord = v.getText().toString();    
	                 // Unlike the other fields, the password text itself is not put in the log
	                 // line.
	                 Log.d (TAG,"RegPassWord ACTION_DOWN"); 
	                 TPMSMainActivity.SetmPassWord(mPassWord);
	               return true;    
	             }    
	    } );    

        EditText EmailET = (EditText)findViewById(R.id.RegEmail);
        EmailET.setText(""+mEmail);
        EmailET.setOnEditorActionListener(new OnEditorActionListener() {    	       	 
        	 @Override    
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {    
                    mEmail = v.getText().toString();    
                    Log.d (TAG,"RegEmail ACTION_DOWN string" + mEmail);  
                    TPMSMainActivity.SetmEmail(mEmail);
                  return true;    
                }    
           } );        
    }
    /** Handle CarInf stting
     */ 	
	private void CarInfHandle() { 		

		Log.d (TAG,"CarInfHandle");
		
		RegSpinManf = (Spinner) findViewById(R.id.RegSpinManf);
		// Manufacturers are filtered by the country held in TPMSMainActivity.
		List<String> SpinManfArray = mCarDB.getManfLabels(TPMSMainActivity.getCountry());
		RegSpinManfAdapter = new ArrayAdapter<String>(this, R.layout.tpms_spinner, SpinManfArray);
		RegSpinManf.setAdapter(RegSpinManfAdapter);
		
		RegSpinModel = (Spinner) findViewById(R.id.RegSpinModel);	
		// With no saved manufacturer, the first list entry becomes the default; an empty list
		// makes getItem(0) throw.
		if  (mManf == null) mManf = RegSpinManfAdapter.getItem(0);
		Log.d (TAG,"onCreate mManf "+mManf);
		List<String> SpinModelArray = mCarDB.getModelLabels(mManf, TPMSMainActivity.getCountry());
		RegSpinModelAdapter = new ArrayAdapter<String>(this, R.layout.tpms_spinner,  SpinModelArray);
		RegSpinModel.setAdapter( RegSpinModelAdapter);
		
		RegSpinYear = (Spinner) findViewById(R.id.RegSpinYear);
		if  (mModel == null) mModel = RegSpinModelAdapter.getItem(0);
		Log.d (TAG,"onCreate mModel "+mModel);
		// The year list depends on both the manufacturer and model resolved above.
		List<String> SpinYearArray = mCarDB.getYearLabels(mManf, mModel, TPMSMainActivity.getCountry());
		RegSpinYearAdapter = new ArrayAdapter<String>(this, R.layout.tpms_spinner,  SpinYearArray);
		RegSpinYear.setAdapter( RegSpinYearAdapter);
		if  (mYear == null) mYear = RegSpinYearAdapter.getItem(0);

	    // Listeners are attached before the setSelection calls below, so the initial selections
	    // also reach them; because those selections equal the loaded values, the change checks in
	    // the listeners leave lists and tire values alone.
	    OnItemSelectedListener RegSpinManfListener1 = new RegSpinManfListener(this, RegSpinManfAdapter);
        OnItemSelectedListener RegSpinModelListener1 = new RegSpinModelListener(this, RegSpinModelAdapter);
        OnItemSelectedListener RegSpinYearListener1 = new RegSpinYearListener(this, RegSpinYearAdapter);
		RegSpinManf.setOnItemSelectedListener(RegSpinManfListener1);
        RegSpinModel.setOnItemSelectedListener(RegSpinModelListener1);
        RegSpinYear.setOnItemSelectedListener(RegSpinYearListener1);		
        
        // Each loop selects the index whose label equals the saved value; with duplicates the last
        // match wins, and with no match the spinner stays at its current position.
        int i = 0;
        for ( i =0; i < SpinManfArray.size();i++) {
        	if (SpinManfArray.get(i).equals(mManf)) {
        		RegSpinManf.setSelection(i);
        	}
        }
        for ( i =0; i < SpinModelArray.size();i++) {
        	if (SpinModelArray.get(i).equals(mModel)) {
        		RegSpinModel.setSelection(i);
        	}
        }
        for ( i =0; i < SpinYearArray.size();i++) {
        	if (SpinYearArray.get(i).equals(mYear)) {
        		RegSpinYear.setSelection(i);
        	}
        }		
	}
	/**
	 * On a manufacturer change, swaps in a new model list and marks both tire values unset so the
	 * next year selection recomputes them.
	 */
	public class RegSpinManfListener implements OnItemSelectedListener {
	    Activity mLocalContext;
		ArrayAdapter<String> mLocalAdapter;
		
		public RegSpinManfListener(Activity c, ArrayAdapter<String> ad) {
	         this.mLocalContext = c;
	         this.mLocalAdapter = ad;
		}
	
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {  
			mPos = pos;				
		    String mManfTemp  = parent.getItemAtPosition(pos).toString();		
			Log.d (TAG,"SpinManfListener "+mManfTemp);
			
		    // mModel is not changed here; it is updated only when RegSpinModelListener receives a
		    // selection from the new model list.
		    if (! mManf.equals(mManfTemp)) {
		    	mManf = mManfTemp;
	    		List<String> mSpinModelArray = mCarDB.getModelLabels(mManf, TPMSMainActivity.getCountry());
	    		ArrayAdapter<String>  mSpinModelAdapter = new ArrayAdapter<String>(MoreRegActivity.this, R.layout.tpms_spinner,  mSpinModelArray);
	    		RegSpinModel.setAdapter(mSpinModelAdapter);
	    		mFTire =0;
	    		mRTire =0;
		    }	   
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}	 

	}
	/**
	 * On a model change, swaps in a new year list for the current manufacturer and model and marks
	 * both tire values unset.
	 */
	public class RegSpinModelListener implements OnItemSelectedListener {
		    Activity mLocalContext;
	     	ArrayAdapter<String> mLocalAdapter;
	     	
	     	public RegSpinModelListener(Activity c, ArrayAdapter<String> ad) {
	     		this.mLocalContext = c;
	     		this.mLocalAdapter = ad;
	     	}
	   
	     	@Override
	     	public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {  
	     		mPos = pos;	     		
	     	    String mModelTemp = parent.getItemAtPosition(pos).toString();	     		
		        Log.d (TAG,"SpinModelListener "+mModelTemp);
			    if (! mModel.equals(mModelTemp)) {
			    	mModel = mModelTemp;
		    		List<String> mSpinYearArray = mCarDB.getYearLabels(mManf, mModel, TPMSMainActivity.getCountry());
		    		ArrayAdapter<String> mSpinYearAdapter = new ArrayAdapter<String>(MoreRegActivity.this, R.layout.tpms_spinner,  mSpinYearArray);
		    		RegSpinYear.setAdapter(mSpinYearAdapter);
		    		mFTire =0;
		    		mRTire =0;    		
			    }		     	
	     	}
	     	@Override
	     	public void onNothingSelected(AdapterView<?> arg0) {
	     	}
	}
    /**
     * Resolves the year, fills in any unset pressures from the car database, shows both in the
     * display unit and sets the temperature alarm threshold.
     */
    public class RegSpinYearListener implements OnItemSelectedListener {
	     Activity mLocalContext;
	     ArrayAdapter<String> mLocalAdapter;
	     public RegSpinYearListener(Activity c, ArrayAdapter<String> ad) {
	        this.mLocalContext = c;
	        this.mLocalAdapter = ad;  
	     }
	     @Override
	     public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
	    	 mPos = pos;
	    	 String mYearTemp = parent.getItemAtPosition(pos).toString();
	    	 Log.d (TAG,"SpinYearListener "+mYearTemp);
			 // Tire values reset only when the year really changes, so a repeated report of the
			 // same year keeps the loaded or earlier computed values.
			 if (!mYear.equals(mYearTemp)) { mFTire = 0; mRTire = 0; }
			 mYear= mYearTemp;
			 // Index 0 is read as the front value and index 1 as the rear one; the log line reads
			 // both, so a list with fewer than two entries throws here.
			 List<Integer> mTireArray = mCarDB.getTireLabels(mManf, mModel, mYear, mSubModel, TPMSMainActivity.getCountry());			 
			 Log.d (TAG,"SpinYearListener tire "+mTireArray.get(0)+" "+mTireArray.get(1));	
			 
			 // Integer psi times 100 times 6.895, truncated, then integer-divided by 100: 35 psi
			 // gives 3500 * 6.895 = 24132.5, then 24132, then 241 kPa.
			 if (mFTire == 0) mFTire = (int)(mTireArray.get(0)*100*(float)6.895)/100;  //psi -> kPa
			 if (mRTire == 0) mRTire = (int)(mTireArray.get(1)*100*(float)6.895)/100;  //psi -> kPa
			 // Both kPa values go through TPMSMainActivity.PresFromKPA before formatting.
			 float TmpmFTire = TPMSMainActivity.PresFromKPA(mFTire);
			 float TmpmRTire = TPMSMainActivity.PresFromKPA(mRTire);
			 
			 TextView Fronttv = (TextView)findViewById(R.id.RegFTire);
			 String StingBuf;
			 // matches is a whole-string match, so only the unit exactly "bar" gets one decimal;
			 // any other unit is truncated to an integer by the cast.
			 if(TPMSMainActivity.getmPresUnit().matches("bar")) {
				StingBuf = new String(String.format("%.01f", TmpmFTire));
			 } else {
				StingBuf = new String(String.format("%d", (int)TmpmFTire));								 
			 }			 
			 Fronttv.setText((StingBuf+" "+ TPMSMainActivity.getmPresUnit()));
			 TextView Reartv = (TextView)findViewById(R.id.RegRTire);
			 String StingBuf1;
			 if(TPMSMainActivity.getmPresUnit().matches("bar")) {
				StingBuf1 = new String(String.format("%.01f", TmpmRTire));
			 } else {
				StingBuf1 = new String(String.format("%d", (int)TmpmRTire));								 
			 }
			 Reartv.setText((StingBuf1+" "+ TPMSMainActivity.getmPresUnit()));

			 // The threshold is stored in Celsius either way: 80 for "C", otherwise (130 - 32) * 5
			 // = 490 in integer math, then / 9f = 54.44.
			 if(TPMSMainActivity.getmTempUnit().matches("C")) { //set alarm threshold according to Unit
				 TPMSMainActivity.SetmTempC(TIRE_TEMPC_ALERT);
			 }else {
				 TPMSMainActivity.SetmTempC((TIRE_TEMPF_ALERT - 32) * 5 / 9f);
			 }
	     }
	     @Override
	     public void onNothingSelected(AdapterView<?> arg0) {}
    }
	/** Handle confirm button and navigation bar
	  */	    
    private void TabBarHandle() 
    {
    	Log.d (TAG, "TabBarHandle");

//-----------------TabBar  & Navigation bar------------------------   
        btn_RegConf = (Button)findViewById(R.id.btn_RegConf);
	    // 0.8 is the resting alpha and 0.5 the pressed alpha.
	    btn_RegConf.setAlpha(0.8f);
       ((Button)findViewById(R.id.btn_RegConf)).setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event)  {
	        	 switch (event.getAction()) {	        	 	 
		         case MotionEvent.ACTION_DOWN:	        	         
					       Log.d (TAG, "btn_RegConf "+ "ACTION_DOWN");
				       	   btn_RegConf.setAlpha(0.5f);	        	         
					       return true;
		         case MotionEvent.ACTION_UP:
		           	   btn_RegConf.setAlpha(0.8f);	
				       // Runs on the ACTION_UP of the gesture that began on this button, wherever
				       // the finger is lifted; it saves region, car, submodel and both kPa values,
				       // then leaves through onBackPressed.
				       mUserDB.setCarOwnerCarInf(mRegion,mManf, mModel, mYear, mSubModel, mFTire, mRTire);	        	         
					   onBackPressed();
		               return true;
		         case MotionEvent.ACTION_CANCEL: 
		         case MotionEvent.ACTION_OUTSIDE:
		               return true;
		         }
	             return false;
	        }
       });

//-------------------Navigation bar ------------------------------
        ((Button)findViewById(R.id.btn_home)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)  {
                switch (event.getAction()) {
                // Navigation acts on ACTION_DOWN; returning true keeps the rest of the gesture on
                // this button, and the later events are consumed without effect.
                case MotionEvent.ACTION_DOWN:

     			   Log.d (TAG, "btn_home "+ "ACTION_DOWN");
                   Intent intent = new Intent(currentActobj, TPMSMainActivity.class);
                   // REORDER_TO_FRONT brings an existing TPMSMainActivity forward instead of
                   // stacking a new one, and this screen then finishes.
                   intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);                   
                   currentActobj.startActivity(intent);
                   finish();
                   return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    return true;
                }
                return false;
            }
        });
   
        ((Button)findViewById(R.id.btn_theme)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)  {
               switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
            		
            	   Log.d (TAG, "btn_theme "+ "ACTION_DOWN");
            	   // This and the next three buttons start their target with a plain Intent and
            	   // finish this screen.
            	   Intent intent = new Intent(currentActobj, ThemeActivity.class);                   
            	   currentActobj.startActivity(intent);
            	   finish();
            	   return true;
        	   case MotionEvent.ACTION_UP:
        	   case MotionEvent.ACTION_CANCEL:
        	   case MotionEvent.ACTION_OUTSIDE:
        		   return true;
               }
               return false;
        	}
        });
   
        ((Button)findViewById(R.id.btn_carowner)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)  {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                 					               
     				Log.d (TAG, "btn_carowner " + "ACTION_DOWN");
                    Intent intent = new Intent(currentActobj, CarOwnerActivity.class);             
            	    currentActobj.startActivity(intent);
            	    finish();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    return true;
               }
               return false;
            }
        });
   
  
        ((Button)findViewById(R.id.btn_product)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)  {
               switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                 					               
    				Log.d (TAG, "btn_product " + "ACTION_DOWN");
                    Intent intent = new Intent(currentActobj, ProductActivity.class);             
            	    currentActobj.startActivity(intent);
            	    finish();
                    return true;
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_OUTSIDE:
                   return true;
              }
              return false;
           }
        });
  
        ((Button)findViewById(R.id.btn_more)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)  {
               switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                 					               
     				Log.d (TAG, "btn_more " + "ACTION_DOWN");
                    Intent intent = new Intent(currentActobj, MoreActivity.class);             
            	    currentActobj.startActivity(intent);	
            	    finish();
                    return true;
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
              case MotionEvent.ACTION_OUTSIDE:
                    return true;
               }
               return false;
            }
        });		      
        ((Button)findViewById(R.id.btn_back)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event)  {
               switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:                     					               
                 	Log.d (TAG, "btn_back " + "ACTION_DOWN");
                 	// Acts on press, and onBackPressed always leads to MoreActivity.
                 	onBackPressed();
                    return true;
               case MotionEvent.ACTION_UP:
               case MotionEvent.ACTION_CANCEL:
               case MotionEvent.ACTION_OUTSIDE:
                    return true;
               }
                return false;
            }
        });   				
   
    }
	private void openCarDB(){
		Log.d (TAG, "openCarDB");
		// The car database version comes from TPMSMainActivity; the user database is opened as
		// version 1.
		mCarDB = CarDBManager.instance(TPMSMainActivity.mDB_CAR_VERSION);		
		mUserDB = UserDBManager.instance(TPMSMainActivity.DB_USER,1);
	}
	private void getCarOwnerInf()
	{		
		Log.d (TAG, "getCarOwnerInf");
		// Fields are read by fixed position (2 to 7 and 15), so the list needs at least 16
		// entries; non-numeric tire fields make parseInt throw NumberFormatException.
		List<String> mCarOwnerInf = mUserDB.getCarOwnerInfLabels();
		mManf = mCarOwnerInf.get(2);
		mModel = mCarOwnerInf.get(3);
		mYear = mCarOwnerInf.get(4);
		mSubModel = mCarOwnerInf.get(5);
		mFTire = Integer.parseInt(mCarOwnerInf.get(6));
		mRTire = Integer.parseInt(mCarOwnerInf.get(7));
		mRegion =mCarOwnerInf.get(15);
		Log.d (TAG, "getCarOwnerInf" +
				 " \n ini "+ mCarOwnerInf.get(0) +
				        "\n Manf "+ mManf +
				        "\n Model "+ mModel +
				        "\n Year "+ mYear +
				        "\n Model "+ mSubModel + 
				        "\n Front "+ mFTire + 
				        "\n Rear "+ mRTire + 
				        "\n Region "+ mRegion);
	 }
	 private void getUserInf()
	 {		
		Log.d (TAG, "getUserInf");
		// Positions 0 to 3 hold name, serial number, password and email.
		List<String> mUserInf = mUserDB.getUserInfLabels();
		mUserName = mUserInf.get(0);
		mSN = mUserInf.get(1);
		mPassWord = mUserInf.get(2);
		mEmail = mUserInf.get(3);
		Log.d (TAG, "getUserInf "+  
				"\n\n UserName " + mUserName +
				"\n Serial Number " + mSN +
				"\n Email " + mEmail);
	 }	
	
    /**
     * Called from both onCreate and onResume, so the image from TPMSMainActivity.getBackgroundImg
     * is reapplied each time the screen returns to the foreground; titles get alpha 0.9, row
     * layouts 0.8, and the value views in those rows 0.5.
     */
    private void updateBackground() {
		int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		Log.d (TAG,"updateBackground"+mBackgroundImg);  
		CurrentView.setBackgroundResource(mBackgroundImg);   		
		
		View TireText = findViewById(R.id.RegUserInfTitle);
        TireText.setAlpha(0.9f);  	  
        findViewById(R.id.RegNameLayout).setAlpha(0.8f); 
        findViewById(R.id.RegName).setAlpha(0.5f); 
        findViewById(R.id.RegSNLayout).setAlpha(0.8f); 
        findViewById(R.id.RegSN).setAlpha(0.5f); 
        findViewById(R.id.RegPassLayout).setAlpha(0.8f); 
        findViewById(R.id.RegPass).setAlpha(0.5f); 
        findViewById(R.id.RegEmailLayout).setAlpha(0.8f); 
        findViewById(R.id.RegEmail).setAlpha(0.5f);         
        
        
        findViewById(R.id.RegCarInfTitle).setAlpha(0.9f);  
        findViewById(R.id.RegManfLayout).setAlpha(0.8f); 
        findViewById(R.id.RegManf).setAlpha(0.5f); 
        findViewById(R.id.RegModelLayout).setAlpha(0.8f); 
        findViewById(R.id.RegModel).setAlpha(0.5f); 
        findViewById(R.id.RegYearLayout).setAlpha(0.8f); 
        findViewById(R.id.RegYear).setAlpha(0.5f); 
        findViewById(R.id.RegFTireLayout).setAlpha(0.8f); 
        findViewById(R.id.RegFTire).setAlpha(0.5f); 
        findViewById(R.id.RegRTireLayout).setAlpha(0.8f);         
        findViewById(R.id.RegRTire).setAlpha(0.5f); 
        
        findViewById(R.id.RegUsageTitle).setAlpha(0.8f);
        findViewById(R.id.RegUsage).setAlpha(0.8f);
        findViewById(R.id.RegUsageNote).setAlpha(0.8f);     
    }
    
	@Override
	public void onResume(){
    	super.onResume();
     	Log.d (TAG, "onResume");        
     	// The keep-screen-on flag is only added here, never cleared.
     	if (TPMSMainActivity.mScreenWake) {  	
     		currentActobj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	     	
     	}
        updateBackground();	      	 		
    }
    @Override
    public void onDestroy() {
       Log.d (TAG,"onDestroy()");
       // Static references are cleared so the destroyed activity is no longer reachable through
       // them; findViewById still works because the view tree is still attached.
       currentActobj = null;
       CurrentView = null;
       unbindDrawables(findViewById(R.id.layout_MoreReg));
       System.gc();
       super.onDestroy();      
    }
    
    /**
     * Walks the tree depth-first, detaching each background drawable's callback from its view;
     * AdapterView is skipped for recursion and removal because its removeAllViews throws
     * UnsupportedOperationException, and each group's children are removed only after they are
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
    	
		Log.d (TAG, "onBackPressed");
        // MoreActivity is started first, then the default back handling finishes this screen.
        Intent intent = new Intent(currentActobj, MoreActivity.class);    
		currentActobj.startActivity(intent);	    	
    	super.onBackPressed();
    }  
}
