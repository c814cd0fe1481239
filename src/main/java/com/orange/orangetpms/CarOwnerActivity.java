/*
 * Lets the user pick a vehicle by region, manufacturer, model, year and sub-model, shows the
 * recommended front and rear tire pressures, and saves the choice. The choice starts from the user
 * database and is filled in from the car database. Five chained spinner listeners share the
 * selection fields: a change at one level resets the stored pressures and reloads the list one
 * level down, and that reload drives the next listener. The sub-model listener ends the chain by
 * working out pressures, sensor index, display text and the temperature alert. The finish button
 * saves the selection, asks the main activity to send a command, and polls every 500 ms for the
 * main state to come back to ready before returning to the main screen.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.orange.orangep428.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Several navigation buttons finish this activity after starting the next screen, so only one
 * settings screen stays on the back stack, except when the About screen is opened.
 */
public class CarOwnerActivity extends Activity 
{
    public static final String TAG = "TPMSCarOwner";
    public static final boolean DEBUG = false;
	/**
	 * Alert temperature in Celsius, passed unchanged to the main activity when the temperature
	 * unit is C.
	 */
	public static final int TIRE_TEMPC_ALERT = 80;
	/**
	 * Alert temperature in Fahrenheit. It is converted to Celsius before it is passed on, so the
	 * main activity always receives Celsius.
	 */
	public static final int TIRE_TEMPF_ALERT = 130;
    private static final int CHKCmdDelay = 0;	//0 ms
    private static final int CHKCmdPeriod = 500;	//500 ms
    /**
     * Limit on the poll counter. With the counter starting at 1 and a 500 ms period, the wait ends
     * after about 30 ticks, roughly 15 seconds.
     */
    private static final int SetCntMax = 30;
    /**
     * Counts readiness polls. CheckCmdTXRdy and stopCHKCmdTimer both reset it to 1.
     */
    private int CmdCntDown = 1;
    /**
     * Progress dialog shown while waiting for the main state to return to ready. The timer task
     * dismisses it on success and on timeout.
     */
    private Dialog CmdRdyDlg;
    /**
     * Timer and task are created lazily and reused only while non-null. stopCHKCmdTimer clears
     * both so that a later start schedules a fresh task.
     */
    private Timer mCHKCmdTimer = null;
    private TimerTask mCHKCmdTimerTask = null;
    
	/**
	 * Static handle to the live instance, used as the context for starting other activities.
	 * onDestroy sets it back to null.
	 */
	public static CarOwnerActivity currentActobj;
    public static View CurrentView;
    
	Button btn_finish;
    
    /**
     * Database managers are static and are assigned by openCarDB, which must run before any query
     * in this class.
     */
    private static UserDBManager mUserDB;
    private static CarDBManager mCarDB;
    /**
     * Front and rear pressures in kPa. Zero means "not yet set", and the sub-model listener then
     * fills the value in from the car database.
     */
    private int mFTire;
    private int mRTire;
    /**
     * Sensor index for the current vehicle, looked up from the car database and handed to the main
     * activity when the user taps finish.
     */
    private int mSensorIdx;
    
	Spinner SpinRegion;
    protected ArrayAdapter<String> SpinRegionAdapter;
	Spinner SpinManf;
    protected ArrayAdapter<String> SpinManfAdapter;
	Spinner SpinModel;
    protected ArrayAdapter<String> SpinModelAdapter;
	Spinner SpinYear;
    protected ArrayAdapter<String> SpinYearAdapter;
	Spinner SpinSubModel;
    protected ArrayAdapter<String> SpinSubModelAdapter;
    
    /**
     * Current selection at each level. The listeners compare each new pick with these values to
     * decide whether a level really changed.
     */
    protected String mManf;
    protected String mModel;
    protected String mYear;
    protected String mSubModel;
    protected String mRegion;
    
    /**
     * Position from whichever spinner reported a selection most recently.
     */
    protected int mPos;
           
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carowner);
        CurrentView = findViewById(R.id.layout_CarOwner);
        
        currentActobj = CarOwnerActivity.this;
        
        Log.d(TAG, "onCreate ");
        
        // The databases must be open and the saved selection loaded before CarInfHandle, which
        // uses the stored values to pre-select the spinners.
        openCarDB();
        getCarOwnerInf();
        
        CarInfHandle();
        TabBarHandle();
    }
    
    /**
     * Builds the five spinners from the top level down. Each list is queried with the values
     * chosen above it, and a level with no saved value falls back to the first entry of its list.
     * Listeners are attached before the saved values are selected, so the first selection events
     * reach them. Because those events match the stored values, the saved pressures are not reset.
     */
    private void CarInfHandle()
    {
        Log.d(TAG, "CarInfHandle");
        
        SpinRegion = (Spinner)findViewById(R.id.SpinRegion);		
        List<String> SpinRegionArray = mCarDB.getRegionLabels();
        SpinRegionAdapter = new ArrayAdapter<String>(this, R.layout.tpms_spinner, SpinRegionArray);
        SpinRegion.setAdapter(SpinRegionAdapter);
        
        SpinManf = (Spinner)findViewById(R.id.SpinManf);		
        // mRegion is null when the user record did not have 16 entries. In that case the first
        // region in the list is used.
        if (mRegion == null)
        {
        	mRegion = SpinRegionAdapter.getItem(0);
        }
        
        Log.d(TAG, "onCreate mRegion " + mRegion);
        
        List<String> SpinManfArray = mCarDB.getManfLabels(mRegion);
        SpinManfAdapter = new ArrayAdapter<String>(this, R.layout.tpms_spinner, SpinManfArray);
        SpinManf.setAdapter(SpinManfAdapter);
        
        SpinModel = (Spinner)findViewById(R.id.SpinModel);
        if (mManf == null)
        {
        	mManf = SpinManfAdapter.getItem(0);
        }
        
        Log.d(TAG, "onCreate mManf " + mManf);
        
        List<String> SpinModelArray = mCarDB.getModelLabels(mManf, mRegion);
        SpinModelAdapter = new ArrayAdapter<String>(this, R.layout.tpms_spinner, SpinModelArray);
        SpinModel.setAdapter(SpinModelAdapter);
        
        SpinYear = (Spinner)findViewById(R.id.SpinYear);
        if (mModel == null)
        {
        	mModel = SpinModelAdapter.getItem(0);
        }
        
        Log.d(TAG, "onCreate mModel " + mModel);
        
        List<String> SpinYearArray = mCarDB.getYearLabels(mManf, mModel, mRegion);
        SpinYearAdapter = new ArrayAdapter<String>(this, R.layout.tpms_spinner, SpinYearArray);
        SpinYear.setAdapter(SpinYearAdapter);
        
        SpinSubModel = (Spinner)findViewById(R.id.SpinSubModel);
        if (mYear == null)
        {
        	mYear = SpinYearAdapter.getItem(0);
        }
        
        Log.d(TAG, "onCreate mYear " + mYear);
        
        List<String> SpinSubModelArray = mCarDB.getSubModelLabels(mManf, mModel, mYear, mRegion);
        SpinSubModelAdapter = new ArrayAdapter<String>(this, R.layout.tpms_spinner, SpinSubModelArray);
        SpinSubModel.setAdapter(SpinSubModelAdapter);
        if (mSubModel == null)
        {
        	mSubModel = SpinSubModelAdapter.getItem(0);
        }
        
        Log.d(TAG, "onCreate mSubModel " + mSubModel);
        
        // The listener classes are inner classes, so they read and write this activity's selection
        // fields directly. The adapter passed in is only stored.
        AdapterView.OnItemSelectedListener SpinRegionListener1 = new SpinRegionListener (this, SpinRegionAdapter);
        AdapterView.OnItemSelectedListener SpinManfListener1 = new SpinManfListener (this, SpinManfAdapter);
        AdapterView.OnItemSelectedListener SpinModelListener1 = new SpinModelListener (this, SpinModelAdapter);
        AdapterView.OnItemSelectedListener SpinYearListener1 = new SpinYearListener (this, SpinYearAdapter);
        AdapterView.OnItemSelectedListener SpinSubModelListener1 = new SpinSubModelListener (this, SpinSubModelAdapter);
        SpinRegion.setOnItemSelectedListener (SpinRegionListener1);
        SpinManf.setOnItemSelectedListener (SpinManfListener1);
        SpinModel.setOnItemSelectedListener (SpinModelListener1);
        SpinYear.setOnItemSelectedListener (SpinYearListener1);
        SpinSubModel.setOnItemSelectedListener (SpinSubModelListener1);
        
        // Each search leaves the spinner at position 0 when the stored value is not in its list.
        for (int i = 0; i < SpinRegionArray.size(); i++)
        {
        	if (SpinRegionArray.get(i).equals(mRegion))
        	{
        		SpinRegion.setSelection(i);
        		break;
        	}
        }
        
        for (int i = 0; i < SpinManfArray.size(); i++)
        {
        	if (SpinManfArray.get(i).equals(mManf))
        	{
        		SpinManf.setSelection(i);
        		break;
        	}
        }
        
        for (int i = 0; i < SpinModelArray.size(); i++)
        {
        	if (SpinModelArray.get(i).equals(mModel))
        	{
        		SpinModel.setSelection(i);
        		break;
        	}
        }
		
        for (int i = 0; i < SpinYearArray.size(); i++)
        {
        	if (SpinYearArray.get(i).equals(mYear))
        	{
        		SpinYear.setSelection(i);
        		break;
        	}
        }
        
        for (int i = 0; i < SpinSubModelArray.size(); i++)
        {
        	if (SpinSubModelArray.get(i).equals(mSubModel))
        	{
        		SpinSubModel.setSelection(i);
        		break;
        	}
        }
    }
    
    /**
     * Wires the bottom bar. Finish acts on release and shows pressed feedback by dimming its alpha
     * from 0.8 to 0.5. The navigation buttons act as soon as they are pressed.
     */
    private void TabBarHandle()
    {
    	Log.d(TAG, "TabBarHandle");
    	
    	btn_finish = (Button)findViewById(R.id.btn_finish);
    	btn_finish.setAlpha(0.8f);
    	
    	((Button)findViewById(R.id.btn_finish)).setOnTouchListener(new View.OnTouchListener()
	    {    	
	    	// Returning true for down, up, cancel and outside keeps the button receiving the rest
	    	// of the gesture. Other actions return false.
	    	public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;

	            switch (event.getAction()) 
	            {	            
	            	case MotionEvent.ACTION_DOWN:
	                    Log.d(TAG, "btn_finish ACTION_DOWN");
	                    
	                    btn_finish.setAlpha(0.5f);
	                    result = true;
	                break;

	                // The selection is saved and the sensor index is handed over on every release.
	                // The command is sent and the wait starts only while the main activity is in
	                // its ready state.
	                case MotionEvent.ACTION_UP:
	                	btn_finish.setAlpha(0.8f);
	                	
	                	//Transfer to Main to Send Cmd A4 to Monitor
	                	TPMSMainActivity.SetmSensorIdx(mSensorIdx);
	                	
	                	// Stores the current selection and the kPa pressures, which may be values
	                	// loaded from the user record or values just computed by the sub-model
	                	// listener.
	                	mUserDB.setCarOwnerCarInf(mRegion, mManf, mModel, mYear, mSubModel, mFTire, mRTire);
	                    
	                	if(TPMSMainActivity.mState == TPMSMainActivity.STATE_READY)
	                	{
	                		//send cmd
	                		TPMSMainActivity.SendTpmsCMDA4All((byte) 2, true);
					        // Starts the progress dialog and the 500 ms poll that waits for the
					        // main state to become ready again.
					        CheckCmdTXRdy();
	                	}
	                		
	                    result = true;
	                break;

	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                    result = true;
	                break;
	                
	                default:
                break;
            }
            return result;
        }
    });
    	
    	((Button)findViewById(R.id.btn_home)).setOnTouchListener(new View.OnTouchListener()
	    {	    	
	    	public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;

	            switch (event.getAction()) 
	            {	            
	            	case MotionEvent.ACTION_DOWN:
	                    Log.d(TAG, "btn_home ACTION_DOWN");

	                    // Goes through onBackPressed so the timer is stopped and the main activity
	                    // is brought to the front.
	                    onBackPressed();
	                    result = true;
	                break;

	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                    result = true;
	                break;
	                
	                default:
                break;
            }
            return result;
        }
    });
    	
    	((Button)findViewById(R.id.btn_theme)).setOnTouchListener(new View.OnTouchListener()
	    {	    	
	    	public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;

	            switch (event.getAction()) 
	            {	            
	            	case MotionEvent.ACTION_DOWN:
	                    Log.d(TAG, "btn_theme ACTION_DOWN");
	                    Intent intent = new Intent(currentActobj, ThemeActivity.class);
	      	        	currentActobj.startActivity(intent);
	      	        	// This activity finishes after starting the theme screen, so pressing back
	      	        	// from there does not return here.
	      	        	CarOwnerActivity.this.finish();
	                    
	                    result = true;
	                break;

	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                    result = true;
	                break;
	                
	                default:
                break;
            }
            return result;
        }
    });
    	
    	((Button)findViewById(R.id.btn_carowner)).setOnTouchListener(new View.OnTouchListener()
	    {	    	
	    	public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;

	            switch (event.getAction()) 
	            {	            
	            	// This is the current screen, so pressing its own tab only consumes the touch.
	            	case MotionEvent.ACTION_DOWN:
	                    Log.d(TAG, "btn_carowner ACTION_DOWN");
	                    
	                    result = true;
	                break;

	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                    result = true;
	                break;
	                
	                default:
                break;
            }
            return result;
        }
    });
    	
    	((Button)findViewById(R.id.btn_product)).setOnTouchListener(new View.OnTouchListener()
	    {	    	
	    	public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;

	            switch (event.getAction()) 
	            {	            
	            	case MotionEvent.ACTION_DOWN:
	                    Log.d(TAG, "btn_product ACTION_DOWN");
	                    Intent intent = new Intent(currentActobj, ProductActivity.class);
	      	        	currentActobj.startActivity(intent);
	      	        	CarOwnerActivity.this.finish();
	                    
	                    result = true;
	                break;
	
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                    result = true;
	                break;
	                
	                default:
                break;
            }
            return result;
        }
    });
    	
    	((Button)findViewById(R.id.btn_more)).setOnTouchListener(new View.OnTouchListener()
	    {	    	
	    	public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;

	            switch (event.getAction()) 
	            {	            
	            	case MotionEvent.ACTION_DOWN:
	                    Log.d(TAG, "btn_more ACTION_DOWN");
	                    Intent intent = new Intent(currentActobj, MoreActivity.class);
	      	        	currentActobj.startActivity(intent);
	      	        	CarOwnerActivity.this.finish();
	                    
	                    result = true;
	                break;
	
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                    result = true;
	                break;
	                
	                default:
                break;
            }
            return result;
        }
    });
    	
    	((Button)findViewById(R.id.btn_about)).setOnTouchListener(new View.OnTouchListener()
	    {	    	
	    	public boolean onTouch(View v, MotionEvent event)
	    	{
	    		boolean result = false;

	            switch (event.getAction()) 
	            {	            
	            	case MotionEvent.ACTION_DOWN:
	                    Log.d(TAG, "btn_about ACTION_DOWN");
	                    // Unlike the other tabs, this activity is not finished, so back from the
	                    // About screen returns here.
	                    Intent intent = new Intent(currentActobj, AboutActivity.class);
	      	        	currentActobj.startActivity(intent);
	                    
	                    result = true;
	                break;

	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_CANCEL:
	                case MotionEvent.ACTION_OUTSIDE:
	                    result = true;
	                break;
	                
	                default:
                break;
            }
            return result;
        }
    });
    }
    
    private void openCarDB()
	{
    	Log.d(TAG, "openCarDB");
    	
  		// Both managers come from instance factories; the car database uses the version held by
  		// the main activity.
  		mCarDB = CarDBManager.instance(TPMSMainActivity.mDB_CAR_VERSION);
  		mUserDB = UserDBManager.instance(TPMSMainActivity.DB_USER, 1);
	}
    
    /**
     * Reads the saved owner record by position: entries 2 to 7 hold manufacturer, model, year,
     * sub-model and front and rear pressure, and entry 15 holds the region. The list must have at
     * least 8 entries, and entries 6 and 7 must parse as integers, or an exception is thrown.
     */
    private void getCarOwnerInf()
    {
    	Log.d(TAG, "getCarOwnerInf");
    	List<String> mCarOwnerInf = mUserDB.getCarOwnerInfLabels();
    	
    	int CarOwnerInfCount = mCarOwnerInf.size();
    	
    	// Only a record of exactly 16 entries carries a region. Otherwise mRegion stays null here
    	// and is filled from the first region in CarInfHandle.
    	if (CarOwnerInfCount == 16)
    	{
    		mRegion = mCarOwnerInf.get(15);
		}
    	
    	mManf = mCarOwnerInf.get(2);
    	mModel = mCarOwnerInf.get(3);
    	mYear = mCarOwnerInf.get(4);
    	mSubModel = mCarOwnerInf.get(5);
    	mFTire = Integer.parseInt(mCarOwnerInf.get(6));
    	mRTire = Integer.parseInt(mCarOwnerInf.get(7));
    	
    	//Get Tire SensorIdx
    	List<Integer> mSensorIdxArray = mCarDB.getSensorIdxLabels(mManf, mModel, mYear, mSubModel, mRegion);
    	// Takes the first matching row. The query must return at least one row, or get(0) throws.
    	mSensorIdx = mSensorIdxArray.get(0);
    	
    	//Get Tire Sensor part no
    	List<String> mSensorPartNoArray = mCarDB.getSensorPartNoLabels(Integer.toString(mSensorIdx));
    	String SensorPartNo = mSensorPartNoArray.get(0);
    	
    	Log.d(TAG, "getCarOwnerInf \n"
    			+ " count " + CarOwnerInfCount + "\n"
    			+ " ini " + mCarOwnerInf.get(0) + "\n"
    			+ " Manf " + mManf + "\n"
    			+ " Model " + mModel + "\n"
    			+ " Year " + mYear + "\n"
    			+ " SubModel " + mSubModel + "\n"
    			+ " Front KPA" + mFTire + "\n"
    			+ " Rear KPA" + mRTire + "\n"
    			+ " Rear " + mSensorIdx + "\n"
    			+ " SensorPartNo " + SensorPartNo + "\n"
    			+ " Region " + mRegion);
    }
    
    /**
     * Applies the background image chosen in the main activity. It also sets each row container to
     * 0.8 alpha and its label to 0.5, and the usage text to 0.8.
     */
    private void updateBackground()
    {
    	int mBackgroundImg;

    	mBackgroundImg = TPMSMainActivity.getBackgroundImg();
    	
    	Log.d(TAG, "updateBackground" + mBackgroundImg);
    	
    	// Runs from onResume, so a theme picked on another screen shows up when the user returns
    	// here.
    	CurrentView.setBackgroundResource(mBackgroundImg);
    	
    	View TireText = findViewById(R.id.CORegionLayout);
    	TireText.setAlpha(0.8f);
    	View TmpText = findViewById(R.id.CORegion);
    	TmpText.setAlpha(0.5f);
    	
    	TireText = findViewById(R.id.COManfLayout);
    	TireText.setAlpha(0.8f);
    	TmpText = findViewById(R.id.COManf);
    	TmpText.setAlpha(0.5f);
    	
    	TireText = findViewById(R.id.COModelLayout);
    	TireText.setAlpha(0.8f);
    	TmpText = findViewById(R.id.COModel);
    	TmpText.setAlpha(0.5f);
    	
    	TireText = findViewById(R.id.COYearLayout);
    	TireText.setAlpha(0.8f);
    	TmpText = findViewById(R.id.COYear);
    	TmpText.setAlpha(0.5f);
    	
    	TireText = findViewById(R.id.COSubModelLayout);
    	TireText.setAlpha(0.8f);
    	TmpText = findViewById(R.id.COSubModel);
    	TmpText.setAlpha(0.5f);
    	
    	TireText = findViewById(R.id.COFTireLayout);
    	TireText.setAlpha(0.8f);
    	TmpText = findViewById(R.id.FrontRes);
    	TmpText.setAlpha(0.5f);
    	
    	TireText = findViewById(R.id.CORTireLayout);
    	TireText.setAlpha(0.8f);
    	TmpText = findViewById(R.id.RearRes);
    	TmpText.setAlpha(0.5f);

    	TmpText = findViewById(R.id.COUsage);
    	TmpText.setAlpha(0.8f);

    }
    
    /**
     * Can be called from the touch handler. The dialog is created through runOnUiThread, and then
     * the counter is reset and the timer started.
     */
    private void CheckCmdTXRdy()
    {
    	Log.d(TAG, "CheckCmdTXRdy");
    	
    	runOnUiThread(new Runnable()
		{
			public void run() 
			{
		    	CmdRdyDlg = ProgressDialog.show(CarOwnerActivity.this, 
		    			getResources().getString(R.string.chktxcmd_title), 
		    			getResources().getString(R.string.chktxcmd_msg), true);
			}
		});

    	CmdCntDown = 1;
		startCHKCmdTimer();
    }
    
    /**
     * Does nothing if a task already exists. Only after stopCHKCmdTimer has cleared the fields can
     * a new task be scheduled.
     */
    private void startCHKCmdTimer()
    {
        if (mCHKCmdTimer == null) 
        {
            mCHKCmdTimer = new Timer();
        } 

        if (mCHKCmdTimerTask == null)
        {
        	mCHKCmdTimerTask = new TimerTask() 
        	{
                @Override
                public void run()
                {
                	// Trace: the counter starts at 1 and rises once per tick while the state is
                	// not ready, reaching 30 on the 29th tick. The 30th tick, at about 14.5 s,
                	// takes the timeout branch.
                	if (CmdCntDown < SetCntMax)
                	{
                		// On success the dialog is closed, the timer cancelled, and onBackPressed
                		// runs on the UI thread. onBackPressed then calls stopCHKCmdTimer, which
                		// clears the fields.
                		if(TPMSMainActivity.getmState() == TPMSMainActivity.STATE_READY)
                    	{
                			CmdRdyDlg.dismiss();
                			mCHKCmdTimer.cancel();
                    		runOnUiThread(new Runnable()
            				{
            					public void run() 
            					{
            						onBackPressed();
            					}
            				});
                    	}
                		else
                		{
                			// Still waiting: count this tick and check again on the next period.
                			CmdCntDown++;
                		}
                	}
                	else
                	{
                		// Timeout: closes the progress dialog and shows a failure alert on the UI
                		// thread, whose OK button only closes it.
                		CmdRdyDlg.dismiss();
                		runOnUiThread(new Runnable()
        				{
        					public void run() 
        					{
        						AlertDialog.Builder dialog = new AlertDialog.Builder(CarOwnerActivity.this);

				            	dialog.setTitle(R.string.chktxcmd_title);
				            	dialog.setMessage(R.string.chktxcmd_fail);
				            	dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
				            	{
				            		public void onClick(DialogInterface dialog, int which) {}
				            	});
				            	dialog.setIcon(android.R.drawable.ic_dialog_alert).show();
        					}
        				});
                    	
                		// release timer and task so a later retry can schedule again
                		stopCHKCmdTimer();
                	}
                }
            };

            // First run is immediate, then every 500 ms, on the timer's own background thread.
            mCHKCmdTimer.schedule(mCHKCmdTimerTask, CHKCmdDelay, CHKCmdPeriod);

        }
    }
    
    /**
     * Safe to call when nothing is running, because each field is checked for null. It also resets
     * the counter to 1.
     */
    private void stopCHKCmdTimer()
    {
    	CmdCntDown = 1;
        if(mCHKCmdTimer != null)
        {
            mCHKCmdTimer.cancel();
            mCHKCmdTimer = null;
        }
        
        if(mCHKCmdTimerTask != null)
        {
        	mCHKCmdTimerTask.cancel();
        	mCHKCmdTimerTask = null;
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
        
        // The keep-screen-on flag is only ever added here, never cleared in this class.
        if ( TPMSMainActivity.mScreenWake )
        {
    		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
        
        updateBackground();
    }
    
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy()");
        
        // Clears the static reference so the class does not keep a destroyed activity reachable.
        currentActobj = null;
        
        super.onDestroy();
        
        // Detaches drawables and empties the view tree after super.onDestroy so the destroyed
        // views do not keep their images referenced.
        unbindDrawables(findViewById(R.id.layout_CarOwner));
        
        System.gc();
    }
    
    /**
     * Walks the tree depth first, clearing each background's callback. AdapterView subclasses such
     * as the spinners are not emptied, because removeAllViews is not supported on them.
     */
    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        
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
     * Every exit path runs through here: the home button, a successful command wait, and the
     * system back key.
     */
    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed");
        
        // Stopping first ensures no pending tick fires after the activity is gone.
        stopCHKCmdTimer();
        Intent intent = new Intent(currentActobj, TPMSMainActivity.class);
        // Reorder-to-front brings an existing main activity forward instead of stacking a new
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        currentActobj.startActivity(intent);
        // The default back handling finishes this activity after the main one has been started.
        super.onBackPressed();
    }
    
    public class SpinManfListener implements AdapterView.OnItemSelectedListener
    {
        ArrayAdapter<String> mLocalAdapter;
        Activity mLocalContext;

        public SpinManfListener(Activity c, ArrayAdapter<String> ad) 
        {
            mLocalContext = c;
            mLocalAdapter = ad;
        }

        /**
         * Replacing the model adapter causes the model spinner to report its new first item, which
         * continues the chain down to years and sub-models.
         */
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long row)
        {
            String mManfTemp;
            
            mPos = pos;
            
            mManfTemp = parent.getItemAtPosition(pos).toString();
            
            Log.d(TAG, "SpinManfListener " + mManfTemp);
            
            // Equal names mean the event is just the restored or repeated selection, so the saved
            // pressures and lists are left alone.
            if ( !mManf.equals(mManfTemp) )
            {
            	//Selection changed: reset tire pressures
            	mFTire = 0;
            	mRTire = 0;
            	mManf = mManfTemp;
            	
            	List<String> mSpinModelArray = mCarDB.getModelLabels(mManf, mRegion);
                ArrayAdapter<String> mSpinModelAdapter = new ArrayAdapter<String>(CarOwnerActivity.this, R.layout.tpms_spinner, mSpinModelArray);
                SpinModel.setAdapter(mSpinModelAdapter);
            }
        }

        public void onNothingSelected(AdapterView<?> arg0)
        {
        }
    }

    public class SpinModelListener implements AdapterView.OnItemSelectedListener
    {
        ArrayAdapter<String> mLocalAdapter;
        Activity mLocalContext;

        public SpinModelListener(Activity c, ArrayAdapter<String> ad) 
        {
            mLocalContext = c;
            mLocalAdapter = ad;
        }

        /**
         * Same pattern one level down: a new model clears both pressures and reloads the year
         * list, whose selection event then drives the year listener.
         */
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long row)
        {
            String mModelTemp;
            
            mPos = pos;
            
            mModelTemp = parent.getItemAtPosition(pos).toString();
            
            Log.d(TAG, "SpinModelListener " + mModelTemp);
            
            if ( !mModel.equals(mModelTemp) )
            {
            	//Selection changed: reset tire pressures
            	mFTire = 0;
            	mRTire = 0;
            	mModel = mModelTemp;
            	
            	List<String> mSpinYearArray = mCarDB.getYearLabels(mManf, mModel, mRegion);
                ArrayAdapter<String> mSpinYearAdapter = new ArrayAdapter<String>(CarOwnerActivity.this, R.layout.tpms_spinner, mSpinYearArray);
                SpinYear.setAdapter(mSpinYearAdapter);
            }
        }

        public void onNothingSelected(AdapterView<?> arg0)
        {
        }
    }

    public class SpinRegionListener implements AdapterView.OnItemSelectedListener
    {
        ArrayAdapter<String> mLocalAdapter;
        Activity mLocalContext;

        public SpinRegionListener(Activity c, ArrayAdapter<String> ad) 
        {
            mLocalContext = c;
            mLocalAdapter = ad;
        }

        /**
         * Top of the chain: a new region clears both pressures and reloads manufacturers for that
         * region.
         */
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long row)
        {
            String mRegionTemp;
            
            mPos = pos;
            
            mRegionTemp = parent.getItemAtPosition(pos).toString();
            
            Log.d(TAG, "SpinRegionListener " + mRegionTemp);
            
            if ( !mRegion.equals(mRegionTemp) )
            {
            	//Selection changed: reset tire pressures
            	mFTire = 0;
            	mRTire = 0;
            	mRegion = mRegionTemp;
            	
            	List<String> mSpinManfArray = mCarDB.getManfLabels(mRegion);
                ArrayAdapter<String> mSpinManfAdapter = new ArrayAdapter<String>(CarOwnerActivity.this, R.layout.tpms_spinner, mSpinManfArray);
                SpinManf.setAdapter(mSpinManfAdapter);
            }
        }

        public void onNothingSelected(AdapterView<?> arg0)
        {
        }
    }

    public class SpinSubModelListener implements AdapterView.OnItemSelectedListener
    {
        ArrayAdapter<String> mLocalAdapter;
        Activity mLocalContext;

        public SpinSubModelListener(Activity c, ArrayAdapter<String> ad) 
        {
            mLocalContext = c;
            mLocalAdapter = ad;
        }

        /**
         * Runs on every sub-model selection, including the one set off by each year event. It
         * recomputes the display even when the name is unchanged.
         */
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long row)
        {
            String mSubModelTemp;
            
            mPos = pos;
            
            mSubModelTemp = parent.getItemAtPosition(pos).toString();
            
            Log.d(TAG, "SpinSubModelListener " + mSubModelTemp);
            
            mSubModel = mSubModelTemp;
            
            // Expects at least two values: index 0 for the front tire and index 1 for the rear
            // tire, both in psi.
            List<Integer> mTireArray = mCarDB.getTireLabels(mManf, mModel, mYear, mSubModel, mRegion);
            
            Log.d(TAG, "SpinSubModelListener tire " + mTireArray.get(0) + " " + mTireArray.get(1));
            
            // psi to kPa
            if ( mFTire == 0 )
            {
            	// Only fills in a pressure that is zero, so a saved or already computed value is
            	// kept. For 32 psi: 32*100*6.895 = 22064.0, cast to 22064, and integer division by
            	// 100 gives 220 kPa.
            	mFTire = (int)(mTireArray.get(0)*100*6.895f)/100;
            	TPMSMainActivity.SetmFTire(mFTire);
            }
            
            if ( mRTire == 0 )
            {
            	mRTire = (int)(mTireArray.get(1)*100*6.895f)/100;
            	TPMSMainActivity.SetmRTire(mRTire);
            }
            
            //Get Tire SensorIdx
        	List<Integer> mSensorIdxArray = mCarDB.getSensorIdxLabels(mManf, mModel, mYear, mSubModel, mRegion);
        	// The first sensor index for the vehicle is taken, and it is also used to look up the
        	// part number.
        	mSensorIdx = mSensorIdxArray.get(0);
        	
        	//Get Tire Sensor part no
        	List<String> mSensorPartNoArray = mCarDB.getSensorPartNoLabels(Integer.toString(mSensorIdx));
        	String SensorPartNo = mSensorPartNoArray.get(0);
        	
        	float TmpmFTire;
            float TmpmRTire;
            
            // Converts the stored kPa into the user's chosen unit for display.
            TmpmFTire = TPMSMainActivity.PresFromKPA(mFTire);
            TmpmRTire = TPMSMainActivity.PresFromKPA(mRTire);
            
            TextView tvTmp = (TextView)findViewById(R.id.FrontRes);
            StringBuffer StingBuf;
            // The regex must match the whole string, so only the exact unit "bar" gets one decimal
            // place, as in 2.2. Other units are rounded to whole numbers.
            if (TPMSMainActivity.getmPresUnit().matches("bar"))
            {
            	StingBuf = new StringBuffer(String.format("%.01f", TmpmFTire));
            }
            else
           	{
            	StingBuf = new StringBuffer(String.format("%d", Math.round(TmpmFTire)));
            }
            tvTmp.setText(StingBuf + " " + TPMSMainActivity.getmPresUnit());
            
            TextView tvTmp1 = (TextView)findViewById(R.id.RearRes);
            StringBuffer StingBuf1;
            if (TPMSMainActivity.getmPresUnit().matches("bar"))
            {
            	StingBuf1 = new StringBuffer(String.format("%.01f", TmpmRTire));
            }
            else
           	{
            	StingBuf1 = new StringBuffer(String.format("%d", Math.round(TmpmRTire)));
            }
            tvTmp1.setText(StingBuf1 + " " + TPMSMainActivity.getmPresUnit());
            
            //Alert temp
        	if (TPMSMainActivity.getmTempUnit().matches("C"))
        	{
    			TPMSMainActivity.SetmTempC(TIRE_TEMPC_ALERT);
        	}
        	else
        	{
        		// Stored in Celsius: (130 - 32) * 5 / 9f = 490 / 9 ≈ 54.4. The float divisor keeps
        		// the fraction.
        		TPMSMainActivity.SetmTempC((TIRE_TEMPF_ALERT - 32) * 5 / 9f);
        	}
        	
        	// With debug data on, shows the sensor index and part number for the selected vehicle.
        	if (TPMSMainActivity.getmDebugData() == 1)
            {
                TextView tvTmp2 = (TextView)findViewById(R.id.SensorIdx);
                tvTmp2.setText(mSensorIdx + " : " + SensorPartNo);
            }
        }

        public void onNothingSelected(AdapterView<?> arg0)
        {
        }
    }

    public class SpinYearListener implements AdapterView.OnItemSelectedListener
    {
        ArrayAdapter<String> mLocalAdapter;
        Activity mLocalContext;

        public SpinYearListener(Activity c, ArrayAdapter<String> ad) 
        {
            mLocalContext = c;
            mLocalAdapter = ad;
        }

        /**
         * Unlike the other levels, the sub-model list is reloaded on every year event, even when
         * the year is unchanged. That ensures the sub-model listener runs and computes pressures
         * after the initial selection.
         */
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long row)
        {
            String mYearTemp;
            
            mPos = pos;
            
            mYearTemp = parent.getItemAtPosition(pos).toString();
            
            Log.d(TAG, "SpinYearListener " + mYearTemp);
            
            // A new year clears both pressures, so the sub-model listener computes them again from
            // the car database.
            if ( !mYear.equals(mYearTemp) )
            {
            	//Selection changed: reset tire pressures
            	mFTire = 0;
            	mRTire = 0;
            	mYear = mYearTemp;
            }

    		List<String> mSpinSubModelArray = mCarDB.getSubModelLabels(mManf, mModel, mYear, mRegion);
            ArrayAdapter<String> mSpinSubModelAdapter = new ArrayAdapter<String>(CarOwnerActivity.this, R.layout.tpms_spinner, mSpinSubModelArray);
            SpinSubModel.setAdapter(mSpinSubModelAdapter);
        }

        public void onNothingSelected(AdapterView<?> arg0)
        {
        }
    }
}
