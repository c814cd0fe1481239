/*
 * Runs a firmware upload to a Bluetooth device through a bound OTAService, as a state machine held
 * in mState and advanced by setUiState. onCreate enters OTA_WAIT_SPSOFF, where a one-second Timer
 * polls TPMSMainActivity's state until it matches OTA_SERVICE_CHECK. It then closes that
 * activity's service, binds OTAService and registers a local broadcast receiver, and connects to
 * the stored address. Broadcasts from the service move the state to STATE_READY, where the file is
 * opened and upload is enabled. Progress, error and completion broadcasts then drive the progress
 * bar and the dialogs, which either reset the device or leave through onBackPressed.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.orange.orangep428.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the loader callbacks so that a picked 'content' URI can be resolved to a display
 * name, size and path off the main thread.
 */
public class OTAActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	 private static final boolean DEBUG = true;
	 private static final String TAG = "OTA";
	 /**
	  * Starts at OTA_INI, but onCreate switches it to OTA_WAIT_SPSOFF before the first setUiState
	  * call. The broadcast receiver, the dialogs and the Timer thread all read or write it.
	  */
	 private int mState = OTA_INI;
	 /**
	  * Stays null until onServiceConnected and is cleared again on unbind or when the service
	  * disconnects. Most methods below dereference it, so they must run after the service is
	  * bound.
	  */
	 private OTAService mService = null;
	 
	 /**
	  * The request codes keep the results of the device list, direct-connect, Bluetooth-enable and
	  * file-picker activities apart in onActivityResult.
	  */
	 private static final int REQUEST_SELECT_DEVICE = 1;
	 private static final int REQUEST_SCAN_DEVICE = 2;
     private static final int REQUEST_ENABLE_BT = 3;
     private BluetoothDevice mDevice = null;
     private BluetoothAdapter mBtAdapter = null;
     /**
      * This key carries the picked URI from onActivityResult to onCreateLoader in the loader's
      * argument bundle.
      */
     private static final String EXTRA_URI = "uri";
     private static final int SELECT_FILE_REQ = 4;
     
	 /**
	  * The state values run from 20 to 30. OTA_SERVICE_CHECK (26) is also compared against the
	  * value returned by TPMSMainActivity.getmState().
	  */
	 private static final int OTA_WAIT_SPSOFF = 20;
     private static final int OTA_INI = 21;
     private static final int OTA_SERVICE_RDY = 22;
     private static final int OTA_SCAN = 23;
     private static final int OTA_CONNECT=24;
     private static final int OTA_PROFILE_CONNECTING=25;
     private static final int OTA_SERVICE_CHECK = 26;
     private static final int OTA_PROFILE_CONNECTED=27;
     private static final int OTA_PROFILE_DISCONNECTED=28;
     private static final int STATE_READY = 29;
     private static final int OTA_FILE_TX_START = 30;

     ViewSwitcher OTAModeSwitcher;
	 
     private String mBDname;
     private String mOTABDaddr;
	 /**
	  * Holds the root layout whose background updateBackground replaces. It is static, so it
	  * refers to the view of the most recently created instance.
	  */
	 private static View CurrentView;
	 private Button btn_otafile,btn_otaupload,btn_userotaupload;
	 private int mPercentage = 0;
	 /**
	  * Set to true once the user confirms one of the final dialogs, and cleared on
	  * OTA_PROFILE_CONNECTED. On disconnect it decides between leaving at once and showing the
	  * timeout dialog.
	  */
	 private boolean mOtaUserChk = false;
	 /**
	  * Refreshed from the service on every progress broadcast and used as the divisor of the
	  * percentage.
	  */
	 private long mFileSize = 0;
	 private LinearLayout mOTAFileFrame,mOTAUploadFrame;
	 private TextView mFileNameView,mFileSizeView,mFileStatusView;
	 private static TextView mOtaUploadStatus;
	 private ProgressBar mOtaUploadPB;
	 private String mFilePath;
	 /**
	  * Gates onUploadClicked. It is set together with misHexFile by the extension check and
	  * cleared when the file cannot be opened or the loader is reset.
	  */
	 private boolean mStatusOk;
	 
	 private Timer mSPPOFFTimer = null;
	 private TimerTask mSPPOFFTimerTask = null;
	 /**
	  * The first Timer tick only sets this flag, so the state is re-checked from the second tick
	  * onward.
	  */
	 private boolean mSPPOFFTimerIni = false;
	 private static final int SPPOFFDelay = 0;
	 /**
	  * With a delay of 0 and a period of 1000 ms, the first tick fires at once and only arms the
	  * flag. setUiState then runs at about 1 s, 2 s, and so on until the wait ends.
	  */
	 private static final int SPPOFFPeriod = 1000;
	 
	 /**
	  * Overwritten in onCreate by the name passed in the launching intent.
	  */
	 private String OtaFile = "OtaFile.hex";
	 private boolean misHexFile = false;
	 
	 /**
	  * Each status dialog stays null until it is first shown and is never reset afterwards. If any
	  * of the four status dialogs is non-null, the disconnect timeout dialog is not shown.
	  */
	 private AlertDialog OtaStatusDlgOK = null;
	 private AlertDialog OtaStatusDlgFail = null;
	 private AlertDialog OtaStatusDlgCancel = null;
	 private AlertDialog OtaStatusDlgStop = null;
	 private AlertDialog ConnectOtaDlg = null;
	 /**
	  * A value of 1 selects the engineering button bar and the magenta highlight on transfer
	  * errors. Any other value selects the user bar.
	  */
	 private int mEngMode = 0;
	 /**
	  * Keeps the connecting progress dialog from being shown more than once while the Timer keeps
	  * calling setUiState. STATE_READY clears it when it dismisses the dialog.
	  */
	 private boolean OtaConnectingMsgOn	= false;

	 @Override
     protected void onCreate(Bundle savedInstanceState) {
         
         super.onCreate(savedInstanceState);
         // The layout must be set before any findViewById call, including the one that fills
         // CurrentView, which updateBackground needs.
         setContentView(R.layout.activity_ota);
         CurrentView = findViewById(R.id.layout_OTA);
         // The launching intent must carry extras, and the name has to be read before
         // OTAModeHandle writes it into the file name view.
         OtaFile = this.getIntent().getExtras().getString(MoreSettingActivity.OTA_FILE);
         Log.i(TAG, "onCreate " + OtaFile);
         updateBackground();
         OTAModeHandle();
         TabBarHandle();

         
         final BluetoothManager mbluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
         mBtAdapter = mbluetoothManager.getAdapter();
         // The address and name come from static getters of the main activity. With a null
         // address, OTA_CONNECT only logs and the connection never starts.
         mOTABDaddr = TPMSMainActivity.getmOTABDaddr();
         mBDname = TPMSMainActivity.getmBDname();
         
         Log.d(TAG, "onCreate mBDaddr"+ mOTABDaddr);
         Log.d(TAG, "onCreate mBDname"+ mBDname);
         
         // Entering this state either moves straight on to binding the service or starts the
         // polling Timer and the connecting dialog.
         mState = OTA_WAIT_SPSOFF;
         setUiState();
     }
	 
	/**
	 * Shows one of the two button bars according to the engineering mode, caches the views, and
	 * starts with both the file and upload frames dimmed and disabled until STATE_READY enables
	 * them.
	 */
	private void OTAModeHandle(){
		Log.d(TAG, "OTAModeHandle");
		mEngMode = TPMSMainActivity.getmDebugData();
		OTAModeSwitcher = (ViewSwitcher)findViewById(R.id.OTAModeSwitcher);
		if (mEngMode == 1){
			OTAModeSwitcher.setDisplayedChild(OTAModeSwitcher.indexOfChild(findViewById(R.id.OTAModeBar)));
		} else {
			OTAModeSwitcher.setDisplayedChild(OTAModeSwitcher.indexOfChild(findViewById(R.id.UserOTAModeBar)));
		}

		mOTAFileFrame = (LinearLayout)findViewById(R.id.OTAFileFrame);
		mFileNameView = (TextView) findViewById(R.id.tv_OtaFileName);
		mFileSizeView = (TextView) findViewById(R.id.tv_OtaFileSize);
		mFileStatusView = (TextView) findViewById(R.id.tv_OtaFileStatus);
		mFileNameView.setText(OtaFile);
		btn_otafile = (Button) findViewById(R.id.btn_otafile);
		btn_otaupload = (Button) findViewById(R.id.btn_otaupload);
		btn_userotaupload = (Button) findViewById(R.id.btn_userotaupload);
		FileSelectEnable(false);

		mOTAUploadFrame = (LinearLayout)findViewById(R.id.OTAUploadFrame);
		mOtaUploadStatus = (TextView) findViewById(R.id.tv_OtaUploadStatus);
		mOtaUploadPB =(ProgressBar)findViewById(R.id.OtaUploadPB);
		UploadEnable(false);
		
		((Button)findViewById(R.id.btn_otafile)).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				// ACTION_DOWN dims the button to show the press. ACTION_UP restores the alpha,
				// runs the action, and falls through to the shared case that marks the event as
				// handled.
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
			        {
			        	Log.d(TAG,"btn_otafile ACTION_DOWN");
			        	btn_otafile.setAlpha((float) 0.5);
			        	ret = true;
			        	break;
			        }
					case MotionEvent.ACTION_UP:
						btn_otafile.setAlpha((float) 0.8);
						// The picker's result comes back through onActivityResult with
						// SELECT_FILE_REQ.
						onSelectFileClicked(v);
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						{
							ret = true;
						}
					break;
				}     
				return ret;
			}
		});
		
		((Button)findViewById(R.id.btn_otaupload)).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
			        {
			        	Log.d(TAG,"btn_otaupload ACTION_DOWN");
			        	btn_otaupload.setAlpha((float) 0.5);
			        	ret = true;
			        	break;
			        }
					case MotionEvent.ACTION_UP:
						btn_otaupload.setAlpha((float) 0.8);
						// Both upload buttons call the same handler, so a tap either starts the
						// transfer or asks to cancel it, depending on mState.
						onUploadClicked(v);
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						{
							ret = true;
						}
					break;
				}     
				return ret;
			}
		});
	
		((Button)findViewById(R.id.btn_userotaupload)).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:
			        {
			        	Log.d(TAG,"btn_userotaupload ACTION_DOWN");
			        	btn_userotaupload.setAlpha((float) 0.5);
			        	ret = true;
			        	break;
			        }
					case MotionEvent.ACTION_UP:
						btn_userotaupload.setAlpha((float) 0.8);
						onUploadClicked(v);
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						{
							ret = true;
						}
					break;
				}     
				return ret;
			}
		});
		
	}
	
	/**
	 * Opens a content picker for hex files. If no activity can handle the request, it shows a
	 * dialog listing file browser apps instead, and OK opens the action string at the checked
	 * index of dfu_app_file_browser_action.
	 */
	public void onSelectFileClicked(final View view) {
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("file/*.hex"); // hex files

		// The result of selecting a file will be handled in onActivityResult(...)
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (intent.resolveActivity(getPackageManager()) != null)
			startActivityForResult(intent, SELECT_FILE_REQ);
		else {
			// Alert the user that no file manager is installed and offer a list of file browser apps.
			final View appView = getLayoutInflater().inflate(R.layout.app_file_browser, null);
			final ListView appsList = (ListView) appView.findViewById(android.R.id.list);
			appsList.setAdapter(new FileBrowserAppsAdapter(this));
			appsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Pre-checking the first entry gives getCheckedItemPosition a valid index when OK is
			// pressed without a selection.
			appsList.setItemChecked(0, true);

			new AlertDialog.Builder(this).setTitle(R.string.dfu_alert_no_filebrowser_title).setView(appView)
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							final int position = appsList.getCheckedItemPosition();
							if (position >= 0) {
								// The string array is indexed by the adapter position, so the
								// array entries must follow the same order as
								// FileBrowserAppsAdapter.
								final String action = getResources().getStringArray(R.array.dfu_app_file_browser_action)[position];
								final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
								startActivity(storeIntent);
							}
						}
					}).show();
		}
	}
	
	/**
	 * Works as a toggle. During a transfer (OTA_FILE_TX_START) it opens the cancel dialog, in
	 * STATE_READY it starts the transfer, and in any other state it only calls showMessage.
	 */
	public void onUploadClicked(final View view) {
		Log.d(TAG, "onUploadClicked " + mState);
		if(!mStatusOk){
			showMessage(R.string.OtaFileStatusInvalidMessage);
			return;
		} else {
			if(mState == OTA_FILE_TX_START){
				UploadCancelHandle();
			} else if (mState == STATE_READY){
				Log.d(TAG, "onUploadClicked start");
				// mState stays STATE_READY until the service broadcasts OTA_FILE_TX_START, so the
				// button only starts acting as cancel after that broadcast.
				mService.startDFU();
				mOtaUploadStatus.setText("0 %");
				// Relabels both upload buttons as cancel and locks the file button so the file
				// cannot change mid-transfer. UploadEnable restores the upload label.
				btn_otaupload.setText(R.string.dfu_action_upload_cancel);
				btn_userotaupload.setText(R.string.dfu_action_upload_cancel);
				btn_otafile.setAlpha((float) 0.5);
				btn_otafile.setEnabled(false);
			} else {
				showMessage("DFU device is not connected with phone");
				return;
			}
		}
	}
	
	/**
	 * Runs on STATE_READY to load the file named by the launching intent, show its name, size and
	 * status, and hand a stream to the service.
	 */
	private void CheckOTAFile(){
		Log.d(TAG, "CheckOTAFile " + OtaFile);
		// Create a new file object from external dir
		final File newFile = new File(this.getExternalFilesDir(null), OtaFile);
		
		mFilePath = OtaFile;
		
		mFileNameView.setText(newFile.getName());
		mFileSizeView.setText(getString(R.string.OtaFileSize, newFile.length()));
		
		// The check is on the extension only. For example, "OtaFile.hex" gives "hex" and passes,
		// while "fw.bin" or a name with no extension gives a mismatch and disables upload.
		misHexFile = mStatusOk = MimeTypeMap.getFileExtensionFromUrl(OtaFile).equalsIgnoreCase("HEX");
		mFileStatusView.setText(misHexFile ? R.string.OtaFileStatusOk : R.string.OtaFileStatusInvalid);
		UploadEnable(misHexFile);
		
		try {
			// openFileInput reads from the app's private files directory, not the external
			// directory used above. The size text is then replaced by the byte count that openFile
			// returns.
			FileInputStream hexStream = openFileInput(mFilePath);
			long fileSize = mService.openFile(hexStream);
			mFileSizeView.setText(fileSize + " bytes");
		} catch (FileNotFoundException e) {
			Log.d(TAG, "An exception occured while opening file " + e);
			FileStatusInvalid();
		} catch (SecurityException se) {
			Log.e("SYNC getUpdate", "security error", se);
		}	
	}
	
	/**
	 * Closes any open cancel or stop dialog so that only the success dialog remains. OK then
	 * resets the device, or goes back if the link has already dropped.
	 */
	private void OtaStatusValidhandle(){
		if(OtaStatusDlgCancel != null){
			OtaStatusDlgCancel.dismiss();
		}
		if(OtaStatusDlgStop != null){
			OtaStatusDlgStop.dismiss();
		}
		Log.d(TAG,"FileStatusValidhandle");
		runOnUiThread(new Runnable() {
 			 @Override
 			 public void run() {
 				OtaStatusDlgOK = new AlertDialog.Builder(OTAActivity.this)
 				.setIcon(android.R.drawable.ic_dialog_alert)
 				.setTitle(R.string.OtaUploadframe)
 				.setMessage(R.string.OtaUploadStatusOk)
 				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 						mOtaUploadStatus.setText(R.string.OtaUploadStatusOk);
 						// Marks the outcome as acknowledged, so the later disconnect goes straight
 						// back instead of showing the timeout dialog.
 						mOtaUserChk = true;
 						if(mState == OTA_PROFILE_DISCONNECTED){
 							onBackPressed();
 						} else {
 							mService.activateAndReset();
 						}
 					}
 				})
 				.show();
 			 }
 		});
	}
	
	/**
	 * Called straight from the receiver for file length, validation, open, close and read errors.
	 * OK stops packet sending before the reset, or before going back when already disconnected.
	 */
	private void OtaStatusFailhandle(){
		Log.d(TAG,"FailStatushandle");
		runOnUiThread(new Runnable() {
 			 @Override
 			 public void run() {
 				OtaStatusDlgFail = new AlertDialog.Builder(OTAActivity.this)
 				.setIcon(android.R.drawable.ic_dialog_alert)
 				.setTitle(R.string.OtaUploadframe)
 				.setMessage(R.string.OtaUploadStatusFail)
 				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 					@Override
 					public void onClick(DialogInterface dialog, int which) {
 						mOtaUploadStatus.setText(R.string.OtaUploadStatusFail);
 						mService.stopSendingPacket();
 						mOtaUserChk = true;
 						if(mState == OTA_PROFILE_DISCONNECTED){
 							onBackPressed();
 						} else {
 							mService.activateAndReset();
 						}
 					}
 				})
 				.show();
 			 }
 		});
	}
	
	/**
	 * Asks to cancel a running transfer. YES stops sending and resets the device, while NO lets
	 * the transfer continue unless the link has already dropped, in which case it leaves.
	 */
	private void UploadCancelHandle(){
		Log.d(TAG, "TabBarHandle");
		runOnUiThread(new Runnable() {
 			 @Override
 			 public void run() {
 				OtaStatusDlgCancel = new AlertDialog.Builder(OTAActivity.this)
 					.setIcon(android.R.drawable.ic_dialog_alert)
 					.setTitle("Cancel File Upload")
 					.setMessage("File Uploading! \r\nCancel File Upload?")
 					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {
 							mOtaUploadStatus.setText(R.string.OtaUploadStatusFail);
 							mService.stopSendingPacket();
 							mOtaUserChk = true;
 							if(mState == OTA_PROFILE_DISCONNECTED){
 								onBackPressed();
 							} else {
 								mService.activateAndReset();
 							}
 						}
 					})
 					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {
 							if(mState == OTA_PROFILE_DISCONNECTED){
 		 						onBackPressed();
 		 					}
 						}
 					})
 					.show();
 			 }
 		});
	}
	
	/**
	 * Shown when back is pressed while still connected. YES marks the outcome as acknowledged and
	 * resets the device without calling stopSendingPacket.
	 */
	private void OtaStopHandle(){
		Log.d(TAG, "OtaStopHandle");
		runOnUiThread(new Runnable() {
 			 @Override
 			 public void run() {
 				OtaStatusDlgStop = new AlertDialog.Builder(OTAActivity.this)
 					.setIcon(android.R.drawable.ic_dialog_alert)
 					.setTitle(R.string.OtaUserStopTitle)
 					.setMessage(R.string.OtaUserStopMsg)
 					.setPositiveButton("YES", new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {
 							mOtaUploadStatus.setText(R.string.OtaUserStopMsg);
 							mOtaUserChk = true;
 							if(mState == OTA_PROFILE_DISCONNECTED){
 								onBackPressed();
 							} else {
 								mService.activateAndReset();
 							}
 						}
 					})
 					.setNegativeButton("NO", new DialogInterface.OnClickListener() {
 						@Override
 						public void onClick(DialogInterface dialog, int which) {
 							if(mState == OTA_PROFILE_DISCONNECTED){
		 						onBackPressed();
		 					}
 						}
 					})
 					.show();
 			 }
 		});
	}
	
	/**
	 * Stored in OtaStatusDlgStop, so later checks treat the timeout dialog as a status dialog
	 * already shown. OK leaves through onBackPressed, which exits only when the state is
	 * OTA_PROFILE_DISCONNECTED.
	 */
	private void OtaTimeOutHandle(){
		Log.d(TAG, "OtaTimeOutHandle");
		runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				OtaStatusDlgStop = new AlertDialog.Builder(OTAActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.OtaTimeOutTitle)
					.setMessage(R.string.OtaTimeOutMsg)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
					})
					.show();
			 }
		});
	}
	
	/**
	 * The flag is set before the runnable is posted, so repeated calls from the Timer show only
	 * one indeterminate dialog until STATE_READY clears it.
	 */
	private void OtaConnectingMsg(){
		Log.d(TAG, "OtaConnectingMsg");
		if(OtaConnectingMsgOn == false){
			OtaConnectingMsgOn = true;
			runOnUiThread(new Runnable() {
	 			 @Override
	 			 public void run() {
	 				 ConnectOtaDlg = ProgressDialog.show(OTAActivity.this, 
	 						 getResources().getString(R.string.ota_connect_title), 
	 						 getResources().getString(R.string.ota_connect_msg), true);
	 			 }
	 		});
		}
	}
	
	/**
	 * The back button acts on ACTION_DOWN rather than ACTION_UP. Later events of the same gesture
	 * are only consumed.
	 */
	private void TabBarHandle(){
		Log.d(TAG, "TabBarHandle");
		((Button)findViewById(R.id.btn_back)).setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
				{
					Log.d(TAG,"btn_back ACTION_DOWN");
					onBackPressed();
					ret = true;
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				{
					ret = true;
				}
				break;
				}     
				return ret;
			}
		});
	}
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
         switch (requestCode) {
         // Result of the DeviceListActivity scan. It is ignored while a connection is already
         // being checked, so a second connect is not issued.
         case REQUEST_SELECT_DEVICE:
             //When the DeviceListActivity return, with the selected device address
             if (resultCode == Activity.RESULT_OK && data != null && mState != OTA_SERVICE_CHECK) {
            	 String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);                 
                 mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                 Log.d(TAG, "... onActivityResultdevice.address==" + mDevice +"mserviceValue" + mService);
                 mState = OTA_SERVICE_CHECK;
                 mService.OTAconnect(deviceAddress);
            	}
            break;
         // Result of DirectConnectActivity. Canceled drops the connection, RESULT_FIRST_USER drops
         // it and opens a scan for another device, and OK connects to the stored address.
         case REQUEST_SCAN_DEVICE:
  		 	Log.d(TAG,"REQUEST_SCAN_DEVICE "+ resultCode);
  		 	if(resultCode == Activity.RESULT_CANCELED){
  		 		Log.d(TAG,"REQUEST_SCAN_DEVICE Stop Connection");
  		 		mService.disconnect();
  		 	} else if(resultCode == Activity.RESULT_FIRST_USER) {
  		 		Log.d(TAG,"REQUEST_SCAN_DEVICE Start Scan new device");
  		 		mService.disconnect();
  		 		handleOTAScan();
  		 		// The state is set after handleOTAScan only starts the scan activity, so the later
  		 		// REQUEST_SELECT_DEVICE result sees OTA_SCAN and proceeds.
  		 		mState = OTA_SCAN;
  		 	}else if (resultCode == Activity.RESULT_OK && mState != OTA_SERVICE_CHECK) {
                 Log.d(TAG,"REQUEST_SCAN_DEVICE found device" + mOTABDaddr);
                 if(mService != null){
                	mState = OTA_SERVICE_CHECK;
                 	mService.OTAconnect(mOTABDaddr);
                 }else {
                	 Log.d(TAG,"REQUEST_SCAN_DEVICE mService is null");
                 }               
             }
             break;
         case REQUEST_ENABLE_BT:
             //When the request to enable Bluetooth returns
             if (resultCode == Activity.RESULT_OK) {
                 Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
             } else {
                 // User did not enable Bluetooth or an error occurred
                 Log.d(TAG, "BT not enabled");
                 Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                 // Closes the activity when Bluetooth was not enabled.
                 finish();
             }
             break;
         case SELECT_FILE_REQ:
        	 Log.d(TAG,"SELECT_FILE_REQ");
             // clear previous data
             // and pass over to service
             if(resultCode == Activity.RESULT_OK && data != null){
             	
            	// Cleared first, so a content URI whose DATA column is empty leaves no stale path
            	// behind.
            	mFilePath = null;

     			// and read new one
     			final Uri uri = data.getData();
     			/*
     			 * The URI returned from application may be in 'file' or 'content' scheme. A 'file' URI is opened directly,
     			 * for a 'content' URI the name, size and path are read through a loader.
     			 */
     			if (uri.getScheme().equals("file")) {
     				final String path = uri.getPath();
     				final File file = new File(path);

     				mFilePath = path;
     				mFileNameView.setText(file.getName());
     				mFileSizeView.setText(getString(R.string.OtaFileSize, file.length()));

     				// Here the extension check uses the file's path. The size text keeps
     				// File.length, because openFile's return value is ignored on this path.
     				mStatusOk = misHexFile = MimeTypeMap.getFileExtensionFromUrl(path).equalsIgnoreCase("HEX");
     				mFileStatusView.setText(misHexFile ? R.string.OtaFileStatusOk : R.string.OtaFileStatusInvalid);
     				UploadEnable(misHexFile);
     				
     				try {
     					// Closes the previous file before opening the new stream, so the service
     					// holds only the latest selection.
     					mService.closeFile();
     					FileInputStream hexStream = new FileInputStream(mFilePath);
     					mService.openFile(hexStream);
     				} catch (FileNotFoundException e) {
     					Log.d(TAG, "An exception occured while opening file " + e);
     					FileStatusInvalid();
     				} catch (SecurityException se) {
     					Log.e("SYNC getUpdate", "security error", se);
     				}    
     				
     			} else if (uri.getScheme().equals("content")) {
     				// Read the name and length of the file from the content resolver instead.
     				final Bundle args = new Bundle();
     				args.putParcelable(EXTRA_URI, uri);
     				// Loader id 0 is restarted rather than initialised, so each pick replaces the
     				// previous query. Handling resumes in onLoadFinished.
     				getLoaderManager().restartLoader(0, args, this);
     				// After the Uri has been parsed the method continues in method onLoadFinished(...) below
     			}
             } else {
                 // File has not been selected - old one is still loaded.
                 // User has probably clicked "Cancel" button in the file browser
                 Log.e(TAG, "File open fail!");
             }
             break;
         default:
             Log.e(TAG, "wrong requst Code");
        	 break;
    	}
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Uri uri = args.getParcelable(EXTRA_URI);
		// The column order fixes the indices 0, 1 and 2 that onLoadFinished reads.
		final String[] projection = new String[] { MediaStore.MediaColumns.DISPLAY_NAME, /* 0 */
		MediaStore.MediaColumns.SIZE, /* 1 */
		MediaStore.MediaColumns.DATA /* 2 */};
		return new CursorLoader(this, uri, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Only the first row is used. An empty cursor leaves the previous file state untouched.
		if (data.moveToNext()) {
			final String fileName = data.getString(0 /* DISPLAY_NAME */);
			final int fileSize = data.getInt(1 /* SIZE */);
			final String filePath = data.getString(2 /* DATA */);

			// The DATA column may be missing or empty, and then mFilePath stays null. The stream
			// below is opened from the loader's URI, so this does not affect the upload.
			if (!TextUtils.isEmpty(filePath))
				mFilePath = filePath;

			mFileNameView.setText(fileName);
			mFileSizeView.setText(getString(R.string.OtaFileSize, fileSize));

			// The extension check here uses the display name, because a content URI need not end
			// in the file's extension.
			mStatusOk = misHexFile = MimeTypeMap.getFileExtensionFromUrl(fileName).equalsIgnoreCase("HEX");
			mFileStatusView.setText(misHexFile ? R.string.OtaFileStatusOk : R.string.OtaFileStatusInvalid);
			UploadEnable(misHexFile);

			try {
				mService.closeFile();
				// Reopens the content through the loader's URI, the same URI placed in the
				// argument bundle.
				mService.openFile(getContentResolver().openInputStream(((CursorLoader) loader).getUri()));
			} catch (FileNotFoundException e) {
				Log.d(TAG, "An exception occured while opening file " + e);
				FileStatusInvalid();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The views and path are cleared and mStatusOk blocks uploading. The buttons keep their
		// current enabled state.
		mFileNameView.setText(null);
		mFileSizeView.setText(null);
		mFilePath = null;
		mStatusOk = false;
	}
	
	// a picked file that cannot be opened is marked invalid and cannot be uploaded
	private void FileStatusInvalid(){
		// Both flags are cleared together so the displayed status and the upload gate agree.
		misHexFile = mStatusOk = false;
		mFileStatusView.setText(R.string.OtaFileStatusInvalid);
		UploadEnable(false);
	}

	/**
	 * Resets both upload labels to the upload text, which also ends a cancel label. It sets alpha
	 * to 0.8 when enabled and 0.5 when disabled, and zeroes the progress bar only when enabling.
	 */
	private void UploadEnable(boolean isHexFile){
		Log.d(TAG, "UploadEnable " + isHexFile);
		btn_otaupload.setEnabled(isHexFile);
		btn_otaupload.setText(R.string.dfu_action_upload);
		btn_userotaupload.setEnabled(isHexFile);
		btn_userotaupload.setText(R.string.dfu_action_upload);
		if(isHexFile){
			btn_otaupload.setAlpha((float) 0.8);
			btn_userotaupload.setAlpha((float) 0.8);
			mOTAFileFrame.setAlpha((float) 0.8);
			mOTAUploadFrame.setAlpha((float) 0.8);
			mOtaUploadStatus.setAlpha((float) 0.8);
			mOtaUploadPB.setAlpha((float) 0.8);
			mOtaUploadPB.setProgress(0);
		}else {
			btn_otaupload.setAlpha((float) 0.5);
			btn_userotaupload.setAlpha((float) 0.5);
			mOTAFileFrame.setAlpha((float) 0.5);
			mOTAUploadFrame.setAlpha((float) 0.5);
			mOtaUploadStatus.setAlpha((float) 0.5);
			mOtaUploadPB.setAlpha((float) 0.5);
		}
	}
	
	/**
	 * Enables or disables the file button and sets its frame to the same 0.8 or 0.5 alpha used by
	 * UploadEnable.
	 */
	private void FileSelectEnable(boolean FSEnable){
		
		if(FSEnable){
			mOTAFileFrame.setAlpha((float) 0.8);
			btn_otafile.setAlpha((float) 0.8);
			btn_otafile.setEnabled(FSEnable);
		}else {
			mOTAFileFrame.setAlpha((float) 0.5);
			btn_otafile.setAlpha((float) 0.5);
			btn_otafile.setEnabled(FSEnable);
		}
	}
   	
   	/**
   	 * The runnable reads mPercentage when it runs, so it shows the latest value computed by the
   	 * progress handler.
   	 */
   	private void updateProgressBar() {
	   		runOnUiThread(new Runnable() {
	   			@Override
	   			public void run()
	   			{
	   				mOtaUploadPB.setProgress(mPercentage);
	   				mOtaUploadStatus.setText(mPercentage + "%");
	   			}
			});
   	} 

   	private void init() {
   		Log.d(TAG,"init() mService= "+mService);
        Intent bindIntent = new Intent(OTAActivity.this, OTAService.class);
        // BIND_AUTO_CREATE creates the service if needed. The state machine continues in
        // onServiceConnected once the binder arrives.
        bindService(bindIntent, mOTAServiceConnection, Context.BIND_AUTO_CREATE); 
        // Registered with LocalBroadcastManager, so only broadcasts sent through the same local
        // manager reach this receiver. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(OTAActivity.this).registerReceiver(OtadeviceStateListener, makeGattUpdateIntentFilter());       
    }
    
    
    /**
     * Each action listed here is matched by string equality in OtadeviceStateListener. An action
     * missing from this filter never reaches the receiver through this registration.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.enzy.otaservice.GATT_ERROR_WRITE_DESCRIPTOR");
        intentFilter.addAction("com.enzy.otaservice.GATT_ERROR_DISCOVERY_SERVICE");
        intentFilter.addAction("com.enzy.otaservice.GATT_ERROR_WRITE_CHARACTERISTIC");
        intentFilter.addAction("com.enzy.otaservice.GATT_CONNECTED");
        intentFilter.addAction("com.enzy.otaservice.GATT_DISCONNECTED");
        intentFilter.addAction("com.enzy.otaservice.GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.enzy.otaservice.OTA_AVA");
        intentFilter.addAction("com.enzy.otaservice.SRV_RDY");
        intentFilter.addAction("com.enzy.otaservice.DEVICE_DOES_NOT_SUPPORTED");
        intentFilter.addAction("com.enzy.otaservice.OTA_ERROR_FILE_LENGTH");
        intentFilter.addAction("com.enzy.otaservice.OTA_ERROR_FILE_TRANSFER");
        intentFilter.addAction("com.enzy.otaservice.OTA_ERROR_FILE_VALIDATION");
        intentFilter.addAction("com.enzy.otaservice.OTA_ERROR_FILE_OPEN");
        intentFilter.addAction("com.enzy.otaservice.OTA_ERROR_FILE_CLOSE");
        intentFilter.addAction("com.enzy.otaservice.OTA_ERROR_FILE_READ");
        intentFilter.addAction("com.enzy.otaservice.OTA_FILE_TX_START");
        intentFilter.addAction("com.enzy.otaservice.OTA_FILE_TX_VALID");
        intentFilter.addAction("com.enzy.otaservice.OTA_FILE_TX_COMPLETE");
        intentFilter.addAction("com.enzy.otaservice.OTA_ACTIVE_RESET");
        return intentFilter;
    }
	
	private void updateBackground(){
		int mBackgroundImg;
		// The resource id comes from the main activity. onResume calls this method again so a
		// change made there is applied on return.
		mBackgroundImg = TPMSMainActivity.getBackgroundImg();
		Log.d(TAG, "updateBackground" + mBackgroundImg);
		CurrentView.setBackgroundResource(mBackgroundImg);
	}
   
     /**
      * Maps service broadcasts onto mState, dialogs and progress. Each action is tested with a
      * separate if, so every matching branch runs for a given intent.
      */
     private BroadcastReceiver OtadeviceStateListener = new BroadcastReceiver() {
    	    @Override
    	    public void onReceive(Context context, Intent intent) {
    	        final String action = intent.getAction();

    	    	if(action.equals("com.enzy.otaservice.GATT_CONNECTED")) {
    	        	runOnUiThread(new Runnable() { 
        	             @Override 
        	             public void run() { 
        	            	 Log.d(TAG,"GATT_CONNECTED");
        	            	 // Runs only on an actual change, because entering
        	            	 // OTA_PROFILE_CONNECTED clears mOtaUserChk.
        	            	 if(mState != OTA_PROFILE_CONNECTED){
        	            		 mState = OTA_PROFILE_CONNECTED;
        	            		 setUiState();
        	            	 }
        	             }
        	    	}); 
    	        }
 
    	        if(action.equals("com.enzy.otaservice.GATT_DISCONNECTED")) {
    	        	runOnUiThread(new Runnable() { 
        	             @Override 
        	             public void run() { 
        	            	 Log.d(TAG,"OTA_DISCONNECT_MSG");
        	            	 // Every disconnect re-enters the handler. It closes the service's
        	            	 // file and connection, then either leaves or shows the timeout
        	            	 // dialog.
        	            	 mState = OTA_PROFILE_DISCONNECTED;
        	            	 setUiState();
        	             }
        	    	});
    	        }
 
    	        if(action.equals("com.enzy.otaservice.GATT_SERVICES_DISCOVERED")) {
    	        	Log.d(TAG,"GATT_SERVICES_DISCOVERED");
    	        	try{
                      // Waits 100 ms before enabling notifications, and enables them only if the
                      // connected state has already been reached.
                      Thread.sleep(100);
						if(mState == OTA_PROFILE_CONNECTED){
							mService.enableNotification();
						}
    	        	} catch (InterruptedException e) {
                            e.printStackTrace();
                    }
    	        }
    	        
    	        if (action.equals("com.enzy.otaservice.SRV_RDY")){
    	        	runOnUiThread(new Runnable() { 
	       	            	@Override 
	       	            	public void run() { 
	       	            	    Log.d(TAG,"SRV_RDY"); 
	       	            	    // The device is ready. STATE_READY dismisses the connecting
	       	            	    // dialog, enables file selection and loads the file.
	       	            	    mState = STATE_READY;
	       	            	    setUiState();
	       	   	         		} 
	       	     		});
    	        }
    	        
    	        if (action.equals("com.enzy.otaservice.OTA_ERROR_FILE_LENGTH")){
    	        			Log.d(TAG,"OTA_ERROR_FILE_LENGTH"); 
    	        			OtaStatusFailhandle();
    	        }
    	        
    	        // Transfer errors are not fatal. The status shows an error, highlighted in magenta
    	        // in engineering mode, and the service is asked to resend the packet.
    	        if (action.equals("com.enzy.otaservice.OTA_ERROR_FILE_TRANSFER")){
    	        	Log.d(TAG,"OTA_ERROR_FILE_TRANSFER"); 
					    
					if (mEngMode == 1){
						mOtaUploadStatus.setBackgroundColor(android.graphics.Color.MAGENTA);
					}
					    mOtaUploadStatus.setText(R.string.OtaUploadframeError);
        	        	mService.ResendPacket();
    	        }
    	        
    	        if (action.equals("com.enzy.otaservice.OTA_ERROR_FILE_VALIDATION")){
    	        			Log.d(TAG,"OTA_ERROR_FILE_VALIDATION"); 
    	        			OtaStatusFailhandle();
    	        }
    	        
    	        if (action.equals("com.enzy.otaservice.OTA_ERROR_FILE_OPEN")){
    	        			Log.d(TAG,"OTA_ERROR_FILE_OPEN"); 
    	        			OtaStatusFailhandle();
    	        }
    	        
    	        if (action.equals("com.enzy.otaservice.OTA_ERROR_FILE_CLOSE")){
    	        			Log.d(TAG,"OTA_ERROR_FILE_CLOSE"); 
    	        			OtaStatusFailhandle();
    	        }
    	        
    	        if (action.equals("com.enzy.otaservice.OTA_ERROR_FILE_READ")){
    	        			Log.d(TAG,"OTA_ERROR_FILE_READ"); 
    	        			OtaStatusFailhandle();
    	        }
    	        
    	        
    	        if (action.equals("com.enzy.otaservice.OTA_FILE_TX_START")){
        	        	runOnUiThread(new Runnable() { 
	       	            	@Override 
	       	            	public void run() { 
	       	            	    Log.d(TAG,"OTA_FILE_TX_START"); 
	       	            	    // Only records the state, so the upload buttons act as cancel from
	       	            	    // now on.
	       	            	    mState = OTA_FILE_TX_START;
	       	   	         		} 
	       	     		});
    	        }
    	        
    	        if (action.equals("com.enzy.otaservice.OTA_FILE_TX_VALID")){
        	        	runOnUiThread(new Runnable() { 
	       	            	@Override 
	       	            	public void run() { 
	   	            		Log.d(TAG,"OTA_FILE_TX_VALID"); 
	   	            	    // The success dialog comes from this validation broadcast.
	   	            	    // OTA_FILE_TX_COMPLETE below only updates the status text.
	   	            	    OtaStatusValidhandle();
	       	   	         		} 
	       	     		});
        	        }
        	        
        	    if (action.equals("com.enzy.otaservice.OTA_FILE_TX_COMPLETE")){
    	        	runOnUiThread(new Runnable() { 
    	             @Override 
    	             public void run() { 
    	            	 Log.d(TAG,"OTA_FILE_TX_COMPLETE"); 
    	            	 mOtaUploadStatus.setText(R.string.OtaUploadStatusOk);
    	         		} 
    	    		});
    	        }
    	        
    	        if (action.equals("com.enzy.otaservice.OTA_AVA")){
    	        		// The bytes sent so far default to 0 when the extra is missing.
    	        		final long sizeTransfered = intent.getLongExtra("com.enzy.otaservice.EX_OTA", 0L);
        	        	    runOnUiThread(new Runnable() { 
		       	            	@Override 
		       	            	public void run() { 
		       	            		try {
		       	            			mFileSize = mService.getFileSize();
		       	            			Log.d(TAG,"OTA_AVA "+sizeTransfered + "/" + mFileSize); 
		       	            			// Multiplied in long arithmetic before the cast. For
		       	            			// example, 51200 of 204800 bytes gives 5120000 / 204800 =
		       	            			// 25 %. A size of 0 throws and is caught below, and the
		       	            			// progress bar is not updated.
		       	            			mPercentage = (int)(sizeTransfered*100/mFileSize);
		       								updateProgressBar();
		       	            		} catch (Exception e) {
		       	            			Log.e(TAG, "OTA_AVA " + e.toString());
		       	            		}
		       	   	         		} 
		       	     		});
        	        }
        	        
        	    // This branch and the GATT error branches below only log the event.
        	    if (action.equals("com.enzy.otaservice.DEVICE_DOES_NOT_SUPPORTED")){
    	        	runOnUiThread(new Runnable() { 
    	             @Override 
    	             public void run() { 
    	            	 Log.d(TAG,"DEVICE_DOES_NOT_SUPPORTED"); 
    	         		}

	    		});
    	    }
    	        
    	        if (action.equals("com.enzy.otaservice.GATT_ERROR_WRITE_DESCRIPTOR")){
        	        	runOnUiThread(new Runnable() { 
	   	             @Override 
	   	             public void run() { 
	   	            	 Log.d(TAG,"GATT_ERROR_WRITE_DESCRIPTOR");  
	   	         		}
	   	    		});
        	    }
        	    if (action.equals("com.enzy.otaservice.GATT_ERROR_DISCOVERY_SERVICE")){
    	        	runOnUiThread(new Runnable() { 
    	             @Override 
    	             public void run() { 
    	            	 Log.d(TAG,"GATT_ERROR_DISCOVERY_SERVICE");  
    	         		}
    	    		});
        	    }
        	    if (action.equals("com.enzy.otaservice.GATT_ERROR_WRITE_CHARACTERISTIC")){
        	    	runOnUiThread(new Runnable() { 
        	             @Override 
        	             public void run() { 
        	            	 Log.d(TAG,"GATT_ERROR_WRITE_CHARACTERISTIC");  
        	         		}
        	    		});
        	    }
        	    
    	        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
    	        	final int state 		= intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
    	            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    	            Log.d(TAG,"BluetoothDevice.ACTION_BOND_STATE_CHANGED");
    	            setUiState();
    	            // The bonded device is compared with mDevice, which setUiState resolves from
    	            // the stored address in OTA_INI.
    	            if(device.equals(mDevice) && (state == BluetoothDevice.BOND_NONE)){
    	            	runOnUiThread(new Runnable() {
        	         		 @Override
        	         		 public void run() {
        	        	         mDevice = null;                 
        	        	         setUiState();
        	         		}
        	         	 });
    	            } 
    	        }   
    	        
    	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
    	        	final int state 		= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
    	        	Log.d(TAG,"BluetoothAdapter.ACTION_STATE_CHANGED" + "state is"+ state);
    	        	 runOnUiThread(new Runnable() {
			         		 @Override
			         		 public void run() {
			        	    	 // Bluetooth turning off is handled like a disconnect for the
			        	    	 // state, but only setUiStateForBTOff runs, not the
			        	    	 // OTA_PROFILE_DISCONNECTED branch of setUiState.
			        	    	 if(state == BluetoothAdapter.STATE_OFF){
			        	    		 mDevice = null;    
			        	        	  mState = OTA_PROFILE_DISCONNECTED;
			        	    		  setUiStateForBTOff();			
			        	    	 }
			         		}
			         	 });
    	        }
		
    	    }
    	};
    	
	 private ServiceConnection mOTAServiceConnection = new ServiceConnection() { 
	     public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	            mService = ((OTAService.LocalBinder) rawBinder).getService();        
	            Log.d(TAG, "mOTAServiceConnection mService= " + mService);
	            // Failure to initialise ends the activity. On success OTA_CONNECT connects
	            // directly, because mService is now set.
	            if (!mService.initialize()) {
	                Log.e(TAG, "Unable to initialize Bluetooth");
	                finish();
	            }else{
	            	mState = OTA_CONNECT;
	            	setUiState();
	            }
	            
	         }
	         //if disconnect
	         public void onServiceDisconnected(ComponentName classname) {       
	             
	        	 // With mService null, OTA_CONNECT would take the direct-connect activity path.
	        	 mService = null;
	         }
	     };
	     	
	 /**
	  * Creates at most one Timer and one task, so repeated calls from setUiState on each tick do
	  * not stack timers. Ticks run setUiState on the Timer's own thread.
	  */
	 private void startSPPOFFTimer() {
    	 Log.d(TAG, "startSPPOFFTimer");
    	    if (mSPPOFFTimer == null) {
    	        mSPPOFFTimer = new Timer();
    	    }
    	    if(mSPPOFFTimerTask == null){
    	    	// The first tick only arms the timer, later ticks re-check the state
    	    	mSPPOFFTimerTask = new TimerTask() {
                   public void run() {
                  	 		if (mSPPOFFTimerIni){
                  	 			setUiState();
                  	 		}
                  	 		else
                  	 			mSPPOFFTimerIni = true;
                  	 
                   }
    	    	};
    	    
    	    	mSPPOFFTimer.schedule(mSPPOFFTimerTask, SPPOFFDelay, SPPOFFPeriod);
    	    }
    	}
    	
	 private void stopSPPOFFTimer() {
	    	Log.d(TAG, "stopSPPOFFTimer");
	    	// Clears the flag so that a later restart again skips its first tick.
	    	mSPPOFFTimerIni = false;
		    if (mSPPOFFTimer != null) {
		        mSPPOFFTimer.cancel();
		        mSPPOFFTimer = null;
		    }
		    if (mSPPOFFTimerTask != null) {
		    	mSPPOFFTimerTask.cancel();
		        mSPPOFFTimerTask = null;
		    }
		}
	 
	/**
	 * The central dispatcher on mState. Some branches change mState and call it again, so a single
	 * call can pass through several states.
	 */
	private void setUiState() { 
		Log.d(TAG,"... setUiState.mState " + mState);	
		    switch (mState) {
		        case OTA_WAIT_SPSOFF:
		        	Log.i(TAG,"setUiState OTA_WAIT_SPSOFF "+TPMSMainActivity.getmState());
		        	// When the main activity reports the value 26, the poll stops, the main
		        	// activity's service is closed, and the state moves on to OTA_INI, which binds
		        	// OTAService.
		        	if(TPMSMainActivity.getmState() == OTA_SERVICE_CHECK){
		        		Log.i(TAG,"setUiState OTA_WAIT_SPSOFF stopSPPOFFTimer");
		        		stopSPPOFFTimer();
		        		TPMSMainActivity.mService.close();
		        		mState = OTA_INI;
		        		setUiState();
		        	} else {
		        		Log.i(TAG,"setUiState OTA_WAIT_SPSOFF startSPPOFFTimer");
		        		// Otherwise polling continues. Each later tick re-enters here, and the
		        		// flags inside startSPPOFFTimer and OtaConnectingMsg keep these calls from
		        		// repeating their work.
		        		startSPPOFFTimer();
		        		OtaConnectingMsg();
		        	}
		        	break;
		        case OTA_INI:
		        	Log.i(TAG,"setUiState OTA_INI");
		        	init();
		        	
	        		if (mOTABDaddr != null) {
				    	// mDevice is used only for the bond-state comparison in the receiver.
				    	mDevice = mBtAdapter.getRemoteDevice(mOTABDaddr);
	        		}
		        	break;
		        case OTA_CONNECT:
		        	Log.i(TAG,"setUiState OTA_CONNECT");
		        	if (mOTABDaddr != null) {
		        		if(mService != null){
		        			Log.d(TAG,"Connect to paired device " + mOTABDaddr);
		        			// The state is set before connecting so that results arriving in
		        			// onActivityResult while the connection is checked are ignored.
		        			mState = OTA_SERVICE_CHECK;
		        			mService.OTAconnect(mOTABDaddr);
		        		} else {
		        			Log.d(TAG,"handleOTADirectConnect " + mOTABDaddr);
		        			// Without a service, DirectConnectActivity is launched for the stored
		        			// address, filtered on the service UUID. Its result returns as
		        			// REQUEST_SCAN_DEVICE.
		        			handleOTADirectConnect();
		        			mState = OTA_PROFILE_CONNECTING;
		        		}
		        	}else {
		        		Log.d(TAG,"no pairing device ");
		        	}
		        	break;
		        case OTA_SERVICE_RDY:
		        	Log.i(TAG,"setUiState OTA_SERVICE_RDY");
		        	break;
		        case OTA_PROFILE_CONNECTED:
		        	Log.i(TAG,"setUiState OTA_PROFILE_CONNECTED::device name "+ mOTABDaddr);
		        	// A new connection starts without acknowledgement, so a later drop shows the
		        	// timeout dialog unless a dialog is confirmed first.
		        	mOtaUserChk = false;
		        	break;
		        case OTA_PROFILE_DISCONNECTED:
		        	Log.i(TAG,"setUiState OTA_PROFILE_DISCONNECTED disconnected "+ mOtaUserChk);
		            mOtaUploadStatus.setText(R.string.OtaUploadStatusDisCon);
		            FileSelectEnable(false);
		            UploadEnable(false);
		            // mService must be bound here. Both the file and the connection are closed
		            // before the choice between leaving and warning.
		            mService.closeFile();
		            mService.close();
		            if(mOtaUserChk){
		            	onBackPressed();
		            }else {
		            	// The dialog fields are never set back to null, so after any status dialog
		            	// has been created, later disconnects skip the timeout dialog for the rest
		            	// of this activity's life.
		            	if(OtaStatusDlgOK == null && OtaStatusDlgFail == null && OtaStatusDlgCancel == null && OtaStatusDlgStop == null){
		            		OtaTimeOutHandle();
		            	}
		            }
		        	break;
		        case STATE_READY:
			    	 Log.i(TAG, "setUiState STATE_READY");
			    	 if(OtaConnectingMsgOn){
			    		 // ConnectOtaDlg is assigned on the UI thread after the flag is set, so
			    		 // the flag being true assumes the dialog has already been created.
			    		 ConnectOtaDlg.dismiss();
			    		 OtaConnectingMsgOn = false;
			    	 }
			    	 mOtaUploadStatus.setText(R.string.OtaUploadStatusCon);
			    	 FileSelectEnable(true);
			    	 // Loads the file named by the launching intent. A file picked later goes
			    	 // through onActivityResult instead.
			    	 CheckOTAFile();
			    	break;
		        default:
		            Log.e(TAG, "wrong mState");
		            break;
		        }
		       
		    }
		    
		private void setUiStateForBTOff() {
		       }
		
	private void showMessage(String msg) {
	    
	 }
	private void showMessage(int messageResId) {      
	    
	 }
	 
	 @Override
		 public void onResume() {
    		 super.onResume();          
             Log.d(TAG, "onResume");
             if (!mBtAdapter.isEnabled()) {
             	// Turns the adapter on directly instead of prompting the user, so
             	// REQUEST_ENABLE_BT is not used from here.
             	mBtAdapter.enable();
             }
             // The keep-screen-on setting is read from the main activity's static flag.
             if(TPMSMainActivity.mScreenWake){
            	 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
             }
             
             updateBackground();
    	 }
    	 
	 @Override
	  public void onDestroy() {
			Log.d(TAG, "onDestroy()");
		          
			    try {
			    	// Wrapped in a try block so that a failure here does not stop the rest of the
			    	// teardown.
			    	LocalBroadcastManager.getInstance(OTAActivity.this).unregisterReceiver(OtadeviceStateListener);
			    } catch (Exception e) {
			        Log.e(TAG, e.toString());
			    }
			    if (mService != null) {
			     // Stops the service before unbinding, so it does not stay alive after the last
			     // client leaves.
			     mService.stopSelf();
			 
			     unbindService(mOTAServiceConnection);
			     mService = null;
			    }   
			    stopSPPOFFTimer();
			// Detaches drawable callbacks and child views of the root layout before the activity
			// is released.
			unbindDrawables(findViewById(R.id.layout_OTA));
			 System.gc();
			    super.onDestroy();
			  }   

			  /**
			   * Recurses through the view tree. AdapterView children are skipped, because
			   * AdapterView does not support removeAllViews.
			   */
			  private void unbindDrawables(View view)
			  {
			    if (view.getBackground() != null) {
			      view.getBackground().setCallback(null);
			    }
			    if ((view instanceof ViewGroup) && 
			      (!(view instanceof AdapterView))) {
			      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
			        unbindDrawables(((ViewGroup)view).getChildAt(i));
			      }
			      ((ViewGroup)view).removeAllViews();
			    }
			  }
			  
			  private void handleOTADirectConnect(){
		        	final Intent newIntent = new Intent(OTAActivity.this, DirectConnectActivity.class);
		        	final Bundle mBundle = new Bundle();
		    		// The single-entry UUID array tells the connect activity which service the
		    		// target device must offer.
		    		final String[] SCANUUID = new String[] {OTAService.DFU_SERVICE_UUID.toString()};
		    		
				    	mBundle.putStringArray(DeviceListActivity.SRV_UUID, SCANUUID);
				    	mBundle.putString(DirectConnectActivity.BDADDR, mOTABDaddr);
				    	mBundle.putString(DirectConnectActivity.BDNAME, mBDname);
				    	newIntent.putExtras(mBundle);
				        startActivityForResult(newIntent, REQUEST_SCAN_DEVICE);
		    	
		    	 
		        }
			  
			  private void handleOTAScan(){
		        	final Intent newIntent = new Intent(OTAActivity.this, DeviceListActivity.class);
		        	final Bundle mBundle = new Bundle();
		    		// The scan list is filtered on the same service UUID, and its result returns
		    		// as REQUEST_SELECT_DEVICE.
		    		final String[] SCANUUID = new String[] {OTAService.DFU_SERVICE_UUID.toString()};
		    		mBundle.putString(DeviceListActivity.DL_TITLE, "Searching TPMS OTA Device");
			    	mBundle.putStringArray(DeviceListActivity.SRV_UUID, SCANUUID);
			    	newIntent.putExtras(mBundle);
		    	 
		    	 	 startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
		        }

			 @Override
			  public void onBackPressed() {
			    Log.d(TAG, "onBackPressed " + mState);
			    // Leaves only when the link is down. It stops and unbinds the service, opens
			    // MoreSettingActivity and finishes.
			    if (mState == OTA_PROFILE_DISCONNECTED) {
			      Intent intent = new Intent(this, MoreSettingActivity.class);
				      if (mService != null) {
				        mService.stopSelf();
		     
				        unbindService(mOTAServiceConnection);
				        mService = null;
				      }
				      startActivity(intent);
				      finish();
			      super.onBackPressed();
			    } else {
			    	// While connected, asks for confirmation instead. If YES leads the service to
			    	// report GATT_DISCONNECTED, setUiState sees mOtaUserChk set and calls this
			    	// method again, which then leaves.
			    	OtaStopHandle();
			    }
			  }
			  
			  
}
