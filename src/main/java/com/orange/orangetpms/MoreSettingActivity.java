/*
 * Shows a settings menu whose buttons open other screens, toggle keep-screen-on, and fetch either
 * a car database file or a firmware hex file from web folders. Each fetch first reads a small log
 * text file in its folder, takes its last line as the current file name, and compares it with the
 * version held by TPMSMainActivity before downloading on a plain background thread that updates a
 * progress dialog through runOnUiThread. The firmware download is written line by line through
 * writeToFile, which truncates on the first write after FileRdy is cleared, and it ends by
 * launching OTAActivity with the file name and finishing this screen. On resume, when connect mode
 * is on but the device is not ready, a 500 ms Timer polls the connection state, asks
 * TPMSMainActivity to scan, and gives up after a fixed count. Two AsyncTask classes download a
 * database to a temporary file and rename it, then look for the database file and offer a download
 * when it is absent.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.orangep428.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Most of its state is shared between the UI thread and worker threads: the Timer task and the
 * download threads write fields such as ConCntDown, FileLength, DownLoadSize, DBUrlFile and
 * OtaUrlFile, and hand any view work back through runOnUiThread.
 */
public class MoreSettingActivity extends Activity {
    private final static String TAG = "TPMSMoreSetting";
    /**
     * Gates only the debug logging inside DatabaseDownloadTask and DatabaseOpenTask; every other
     * Log call in the class runs unconditionally.
     */
    private final static boolean DEBUG =true;
    /**
     * Folder directly under the external storage root that DatabaseOpenTask deletes, together with
     * the database file inside it, before it looks for the current database.
     */
    private static final String SD_CARD_FOLDER = "com.orange.orangetpms";
	/**
	 * DatabaseDownloadTask renames its temporary file to this name exactly as written, while
	 * DatabaseOpenTask looks for this name with ".db" appended.
	 */
	private final static String DATABASE_NAME = "CarDBTmp";
	/**
	 * Fixed source for DatabaseDownloadTask; unlike the button-driven downloads, it is not built
	 * from a folder plus a name read from the log file.
	 */
	private final static String DB_DOWNLOAD_PATH = "http://www.sensor-maker.example/P428F.W/ble_app_template.hex";	
    /**
     * Request code passed to startActivityForResult in onSelectDBFileClicked and matched in
     * onActivityResult to recognise the picker's answer.
     */
    private static final int SELECT_FILE_REQ = 4;
	/**
	 * Connect timeout in milliseconds for the three HttpURLConnection requests; it limits only
	 * establishing the connection, not the time spent reading the body.
	 */
	private static final int InterNetTimeOUt = 3000;
	
    // OTA File
    public final static String OTA_FILE = "com.orange.orangetpms.MoreSettingActivity.OTA_FILE";

    // CHKCON handle
    private static final int CHKCONDelay = 0;
    /**
     * Poll period in milliseconds; together with ConCntMax it sets how long the reconnect check
     * waits before reporting failure.
     */
    private static final int CHKCONPeriod = 500;   
    private static final int ConCntMax = 30;
	/**
	 * Poll counter compared with ConCntMax. Starting at 1, the failure branch runs on the 30th
	 * tick, about 29 × 500 ms = 14.5 s after the check starts; stopCHKCONTimer resets it to 0, so
	 * every later check allows one extra tick, about 15 s.
	 */
	private int ConCntDown = 1;
	/**
	 * When false, the next writeToFile call opens its file in MODE_PRIVATE and truncates it;
	 * writeToFile then sets it true so the rest of the download appends. onResume and the end of
	 * each download clear it again.
	 */
	private boolean FileRdy = false;
	
    /**
     * Root layout captured in onCreate; updateBackground paints the theme image onto it.
     */
    private static View CurrentView = null;	

	/**
	 * Replaced in onCreate by a string resource; both the OTA log file and the hex file are
	 * fetched relative to this folder.
	 */
	private String OtaUrlFolder = "http://www.sensor-maker.example/P428F.W/fw/";
	/**
	 * Replaced by the last line of the OTA log file in GetOTALogFile before any hex download
	 * starts.
	 */
	private String OtaUrlFile = "ble_app_template.hex";
	/**
	 * Local path returned by the file picker, used as the copy source in updateDBFiles.
	 */
	private String mDBFilePath;
	/**
	 * Running total of bytes copied by updateDBFiles; the code only ever adds to it.
	 */
	private int mDBFileWrByte = 0;
	/**
	 * True when the picked path's extension is "db" in any letter case; only then is the file
	 * copied.
	 */
	private boolean misDBFile = false;
	/**
	 * Name of the file in the app's external files folder that both the network database download
	 * and the picker copy overwrite; onCreate replaces it with a string resource.
	 */
	private String DBTmpFile = "CarDBTmp.db";
	private String DBUrlFolder = "http://www.sensor-maker.example/P428F.W/cardb/";
	/**
	 * Set to the last line of the database log file in GetDBLogFile; an empty log leaves the value
	 * it already had.
	 */
	private String DBUrlFile = "";
	/**
	 * Name of the text file, in both the database and OTA folders, whose last line names the file
	 * to fetch.
	 */
	private String LogFile = "log.txt";
	
	/**
	 * onCreate builds one instance of each task; because an AsyncTask instance can run only once,
	 * each task's completion creates a fresh instance of the other before executing it.
	 */
	private DatabaseDownloadTask mDatabaseDownloadTask = null;
	private DatabaseOpenTask mDatabaseOpenTask = null;
	/**
	 * Dialog shared by both AsyncTask classes; each onPostExecute dismisses it and sets it to null
	 * so the progress callback stops updating it.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Shown by the database button or the picker path before work starts, then dismissed by the
	 * worker code when the fetch ends or on an I/O failure.
	 */
	private AlertDialog DownLoadDBDlg;
	/**
	 * Shown only when the OTA button finds a network, a device address and the ready state;
	 * dismissed by the OTA worker threads.
	 */
	private AlertDialog DownLoadOtaDlg;
    /**
     * Indeterminate dialog shown while the reconnect timer polls; the timer task dismisses it when
     * the device becomes ready or the poll count runs out.
     */
    private Dialog ConRdyDlg;
    /**
     * Written by the download threads from getContentLength, which is -1 when the server sends no
     * length; the progress runnables then switch to the "Received file size" message.
     */
    private long FileLength = 0;
	private long DownLoadSize = 0;
    /**
     * Local copy of TPMSMainActivity's keep-screen-on flag: flipped on touch-down and written back
     * on touch release.
     */
    private boolean mScreenWake = false;
    
    // CHKCON Timer
	private boolean mCHKCONOn = false;
	/**
	 * Both stay null between checks; startCHKCONTimer creates them and stopCHKCONTimer cancels and
	 * clears them.
	 */
	private Timer mCHKCONTimer =null;
	private TimerTask mCHKCONTimerTask = null;
	
    // Widget
	private Button btn_MoreSettingTPMS;
	private Button btn_MoreSensorLearn;
	private Button btn_MoreTireRot;
	private Button btn_MoreEngineer;
	private Button btn_EngToggle;
	private Button btn_MoreScreenWake;
	private Button btn_MoreDB;
	private Button btn_MoreOTA;
    /**
     * Static so the timer task's runnable can refresh the firmware text; set in MoreMenuHandle,
     * which must run before onResume or the timer use it.
     */
    private static TextView tv_MoreFWREV;
	private TextView tv_MoreAPPREV;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fixes the download names before wiring the buttons, because the touch handlers read
        // these fields when the user presses DB or OTA.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moresetting);
		// Must be set before updateBackground runs, which paints this view.
		CurrentView = findViewById(R.id.layout_MoreSetting);

		// Database tasks
		mDatabaseOpenTask = new DatabaseOpenTask();
		mDatabaseDownloadTask = new DatabaseDownloadTask();
		
		// Overrides the field initializer, so the OTA folder comes from resources and not from the
		// hard-coded string.
		OtaUrlFolder = getResources().getString(R.string.ota_urlfolder);
		// Initial name only; GetOTALogFile replaces it with the log entry before anything is
		// downloaded.
		OtaUrlFile = "P428_V10_20141120.hex";
   		Log.d(TAG,OtaUrlFolder + OtaUrlFile + " to " + OtaUrlFile);
	    
		DBTmpFile = getResources().getString(R.string.db_Tmpfile);
		DBUrlFolder = "http://www.sensor-maker.example/P428F.W/cardb/";
		// Default name only; GetDBLogFile replaces it with the last line of the database log.
		DBUrlFile = "CarDB_20141125.db";
   		Log.d(TAG, DBUrlFolder + DBUrlFile + " to " + DBTmpFile);
		
       // Background first, then menu widgets, then the tab bar; MoreMenuHandle also sets the
       // static tv_MoreFWREV that onResume uses right after onCreate.
       updateBackground();
       MoreMenuHandle();
       TabBarHandle();
    }
	
	/**
	 * Starts a reconnect check only when TPMSMainActivity knows a device address: it clears
	 * mCHKCONOn so the first non-ready tick requests a scan, starts the poll timer, and posts the
	 * waiting dialog to the UI thread.
	 */
	private void CheckConnectionRdy()	{
        Log.d(TAG, "CheckConnectionRdy");
        if(TPMSMainActivity.getmBDaddr()!=null)	{
        	
            mCHKCONOn = false;
        	startCHKCONTimer();
        	runOnUiThread(new Runnable() 
            { 
                public void run() { 
                	ConRdyDlg = ProgressDialog.show(MoreSettingActivity.this, getResources().getString(R.string.ota_ur_reconnect_title), getResources().getString(R.string.ota_ur_reconnect_msg), true);
                } 
            }); 
        }
        
	}	
	
    // CHKCON Timer
		private void startCHKCONTimer()	{
			// Builds the Timer and its task lazily; if a task already exists nothing new is
			// scheduled, so a second call during a running check does not add another poller.
			Log.d(TAG, "startCHKCONTimer");
		   
		   if(mCHKCONTimer==null)
			   mCHKCONTimer = new Timer();
		   
		   if(mCHKCONTimerTask==null)	{
			   mCHKCONTimerTask = new TimerTask() 	{
				   @Override
				   public void run() {            
					   // Runs on the Timer's own thread, so the text update is posted through
					   // runOnUiThread.
					   Log.i(TAG, "startCHKCONTimer " + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()));
			           // Below the limit the tick either finishes on the ready state or counts
			           // another miss; at the limit it shows the failure alert, ends scanning and
			           // stops the timer.
			           if(ConCntDown < ConCntMax)	{
				           // Ready: close the waiting dialog, call setmAutoReconnectScan with
				           // false as every other exit path does, stop polling, and show the
				           // firmware version that the new connection supplies.
				           if(TPMSMainActivity.getmState()==TPMSMainActivity.STATE_READY)	{
								ConRdyDlg.dismiss();
								TPMSMainActivity.setmAutoReconnectScan(false, true);           	
								stopCHKCONTimer();		
								runOnUiThread(new Runnable() 
						        { 
						            public void run() { 
						            	tv_MoreFWREV.setText("FW Version : "+ TPMSMainActivity.getfwrev());
						            } 
						        }); 
				           	}
				           else	{
				        	   // Only the first non-ready tick of a check requests scanning; later
				        	   // ticks just count.
				        	   if(mCHKCONOn == false)	{
				        		   // No connected ,then start scan
								    mCHKCONOn = true;
								    TPMSMainActivity.setmAutoReconnectScan(true, true);
				        	   }
				        	   ConCntDown += 1;
				           }
			           }
			           else	{
							// Limit reached: the failure alert is built on the UI thread, while
							// scanning is switched off and the timer stopped from this thread.
							ConRdyDlg.dismiss();
				   			runOnUiThread(new Runnable() 
				            { 
				                public void run() { 
                                	new AlertDialog.Builder(MoreSettingActivity.this)
                                    .setTitle(R.string.ota_ur_reconnect_title)
                                    .setMessage(R.string.ota_ur_reconnect_fail)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                                    {
                                        // Empty handler; the button only closes the alert.
                                        public void onClick(DialogInterface dialog, int whichButton) 
                                        {
                                            
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();  
				                } 
				            }); 
                             				   							   			   
			        	    TPMSMainActivity.setmAutoReconnectScan(false, true); 
				   			stopCHKCONTimer();		
			           	}
				   }
			   };
		   
		       // Delay 0 makes the first tick run at once; it then repeats every 500 ms until
		       // stopCHKCONTimer cancels it.
		       mCHKCONTimer.schedule(mCHKCONTimerTask, CHKCONDelay, CHKCONPeriod);
		    }
		}		   
	 
	    /**
	     * Safe to call from inside the timer task, as the ready and failure branches do. Both
	     * objects are nulled because a cancelled Timer cannot schedule again, and startCHKCONTimer
	     * only creates new ones when the fields are null.
	     */
	    private void stopCHKCONTimer()	{
	    	Log.d(TAG, "stopCHKCONTimer");
	    	// Resetting to 0 rather than 1 gives every later check one more tick than the first
	    	// one.
	    	ConCntDown = 0;
	    	if(mCHKCONTimer != null)	{
	    		mCHKCONTimer.cancel();
	    		mCHKCONTimer =null;
	    	}
	 
	    	if(mCHKCONTimerTask!=null)	{
	    		mCHKCONTimerTask.cancel();
	    		mCHKCONTimerTask=null;
	    	}  	
	    }
    
	/**
	 * Looks up every menu widget, sets their starting look from TPMSMainActivity state, and
	 * installs touch listeners. Most listeners dim the button to 0.5 on ACTION_DOWN, restore 0.8
	 * on cancel or outside, and act on ACTION_UP; returning true for those events keeps the rest
	 * of the gesture coming to the same listener.
	 */
	private void MoreMenuHandle()	{
        Log.d(TAG, "MoreMenuHandle");
 		
        // Widget
		btn_MoreSettingTPMS = (Button) findViewById(R.id.btn_MoreSettingTPMS);
		btn_MoreSensorLearn = (Button) findViewById(R.id.btn_MoreSensorLearn);
		btn_MoreTireRot = (Button) findViewById(R.id.btn_MoreTireRot);
		btn_MoreEngineer = (Button) findViewById(R.id.btn_MoreEngineer);			
		btn_MoreScreenWake = (Button) findViewById(R.id.btn_MoreScreenWake);	
		btn_MoreDB = (Button) findViewById(R.id.btn_MoreDB);
		btn_MoreOTA = (Button) findViewById(R.id.btn_MoreOTA);
		btn_EngToggle = (Button) findViewById(R.id.btn_EngToggle);			
		tv_MoreFWREV = (TextView) findViewById(R.id.tv_MoreFWREV);
		tv_MoreAPPREV = (TextView) findViewById(R.id.tv_MoreAPPREV);
		
		// Setting Opacity
		btn_MoreSettingTPMS.setAlpha(0.8F);
		btn_MoreSensorLearn.setAlpha(0.8F);
		btn_MoreTireRot.setAlpha(0.8F);
		
		// The check mark reflects the stored flag at creation; the listener keeps it in sync
		// afterwards.
		mScreenWake = TPMSMainActivity.getmScreenWake();
        if (mScreenWake)	{
        	btn_MoreScreenWake.setBackgroundResource(R.drawable.menu_80x800_checkup);
        }
        else	{
        	btn_MoreScreenWake.setBackgroundResource(R.drawable.menu_80x800_uncheck);
        }         
        btn_MoreScreenWake.setAlpha(0.8F);
        
		// The engineer entry is visible only when getmDebugData returns 1; otherwise it gets a
		// transparent background, no text and a text colour of 0xeaeaea, whose alpha byte is 0, so
		// nothing shows.
		if(TPMSMainActivity.getmDebugData() == 1)	{
			btn_MoreEngineer.setBackgroundResource(R.drawable.menu_up_80x800);
			btn_MoreEngineer.setAlpha(0.8F);	
			// 0xffeaeaea is the same light grey with alpha 0xff, fully opaque.
			btn_MoreEngineer.setTextColor(0xffeaeaea);
			btn_MoreEngineer.setText(R.string.MoreEngineer);	
		}
		else	{
	        btn_MoreEngineer.setBackgroundResource(android.R.color.transparent);
	        btn_MoreEngineer.setTextColor(0xeaeaea);
			btn_MoreEngineer.setText("");	
		}
		
		btn_MoreDB.setAlpha(0.8F);

        // Only the look depends on connect mode; the OTA touch handler itself gates on network,
        // device address and ready state.
        if(TPMSMainActivity.getmConnectMode())	{
        	btn_MoreOTA.setAlpha(0.8F);
        }
        else	{
		    btn_MoreOTA.setAlpha(0.5F);
        }
		
        tv_MoreFWREV.setAlpha(0.8F);
        // Initial firmware text; onResume or the reconnect check refresh it once a device is
        // ready.
        tv_MoreFWREV.setText("FW Version : "+ TPMSMainActivity.getfwrev());
		tv_MoreAPPREV.setAlpha(0.8F);
		
		btn_MoreSettingTPMS.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_MoreSettingTPMS ACTION_DOWN");
	                    v.setAlpha(0.5F);
	                    bRet = true;       
	                    break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                    v.setAlpha(0.8F);
	                    bRet = true;
	                    break; 
			            
	                // The release opens the TPMS settings screen; this screen stays on the back
	                // stack.
	                case MotionEvent.ACTION_UP:
	                    // Return to NORMAL Layout again
	                    v.setAlpha(0.8F);
						{
							Intent intent = new Intent(MoreSettingActivity.this, TPMSSettingActivity.class);			
							startActivity(intent); 
						}
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});
		
		btn_MoreSensorLearn.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_MoreSensorLearn ACTION_DOWN");
	                    v.setAlpha(0.5F);
	                    bRet = true;       
	                    break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                    v.setAlpha(0.8F);
	                    bRet = true;
	                    break; 
			            
	                case MotionEvent.ACTION_UP:
	                    // Return to NORMAL Layout again
	                    v.setAlpha(0.8F);
						{
							Intent intent = new Intent(MoreSettingActivity.this, SensorLearnActivity.class);					
							startActivity(intent); 
						}
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});
		
		btn_MoreTireRot.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_MoreTireRot ACTION_DOWN");
	                    v.setAlpha(0.5F);
	                    bRet = true;       
	                    break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                    v.setAlpha(0.8F);
	                    bRet = true;
	                    break; 
			            
	                case MotionEvent.ACTION_UP:
	                    // Return to NORMAL Layout again
	                    v.setAlpha(0.8F);
						{
							Intent intent = new Intent(MoreSettingActivity.this, TireRotateActivity.class);						
							startActivity(intent); 
						}
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});
		
		// Consumes its touch events without any action or visual change.
		btn_EngToggle.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_EngToggle ACTION_DOWN");
	                    bRet = true;       
	                    break; 
			            
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                case MotionEvent.ACTION_UP:
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});
		
		// Touches are consumed in both modes, but the press dimming and the launch of
		// EngineerActivity happen only when getmDebugData returns 1.
		btn_MoreEngineer.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_MoreEngineer ACTION_DOWN");
	                    if(TPMSMainActivity.getmDebugData() == 1)	{
	                    	v.setAlpha(0.5F);
	                    }
	                    bRet = true;       
	                    break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                    v.setAlpha(0.8F);
	                    bRet = true;
	                    break; 
			            
	                case MotionEvent.ACTION_UP:
	                    // Return to NORMAL Layout again
                        if(TPMSMainActivity.getmDebugData() == 1)	{
		                    v.setAlpha(0.8F);
                        
							Intent intent = new Intent(MoreSettingActivity.this, EngineerActivity.class);						
							startActivity(intent); 	
                        }
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});

		// Touch-down computes the opposite of the stored flag and shows the pressed image; the
		// release, cancel or outside event commits it. A gesture that ends in cancel therefore
		// still toggles the setting.
		btn_MoreScreenWake.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_MoreEngineer ACTION_DOWN");
	                    mScreenWake = TPMSMainActivity.getmScreenWake();
	                    btn_MoreScreenWake.setBackgroundResource(R.drawable.menu_80x800_checkdown);
	                    
	                    if(mScreenWake)	{
	                    	mScreenWake = false;
	                    }
	                    else	{
	                    	mScreenWake = true;
	                    }
	                    
	                    v.setAlpha(0.5F);
	                    bRet = true;       
	                    break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                // Writing the flag back to TPMSMainActivity lets onResume and other screens
	                // reapply it; the window flag changes only this activity's window immediately.
	                case MotionEvent.ACTION_UP:
	                    // Return to NORMAL Layout again
                        TPMSMainActivity.setmScreenWake(mScreenWake);
                        if(mScreenWake)	{
	                        btn_MoreScreenWake.setBackgroundResource(R.drawable.menu_80x800_checkup);
	    			        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } 
                        else	{
	                        btn_MoreScreenWake.setBackgroundResource(R.drawable.menu_80x800_uncheck);
	                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }                     
	                    
                        v.setAlpha(0.8F);
                        bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});
		
		// Release shows a warning when no network is connected; otherwise it opens the database
		// progress dialog and starts the log lookup.
		btn_MoreDB.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
		        switch (event.getAction())
		        { 
		            case MotionEvent.ACTION_DOWN:
		            	Log.d(TAG, "btn_MoreDB ACTION_DOWN");
		                v.setAlpha(0.5F);
		                bRet = true;       
		                break; 
		            case MotionEvent.ACTION_CANCEL: 
		            case MotionEvent.ACTION_OUTSIDE: 
		               	// After a cancelled press the button returns to the look set for the
		               	// current connect mode.
		               	if(TPMSMainActivity.getmConnectMode())	{
		                    v.setAlpha(0.8F);
		               	}
		               	else	{
		       		        v.setAlpha(0.5F);
		               	}
		                bRet = true;
		                break; 
		            
			        case MotionEvent.ACTION_UP:
			            // Return to NORMAL Layout again
	                    v.setAlpha(0.8F);
			            
					    // Check Network
						if(haveNetworkConnection()==false) 	{
						    new AlertDialog.Builder(MoreSettingActivity.this)
							    .setTitle(R.string.check_wifi_title)
							    .setMessage(R.string.check_wifi_msg)
							    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
							    {
							        public void onClick(DialogInterface dialog, int whichButton) 
							        {
							            
							        }
							    })
							    .setIcon(android.R.drawable.ic_dialog_alert)
							    .show();  
						}
						else	{
							// The dialog must exist before GetDBLogFile starts, because its thread
							// dismisses DownLoadDBDlg on every outcome except a malformed address.
							DownLoadDBDlg = ProgressDialog.show(MoreSettingActivity.this, getResources().getString(R.string.db_file_download_title), getResources().getString(R.string.db_file_download_msg), true);
					    	GetDBLogFile();
	                    }
						bRet = true;
		            break;   
		        }
		 
		         return bRet;
			}
		});
		
		// Release applies the connect-mode look, then checks the network; with a network, the OTA
		// fetch starts only when a device address is known and the connection is ready, otherwise
		// the press has no further effect.
		btn_MoreOTA.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
		        switch (event.getAction())
		        { 
		            case MotionEvent.ACTION_DOWN:
		            	Log.d(TAG, "btn_MoreOTA ACTION_DOWN");
		                v.setAlpha(0.5F);
		                bRet = true;       
		                break; 
		            case MotionEvent.ACTION_CANCEL: 
		            case MotionEvent.ACTION_OUTSIDE: 
		               	if(TPMSMainActivity.getmConnectMode())	{
		                    v.setAlpha(0.8F);
		               	}
		               	else	{
		       		        v.setAlpha(0.5F);
		               	}
		                bRet = true;
		                break; 
		            
			        case MotionEvent.ACTION_UP: 
		               	if(TPMSMainActivity.getmConnectMode())	{
		                    v.setAlpha(0.8F);
		               	}
		               	else	{
		       		        v.setAlpha(0.5F);
		               	}
		               	
					    // Check Network
						if(haveNetworkConnection()==false)	{
						    new AlertDialog.Builder(MoreSettingActivity.this)
							    .setTitle(R.string.check_wifi_title)
							    .setMessage(R.string.check_wifi_msg)
							    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
							    {
							        public void onClick(DialogInterface dialog, int whichButton) 
							        {
							            
							        }
							    })
							    .setIcon(android.R.drawable.ic_dialog_alert)
							    .show();  
					    		
						}
						else	{
							if(TPMSMainActivity.getmBDaddr()!=null)	{
								//Check if connected
								if(TPMSMainActivity.getmState()==TPMSMainActivity.STATE_READY)	{                   		
	                       			// The dialog is created before GetOTALogFile, whose thread
	                       			// dismisses it or updates its message.
	                       			DownLoadOtaDlg = ProgressDialog.show(MoreSettingActivity.this, getResources().getString(R.string.ota_file_download_title), getResources().getString(R.string.ota_file_download_msg), true);
	                       			GetOTALogFile();							
								}
							}
	                    }
						bRet = true;
		            break;   
		        }
		 
		         return bRet;
			}
		});
	
	}
	
	/**
	 * Walks every NetworkInfo and returns true when any one of type "WIFI" or "MOBILE" is
	 * connected. For example, with only an Ethernet link up both flags stay false and the result
	 * is false.
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}

		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Asks for any openable file with ACTION_GET_CONTENT; the answer arrives in onActivityResult
	 * under SELECT_FILE_REQ. When no app can handle that intent, it shows a list of file-browser
	 * apps and opens a viewer link for the chosen one.
	 */
	public void onSelectDBFileClicked(final View view) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		final PackageManager packageManager = getPackageManager();
		if (intent.resolveActivity(packageManager) != null) {
			startActivityForResult(intent, SELECT_FILE_REQ);
		} else {
			// List available Apps
			final LayoutInflater inflater = getLayoutInflater();
			final View customView = inflater.inflate( R.layout.app_file_browser, null);
			final ListView appsList = (ListView) customView.findViewById(android.R.id.list);
			appsList.setAdapter(new FileBrowserAppsAdapter(this));
           	appsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
           	// Preselects the first entry so OK has a position to use without the user tapping a
           	// row.
           	appsList.setItemChecked(0,true);
			new AlertDialog.Builder(this)
				.setTitle(R.string.dfu_alert_no_filebrowser_title)
		   		.setView(customView)
		   		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				})
		   		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						final int pos = appsList.getCheckedItemPosition();
						// getCheckedItemPosition returns -1 when nothing is checked, so OK then
						// just closes the dialog.
						if (pos >= 0) {
							// The list adapter's row order must match this string array's order,
							// because the row position indexes the array directly.
							final String query = getResources().getStringArray(R.array.dfu_app_file_browser_action)[pos];
							final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(query));
							startActivity(storeIntent);
						}
					}
				}).show();
		}
	}
	
	/**
	 * Runs on a new thread: reads the database log, keeps its last line as DBUrlFile, then chooses
	 * between downloading through DownLoadDBFiles, the "no update" alert and the server-failure
	 * alert.
	 */
	public void GetDBLogFile()  {
		Log.d(TAG, "GetDBLogFile " + DBUrlFolder+LogFile);
		new Thread() 
		{ 
			public void run() 
			{                                                                             
				try 
				{                          
                   	URL mUrl = new URL(DBUrlFolder+LogFile);
				    HttpURLConnection mURLc = (HttpURLConnection) mUrl.openConnection();
				    mURLc.setRequestMethod("GET");                                                                                                                                                                                                         
				    mURLc.setConnectTimeout(InterNetTimeOUt);
				    mURLc.connect();                                                                                                             
				    InputStream mIS = mURLc.getInputStream();
				    String str = "";
				    BufferedReader inbuf = new BufferedReader(new InputStreamReader(mIS));
				    // Each line overwrites the previous one, so only the last line of the log
				    // counts; an empty log keeps the existing DBUrlFile.
				    while ((str = inbuf.readLine()) != null)	{
						DBUrlFile = str;
						Log.d(TAG, "DBUrlFile " + DBUrlFile);
				    }
				    Log.d(TAG, "DBUrlFile " + DBUrlFile);
				    mIS.close();
				    mURLc.disconnect();
		
		       		// Check file name
		       		int i = DBUrlFile.lastIndexOf('.');
		       		String DBExt = DBUrlFile.substring(i+1);
		       		String mCarDBVersion = TPMSMainActivity.getmCarDBVersion();
	       			Log.d(TAG, "DBUrlFile ext " + DBExt);      		
	       			Log.d(TAG, "mCarDBVersion " + mCarDBVersion);
	       						
		       		// String.matches treats its argument as a regular expression over the whole
		       		// string, so the server name is the pattern here and its dots match any
		       		// character. Download when the extension is db and the stored version differs.
		       		if(DBExt.matches("db") && (!mCarDBVersion.matches(DBUrlFile)))	{
	       				// DownLoad
	       				DownLoadDBFiles(DBUrlFile);
		       		}	
	       			else 	{
	       					// Debug mode downloads anyway; otherwise an unchanged version gives
	       					// the "no update" alert and anything else, such as a non-db extension,
	       					// gives the server-failure alert.
	       					if(TPMSMainActivity.getmDebugData() == 1)	{
		       					DownLoadDBFiles(DBUrlFile);
					       		}
					       	else	{
				       			if(mCarDBVersion.matches(DBUrlFile))	{
				       				// No need to update
			       					DownLoadDBDlg.dismiss();
				       				DBUpdateNA();
				       			}
				       			else 	{
			       					// Server Fail
			       					DownLoadDBDlg.dismiss();
		       						DBServerFail();
				       			}
	       					}
	       				}		       		
		            
				} catch (MalformedURLException e) {
			    	
			     }
				catch (IOException e) {
			    	// Unreachable folder, timeout or read error: close the progress dialog and
			    	// report a server failure.
			    	Log.d(TAG, "Fail to open " + DBUrlFolder+LogFile);
			     	DownLoadDBDlg.dismiss();
	       			DBServerFail();
			    }
			              
			}                                                                                                                            
		}.start(); // Run the thread
	} 
	
	/**
	 * Streams the named file from DBUrlFolder into DBTmpFile in the app's external files folder,
	 * on a new thread with 256-byte reads, posting a progress message for each chunk. Only when
	 * the stream completes without an IOException does it reload the database and record the new
	 * version.
	 */
	public void DownLoadDBFiles(final String mDBUrlFile)	{
		Log.d(TAG, "DownLoadDBFiles " + DBUrlFolder + mDBUrlFile);
		new Thread() 
		{ 
			public void run() 
			{     		          
			    try {
			    	Log.d(TAG, "DownLoadDBFiles " + DBUrlFolder + mDBUrlFile);
	               	URL mUrl = new URL(DBUrlFolder + mDBUrlFile);  
	                HttpURLConnection mURLc = (HttpURLConnection) mUrl.openConnection();          
	                mURLc.setRequestMethod("GET");                                                                                                                                                                                         
				    mURLc.setConnectTimeout(InterNetTimeOUt);
	                mURLc.connect();
	                InputStream mIS = mURLc.getInputStream();
	                // getContentLength returns -1 when the length is unknown; the progress
	                // runnable checks for that value.
	                FileLength = mURLc.getContentLength();
	                DownLoadSize = 0;

					 String mWrFile = DBTmpFile;
	            	 String db_folder = MoreSettingActivity.this.getExternalFilesDir(null).getAbsolutePath()+ "/";
	            	 // Opens the target without append, so any earlier temporary database is
	            	 // overwritten from its first byte.
	            	 FileOutputStream fos=new FileOutputStream(db_folder+mWrFile);
	            	 byte[] buffer = new byte[256];
	            	 int read;
	            	 try {
	           		 while ((read = mIS.read(buffer)) != -1) {
	                	fos.write(buffer, 0, read);
	           		 	DownLoadSize += read;

	           		 	// One runnable per chunk: a 102400-byte file posts 102400 / 256 = 400
	           		 	// updates, each reading the shared counters when it runs.
	           		 	runOnUiThread(new Runnable() { 
				            public void run() { 
			                    if(FileLength != -1)	{
				                    DownLoadDBDlg.setMessage(" " + DownLoadSize + "/" + FileLength + " bytes");
		                    	}
		                    	else	{   
		                    		DownLoadDBDlg.setMessage("Received file size : " + DownLoadSize + " bytes");
		                    	}
		                    }
				        }); 	   
					}

	           		 fos.flush();
	            	 } finally {
			         fos.close();
	           		 mIS.close();
	                 mURLc.disconnect();
	            	 }
		             FileRdy = false;	
		             DownLoadDBDlg.dismiss();
		             // Reload first, then record the version, so the stored name changes only
		             // after updateCarDB has been called on the new file.
		             TPMSMainActivity.updateCarDB();
		             TPMSMainActivity.setmCarDBVersion(mDBUrlFile);
			     }
				catch (MalformedURLException e) {      	
			     }
				catch (IOException e) {
					Log.d(TAG, "Fail to open " + DBUrlFolder + mDBUrlFile);
			     	DownLoadDBDlg.dismiss();
	       			DBServerFail();
				}
		               
			} 
		}.start();
	}
	
	/**
	 * Posts the alert to the UI thread so worker threads can call it directly.
	 */
	private void DBUpdateNA()	{
		// No need to update
	  	runOnUiThread(new Runnable() { 
            public void run() { 
                new AlertDialog.Builder(MoreSettingActivity.this)
	               		.setIcon(android.R.drawable.ic_dialog_alert)
	               		.setTitle(R.string.db_update_na_title)
	               		.setMessage(R.string.db_update_na_msg)
		               	.setPositiveButton("OK", null)
		               	.show();
            } 
        });
	}
	
	/**
	 * Posts to the UI thread for the same reason as DBUpdateNA; the dialog has only an OK button.
	 */
	private void DBServerFail()	{
	  	runOnUiThread(new Runnable() { 
            public void run() { 
                new AlertDialog.Builder(MoreSettingActivity.this)
	               		.setIcon(android.R.drawable.ic_dialog_alert)
	               		.setTitle(R.string.db_server_fail_title)
	               		.setMessage(R.string.db_server_fail_msg)
		               	.setPositiveButton("OK", null)
		               	.show();
            } 
        });
	}
	
    /**
     * Copies a picked local file over DBTmpFile on the calling thread with 256-byte reads, then
     * closes DownLoadDBDlg. Returns true only when the copy and closes finish; any IOException is
     * logged and returns false, so the caller skips updateCarDB.
     */
    private boolean updateDBFiles(String mFilePath)	{
    	
    	try {
    	   	InputStream mIS = new FileInputStream (mFilePath);
    	   	String mWrFile = DBTmpFile;
	       	String db_folder = getExternalFilesDir(null).getAbsolutePath()+ "/";
	        FileOutputStream fos=new FileOutputStream(db_folder+mWrFile);
	        byte[] buffer = new byte[256];
	        int read;     	           		         		
	   		while ((read = mIS.read(buffer)) != -1) {   			
	   			fos.write(buffer, 0, read);
	   			mDBFileWrByte += read;
			}  
	   		
	   		fos.flush();
	        fos.close();
    	   	mIS.close();
            DownLoadDBDlg.dismiss();
            return true;
         } 
     	catch (IOException e) {
      	    Log.e("Exception", "updateDBFiles2 failed: " + e.toString());
            DownLoadDBDlg.dismiss();
            return false;
    	    }
                                
    	}	
    
	/**
	 * Same flow as GetDBLogFile but against OtaUrlFolder: reads the OTA log, keeps its last line
	 * as OtaUrlFile, then either calls GetOtaFilesThenOTA or closes the dialog with an alert.
	 */
	public void GetOTALogFile()  {
		Log.d(TAG, "GetOTALogFile " + DBUrlFolder+LogFile);
		new Thread() 
		{ 
			public void run() 
			{                                                                             
				try 
				{                          
                   	URL mUrl = new URL(OtaUrlFolder+LogFile); 
				    HttpURLConnection mURLc = (HttpURLConnection) mUrl.openConnection();
				    mURLc.setRequestMethod("GET");                                                                                                                                                                                                         
				    mURLc.setConnectTimeout(InterNetTimeOUt);
				    mURLc.connect();                                                                                                             
				    InputStream mIS = mURLc.getInputStream();
				    String str = "";

				    BufferedReader inbuf = new BufferedReader(new InputStreamReader(mIS));
				    // As with the database log, only the last line survives the loop.
				    while ((str = inbuf.readLine()) != null)	{
						OtaUrlFile = str;
				   		Log.d(TAG, "OtaUrlFile " + OtaUrlFile);
				    }
				    
				    Log.d(TAG, "OtaUrlFile " + OtaUrlFile);
				    mIS.close();
				    mURLc.disconnect();
		
		       		// Check file name
		       		int i = OtaUrlFile.lastIndexOf('.');
		       		String OTAExt = OtaUrlFile.substring(i+1);
		       		String OTAFileName = OtaUrlFile.substring(0,i);
				    
		       		String mOTAVersion = TPMSMainActivity.getmOTAVersion();
		       		String mfwrev = TPMSMainActivity.getfwrev();
	   				Log.d(TAG, "OtaUrlFile Name " + OTAFileName);
	       			Log.d(TAG, "OtaUrlFile ext " + OTAExt);      		
	       			Log.d(TAG, "mOTAVersion " + mOTAVersion);
	       			Log.d(TAG, "mfwrev " + mfwrev);
	       			
	       			// Debug Mode ,download any case
		       		if(TPMSMainActivity.getmDebugData() == 1)	{
	       				GetOtaFilesThenOTA(OtaUrlFile);
		       		}		
		       		else	{
			       		// Otherwise a hex file whose full name, used as a regular expression, does
			       		// not match the reported firmware revision is fetched; failing that, a
			       		// revision equal to the bare name gives "no update" and anything else a
			       		// server-failure alert.
			       		if(OTAExt.matches("hex") && (!mfwrev.matches(OtaUrlFile)))	{
		       				GetOtaFilesThenOTA(OtaUrlFile);
			       		}	
		       			else 	{
			       			if(mfwrev.matches(OTAFileName))	{
		       					// No need to update
		       					DownLoadOtaDlg.dismiss();
				  				OTAUpdateNA();
			       			}
			       			else {
		       					DownLoadOtaDlg.dismiss();
				  				OTAServerFail();
			       			}				       			
		       			}
		       		}	      
				} catch (MalformedURLException e) {    	
			     }
				catch (IOException e) {
			    	// Network or read failure: close the dialog and show the OTA server-failure
			    	// alert.
			    	Log.d(TAG, "Fail to open " + OtaUrlFolder+OtaUrlFile);
				    DownLoadOtaDlg.dismiss();
			   		OTAServerFail();
			    }
			              
			}                                                                                                                            
		}.start(); // Run the thread
	} 
	
	/**
	 * Downloads the hex file as text lines into private app storage under its own name, then hands
	 * over to OTAActivity. It must not be called while an earlier hex download is running, since
	 * both share FileRdy and the progress counters.
	 */
	public void GetOtaFilesThenOTA(final String mOtaUrlFile)	{
		Log.d(TAG, "GetOtaFilesThenOTA " + OtaUrlFolder + mOtaUrlFile);
		new Thread() 
		{ 
			public void run() 
			{                                                                             
				try 
				{                          
                   	URL mUrl = new URL(OtaUrlFolder+mOtaUrlFile);
				    HttpURLConnection mURLc = (HttpURLConnection) mUrl.openConnection();
				    mURLc.setRequestMethod("GET");                                                                                                                                                                                                         
				    mURLc.setConnectTimeout(InterNetTimeOUt);
				    mURLc.connect();                                                                                                             
				    InputStream mIS = mURLc.getInputStream();
				    String str = "";

				    BufferedReader inbuf = new BufferedReader(new InputStreamReader(mIS));
	                // Progress counts characters of each line without its terminator, while
	                // getContentLength counts bytes received, so the two totals need not agree.
	                FileLength = mURLc.getContentLength();
	                DownLoadSize = 0;
				    
				    while ((str = inbuf.readLine()) != null)	{
						// Each line is rewritten with CRLF; the first write truncates the file
						// because FileRdy was cleared beforehand, and later writes append.
						writeToFile(mOtaUrlFile,str+"\r\n");
			            DownLoadSize += str.length();
			            
	                    runOnUiThread(new Runnable() { 
				            public void run() { 
			                    if(FileLength != -1)	{
				                    DownLoadOtaDlg.setMessage(" " + DownLoadSize + "/" + FileLength + " bytes");
		                    	}
		                    	else	{   
		                    		DownLoadOtaDlg.setMessage("Received file size : " + DownLoadSize + " bytes");
		                    	}
		                    }
				        }); 	   		
					}
				    
			      	DownLoadOtaDlg.dismiss();
				    mIS.close();
				    mURLc.disconnect();
			             
			        // Clearing FileRdy lets the next hex download start with a truncating write.
			        FileRdy = false;
			        // Stops any reconnect polling and scanning before switching TPMSMainActivity
			        // into OTA mode.
			        stopCHKCONTimer();
			        TPMSMainActivity.setmAutoReconnectScan(false, true);
					Intent intent = new Intent(MoreSettingActivity.this, OTAActivity.class);						

					TPMSMainActivity.setmOTAMode(true);
					TPMSMainActivity.SetOTAMode();
					// The version is recorded before OTAActivity starts; the activity receives the
					// file name in its extras under the OTA_FILE key.
					TPMSMainActivity.setmOTAVersion(mOtaUrlFile);
	                Bundle mBundle = new Bundle();
	                mBundle.putString(OTA_FILE, mOtaUrlFile);
	                intent.putExtras(mBundle);
	                startActivity(intent); 
	                // This screen ends so that returning from OTAActivity does not land back on
	                // it.
	                finish();
		               
				} catch (MalformedURLException e) {      	
			     }
				catch (IOException e) {
			    	Log.d(TAG, "Fail to open " + OtaUrlFolder+mOtaUrlFile);
			       	DownLoadOtaDlg.dismiss();
					OTAServerFail();
			    }
			              
			}                                                                                                                            
		}.start(); // Run the thread
	} 
	
	/**
	 * Posted through runOnUiThread because GetOTALogFile calls it from its worker thread.
	 */
	private void OTAUpdateNA()	{
		// No need to update
	  	runOnUiThread(new Runnable() { 
            public void run() { 
                new AlertDialog.Builder(MoreSettingActivity.this)
	               		.setIcon(android.R.drawable.ic_dialog_alert)
	               		.setTitle(R.string.ota_update_na_title)
	               		.setMessage(R.string.ota_update_na_msg)
		               	.setPositiveButton("OK", null)
		               	.show();
            } 
        });
	}
	
	/**
	 * Same pattern as OTAUpdateNA, with the server-failure texts.
	 */
	private void OTAServerFail()	{
	  	runOnUiThread(new Runnable() { 
            public void run() { 
                new AlertDialog.Builder(MoreSettingActivity.this)
	               		.setIcon(android.R.drawable.ic_dialog_alert)
	               		.setTitle(R.string.ota_server_fail_title)
	               		.setMessage(R.string.ota_server_fail_msg)
		               	.setPositiveButton("OK", null)
		               	.show();
            } 
        });
	}
	
    /**
     * Writes one piece of text to an app-private file, opening and closing the file on every call.
     * The first call after FileRdy is cleared truncates; later calls append. Write errors are only
     * logged, so the caller keeps going.
     */
    private void writeToFile(final String mWrFile, final String data)	{
		 try {
			    OutputStream OS;
				if(FileRdy ==false)	{
		    	   FileRdy = true;  		
			       OS = openFileOutput(mWrFile, Context.MODE_PRIVATE);
			    }
			    else	{
			       OS = openFileOutput(mWrFile, Context.MODE_APPEND);
			    }  		    	
			    
			    // Uses the platform default charset; the hex content is plain ASCII text.
			    OutputStreamWriter OSWriter = new OutputStreamWriter(OS);
			    OSWriter.write(data);
			    OSWriter.flush();
			    OSWriter.close();
				OS.close();
		}
		catch (IOException e) {
		   Log.e("Exception", "File write failed: " + e.toString());
		} 
		         
    }
	/**
	 * Tab buttons act on ACTION_DOWN rather than on release. Home brings an existing main screen
	 * to the front; theme, car owner and product open their screens and finish this one; more and
	 * back both go through onBackPressed.
	 */
	private void TabBarHandle()	{

        Log.d(TAG, "TabBarHandle");
        
        Button btn_home = (Button)findViewById(R.id.btn_home);
        Button btn_theme = (Button)findViewById(R.id.btn_theme);
        Button btn_carowner = (Button)findViewById(R.id.btn_carowner);
        Button btn_product = (Button)findViewById(R.id.btn_product);
        Button btn_more = (Button)findViewById(R.id.btn_more);
        Button btn_back = (Button)findViewById(R.id.btn_back); 
		               
        btn_home.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_home ACTION_DOWN");
		               	Intent intent = new Intent(MoreSettingActivity.this, TPMSMainActivity.class);
	        			// REORDER_TO_FRONT moves an existing TPMSMainActivity instance to the top
	        			// of the task instead of stacking a new one.
	        			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		               	startActivity(intent); 
		               	finish();
		                bRet = true; 
		               	break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                    bRet = true;
	                    break; 
			            
	                case MotionEvent.ACTION_UP:
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});
		
		btn_theme.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_theme ACTION_DOWN");
		               	Intent intent = new Intent(MoreSettingActivity.this, ThemeActivity.class);
		               	startActivity(intent); 
		               	finish();
	                    bRet = true; 
		               	break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                    bRet = true;
	                    break; 
			            
	                case MotionEvent.ACTION_UP:
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});

		btn_carowner.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_carowner ACTION_DOWN");
		               	Intent intent = new Intent(MoreSettingActivity.this, CarOwnerActivity.class);
		               	startActivity(intent); 
		               	finish();
	                    bRet = true; 
		               	break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                    bRet = true;
	                    break; 
			            
	                case MotionEvent.ACTION_UP:
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});
			
		btn_product.setOnTouchListener(new View.OnTouchListener()	{
			public boolean onTouch(View v, MotionEvent event) {
				boolean bRet = false;
		            
	            switch (event.getAction())
	            { 
	                case MotionEvent.ACTION_DOWN:
	                	Log.d(TAG, "btn_product ACTION_DOWN");
		               	Intent intent = new Intent(MoreSettingActivity.this, ProductActivity.class);
		               	startActivity(intent); 
		               	finish();
	                    bRet = true; 
		               	break; 
	                case MotionEvent.ACTION_CANCEL: 
	                case MotionEvent.ACTION_OUTSIDE: 
	                    bRet = true;
	                    break; 
			            
	                case MotionEvent.ACTION_UP:
	                    bRet = true;
	                    break;   
	            }
	 
	            return bRet;
		    }
		});
	    		
        btn_more.setOnTouchListener(new View.OnTouchListener()	{
	    	public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
	            
			switch (event.getAction())
	            	{ 
	                	case MotionEvent.ACTION_DOWN:
	                		Log.d(TAG, "btn_more ACTION_DOWN");
		               		// Routes through onBackPressed so scanning and the poll timer are
		               		// stopped before leaving.
		               		onBackPressed();
	                    		bRet = true; 
		               		break; 
	                	case MotionEvent.ACTION_CANCEL: 
	                	case MotionEvent.ACTION_OUTSIDE: 
	                    		bRet = true;
	                    		break; 
			            
	                	case MotionEvent.ACTION_UP:
	                    		bRet = true;
	                    		break;   
	            	}
	 
	            	return bRet;
		    	}
		});

        btn_back.setOnTouchListener(new View.OnTouchListener()	{
	    	public boolean onTouch(View v, MotionEvent event) {
			boolean bRet = false;
	            
			switch (event.getAction())
	            	{ 
	                	case MotionEvent.ACTION_DOWN:
	                		Log.d(TAG, "btn_back ACTION_DOWN");
		               		onBackPressed();
		               		
	                   		bRet = true; 
		               		break; 
				
                		case MotionEvent.ACTION_CANCEL: 
                		case MotionEvent.ACTION_OUTSIDE: 
                    			bRet = true;
                    			break; 
			            
	                	case MotionEvent.ACTION_UP:
	                    		bRet = true;
	                    		break;   
	            	}
	 
	            	return bRet;
		    	}
		});		
	
	   		            
    }
	
    /**
     * Applies the theme background id held by TPMSMainActivity; it runs in onCreate and in
     * onResume, so a theme changed on another screen shows when this one returns.
     */
    private void updateBackground() {

   	 	int mBackgroundImg = TPMSMainActivity.getBackgroundImg();
        Log.d(TAG, "updateBackground" + mBackgroundImg);
	    CurrentView.setBackgroundResource(mBackgroundImg);
	    
	}
	
    /**
     * Called when the file picker returns. A selected .db file is copied into the application's temporary database file.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the file picker's request code is handled. A file-scheme result with a db extension
        // is copied synchronously into DBTmpFile and then reloaded; other URI schemes, extensions
        // or cancelled picks do nothing beyond logging.
        switch (requestCode) {
			case SELECT_FILE_REQ:
				Log.d(TAG, "SELECT_FILE_REQ");
		  		// clear previous data
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    mDBFilePath = null;

                    final Uri uri = data.getData();

                    if (uri.getScheme().equals("file")) {
                        // the direct path to the file has been returned
                        final String path = uri.getPath();
                        mDBFilePath = path;
                       	// MimeTypeMap extracts the extension from the path, and the comparison
                       	// ignores case, so "/storage/cars.DB" counts as a database file.
                       	misDBFile = MimeTypeMap.getFileExtensionFromUrl(path).equalsIgnoreCase("db");
                        Log.i(TAG, "SELECT_FILE_REQ : " + mDBFilePath);
                        if(misDBFile)	{
							DownLoadDBDlg = ProgressDialog.show(MoreSettingActivity.this, getResources().getString(R.string.db_file_download_title), getResources().getString(R.string.db_file_download_msg), true);
				       		// updateCarDB runs only when updateDBFiles reports a complete copy.
				       		if (updateDBFiles(mDBFilePath))
						    TPMSMainActivity.updateCarDB();
                        }
                    }
                }
                else	{
                		Log.e(TAG, "File open fail!");
                	}
		         		
                break;
            default:
            		Log.e(TAG, "wrong requst Code");
            	}
    }

    @Override
	public void onResume()	{
	   super.onResume();
        Log.d(TAG, "onResume");
	   // Ensures the next hex download starts with a truncating write.
	   FileRdy = false;	
	   updateBackground();
	   // Only adds the keep-screen-on flag; clearing it happens in the screen-wake toggle.
	   if(TPMSMainActivity.mScreenWake)	{
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       }
        
       Log.d(TAG, "onResume 50");
	   // In connect mode without a ready device, the reconnect check runs and refreshes the
	   // firmware text itself when the device is ready; otherwise the text is refreshed at once.
	   if((TPMSMainActivity.getmState()!=TPMSMainActivity.STATE_READY)&&TPMSMainActivity.getmConnectMode())	{
	   	   CheckConnectionRdy();
	   }
	   else	{	
	    	tv_MoreFWREV.setText("FW Version : "+ TPMSMainActivity.getfwrev());
	    }
		
    }    

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
    	// The timer stops first so no tick runs against dialogs or views being released.
    	stopCHKCONTimer();
    	DownLoadOtaDlg = null;
    	ConRdyDlg = null;

        // Detaches every drawable callback under the root layout so the views can be freed;
        // System.gc is only a request to the runtime.
        unbindDrawables(findViewById(R.id.layout_MoreSetting));
        System.gc();
		 super.onDestroy();
    }

	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView is skipped because it does not support removeAllViews and would throw.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
		return;
	}
	
	/* Override Function */
	@Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        
    	// Leaving the screen ends scanning and polling, then opens MoreActivity before the default
    	// handling finishes this activity.
    	TPMSMainActivity.setmAutoReconnectScan(false, true);
    	stopCHKCONTimer();
		Intent intent = new Intent(MoreSettingActivity.this, MoreActivity.class);		
		startActivity(intent); 

        super.onBackPressed();
    }
	
    /**
     * Background task that downloads the database file and then opens it.
     */
    private class DatabaseDownloadTask extends AsyncTask<Context, Integer, Boolean> {

		/**
		 * Shows a horizontal 0–100 progress dialog that cannot be cancelled and keeps the screen
		 * on during the download.
		 */
		protected void onPreExecute() {
		    mProgressDialog = new ProgressDialog(MoreSettingActivity.this);
		    mProgressDialog.setTitle(getString(R.string.db_file_download_title));
		    mProgressDialog.setMessage(getString(R.string.db_file_download_msg));
		    mProgressDialog.setIndeterminate(false);
		    mProgressDialog.setMax(100);
		    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    mProgressDialog.setCancelable(false);
		    mProgressDialog.show();
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
    	@Override
    	protected Boolean doInBackground(Context... params) {

    		try {
    			// Creates the external files folder if needed, fetches DB_DOWNLOAD_PATH with
    			// 5-second connect and read timeouts, writes to temp.db and renames it only after
    			// a complete write, so an interrupted download never takes the final name.
    			final String db_folder =
    				MoreSettingActivity.this.getExternalFilesDir(null).getAbsolutePath() + "/";
    	
    			if (DEBUG) { Log.d("DatabaseDownloadTask", "doInBackground " + db_folder); }
    			
    			File dbDownloadPath = new File(db_folder);
    			if (!dbDownloadPath.exists()) {
    				if (DEBUG) { Log.d("DatabaseDownloadTask", "mkdirs" + db_folder); }
    				dbDownloadPath.mkdirs();
    			}
    			
    			final HttpParams httpParameters = new BasicHttpParams();
    			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
    			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
    			final DefaultHttpClient client = new DefaultHttpClient(httpParameters);
    			final HttpGet httpGet = new HttpGet(DB_DOWNLOAD_PATH);
    			if (DEBUG) { Log.d("DatabaseDownloadTask", "HttpGet " + httpGet.getURI().getPath()); }
    	
    			InputStream is = null;
    			try {
    				final HttpResponse response = client.execute(httpGet);
    				if (response.getStatusLine().getStatusCode() != 200) {
    					// A non-200 status returns null, which onPostExecute treats as a failure
    					// because it tests with Boolean.TRUE.equals.
    					return null;
    				} else {
    					is = response.getEntity().getContent();
    					long downloadSize = response.getEntity().getContentLength();
    					
    					if (DEBUG) { Log.d("DatabaseDownloadTask", "FileOutputStream " + db_folder + "temp.db"); }
    					FileOutputStream fos = new FileOutputStream(db_folder.concat("temp.db"));
    					int read;
    					long downloadedAlready = 0;
    					byte[] buffer = new byte[256];
    					
    					while ((read = is.read(buffer)) != -1) {
    						fos.write(buffer, 0, read);
    						downloadedAlready += read;
    						// Percent of the reported length; after 51200 of 204800 bytes the bar
    						// is set to 51200 × 100 / 204800 = 25.
    						publishProgress((int) ((downloadedAlready * 100) / downloadSize));
    					}
    					
    					fos.flush();
    					fos.close();
    					is.close();
    
    					File tempFile = new File(db_folder.concat("temp.db"));
    					tempFile.renameTo(new File(db_folder.concat(DATABASE_NAME)));
                        return true;
    				}
    			} catch (Exception e) {
    				// Any failure during the transfer closes the input stream when it was opened
    				// and falls through to return false.
    				if (is != null) {
    					try {
    						is.close();
    					} catch (IOException ex) {
    						// Ignore
    					}
    				}
    			}
    		} catch (Exception e) {
    			if (DEBUG) { Log.d("DatabaseDownloadTask", "doInBackground Exception" + e.getMessage()); }
    		}
    		return false;
    	}
    	
		/**
		 * Ignored once the dialog has been dismissed or cleared.
		 */
		protected void onProgressUpdate(Integer... values) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
            	mProgressDialog.setProgress(values[0]);
        	}
		}
    	
    	protected void onPostExecute(Boolean result) {
    		if (DEBUG) { Log.d("DatabaseDownloadTask", "onPostExecute " + result); }
    		
    		if (mProgressDialog != null) {
    			mProgressDialog.dismiss();
    			mProgressDialog = null;
    		}
		    
    		// After a successful download a fresh DatabaseOpenTask checks for the file, receiving
    		// this activity as its Context.
    		if (Boolean.TRUE.equals(result)) {
    			Toast.makeText(MoreSettingActivity.this,
                        getString(R.string.db_file_download_success), Toast.LENGTH_LONG).show();
    			mDatabaseOpenTask = new DatabaseOpenTask();
    			mDatabaseOpenTask.execute(MoreSettingActivity.this);
        	} else {
        		Toast.makeText(getApplicationContext(),
                        getString(R.string.db_file_download_fail), Toast.LENGTH_LONG).show();
        	}
    	}
    }
    
    /**
     * Setup and background task responsible for opening Application database
     */
    private class DatabaseOpenTask extends AsyncTask<Context, Void, Database> {
    	
    	@Override
    	protected Database doInBackground(Context... ctx) {
    		// Deletes the database file and then its folder under the external storage root
    		// (File.delete removes a folder only when it is empty), then builds a Database from
    		// ctx[0] when the expected file exists in Database.getDatabaseFolder(). Any exception
    		// yields null.
    		Database database = null;
    		try {
    	    	
    			final String externalBaseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    			if (DEBUG) { Log.d("DatabaseOpenTask", "doInBackground externalBaseDir " + externalBaseDir); }
    			File oldFolder =
    				new File(Environment.getExternalStorageDirectory().getAbsolutePath()
    						+ "/" + SD_CARD_FOLDER + "/");
    			
    			if (DEBUG) { Log.d("DatabaseOpenTask", "doInBackground oldFolder " + oldFolder); }
    			
    			File oldFile = new File(oldFolder, DATABASE_NAME + ".db");
    			if (oldFile.exists()) {
    				// Delete old database file
    				oldFile.delete();
    			}
    			
    			if (oldFolder.exists()) {
    				// Delete old database folder
    				oldFolder.delete();
    			}
    			
    			if (DEBUG) { Log.d("DatabaseOpenTask", "doInBackground newDB " + Database.getDatabaseFolder()); }
    			File newDB =
    				new File(Database.getDatabaseFolder() + DATABASE_NAME + ".db");
    			if (DEBUG) { Log.d("DatabaseOpenTask", "Database " + newDB.exists()); }
    			
    			// ctx[0] must be a Context; the caller passes the activity.
    			database =  newDB.exists() ? new Database(ctx[0]) : null;
    		} catch (Exception e) {
    		}
    		
    		return database;
    	}
    	
	    protected void onPreExecute() {
	    	mProgressDialog = ProgressDialog.show(MoreSettingActivity.this,
	    			getString(R.string.db_load_title), getString(R.string.db_load_msg),
	        		true);
    	}
    	
    	protected void onPostExecute(Database newDB) {
    		if (mProgressDialog != null) {
    			mProgressDialog.dismiss();
    			mProgressDialog = null;
    		}
		    
    		// Without a database the user must choose: download starts a new DatabaseDownloadTask,
    		// cancel finishes this activity. The dialog cannot be dismissed any other way.
    		if (newDB == null) {
    			AlertDialog.Builder downloadDatabase = new AlertDialog.Builder(MoreSettingActivity.this);
    			downloadDatabase.setTitle(getString(R.string.db_file_download_title));
    			downloadDatabase.setCancelable(false);
        		downloadDatabase.setMessage(getString(R.string.db_file_download_msg));
        		downloadDatabase.setPositiveButton(
        			getString(R.string.db_download), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.dismiss();
        					mDatabaseDownloadTask = new DatabaseDownloadTask();
        	        		mDatabaseDownloadTask.execute();
        				}
        			});
        		downloadDatabase.setNegativeButton(
        				getString(R.string.cancel), new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int id) {
        						dialog.dismiss();
        						finish();
        					}
        				});
        		downloadDatabase.show();
        	}
    	}
    }
	
}
