/*
 * Waits for one Bluetooth LE device to be seen advertising and reports the outcome to the caller
 * as an activity result. onCreate reads the target address, an optional display name and an
 * optional list of service UUID strings from the intent extras, shows a connecting message and
 * starts an LE scan. Scan results are filtered by advertised service according to the mode and
 * posted to the UI thread. There the first device whose address matches the target stops the scan
 * and finishes with RESULT_OK. The two buttons instead finish with RESULT_CANCELED or
 * RESULT_FIRST_USER.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.orange.orangep428.R;

import java.util.UUID;

public class DirectConnectActivity extends Activity {
	public final static String TAG = "DirectConnectActivity";
	private final boolean DEBUG = true;
	public static int RST_CANCEL = 0;
	public static int RST_SCAN = 1;
	public final static String DC_TITLE = "com.ble.spservice.DC_TITLE";
	public final static String BDADDR = "com.ble.directconnect.BDADDR";
	public final static String BDNAME = "com.ble.directconnect.BDNAME";
	private BluetoothAdapter mBtAdapter;
	private BluetoothDevice mDevice = null;
	private String mBDaddr = null;
	private String mBDname = null;
	private String DcMessage = null;
	private String[] UUIDStr;
	private int SRVsize = 0;
	/**
	 * Set to 1 when the UUID extras include the DFU service UUID; this selects the OTA message, an
	 * unfiltered scan and the DFU check in onLeScan.
	 */
	private int mOTAUUID = 0;
	UUID[] SCANUUID = new UUID[1];
	Button btn_cancel,btn_scan;
	/**
	 * Lets only the first matching result stop the scan and finish, even if more results were
	 * already queued on the UI thread.
	 */
	private boolean exitEnable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras;
		if (DEBUG)
			Log.d(TAG, "onCreate");
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.connect_title_bar);
		setContentView(R.layout.direct_connect);
		// Touches outside the window do not close it, so the activity ends only through a button
		// or a matching scan result.
		setFinishOnTouchOutside(false);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		extras = getIntent().getExtras();
		Log.i(TAG, "onCreate " + extras.getString(BDADDR));
		mBDaddr = extras.getString(BDADDR);
		mBDname = extras.getString(BDNAME);
		Log.d(TAG, "onCreate SRVsize " + SRVsize);
		mOTAUUID = 0;
		// The UUID array is optional; without it UUIDStr stays null and the scan runs unfiltered.
		if (extras.getStringArray(DeviceListActivity.SRV_UUID) != null) {
			UUIDStr = extras.getStringArray(DeviceListActivity.SRV_UUID);
			SRVsize = UUIDStr.length;
			Log.d(TAG, "onCreate SRVsize " + SRVsize);
			for (int i = 0; i < SRVsize; i++) {
				SCANUUID[i] = UUID.fromString(UUIDStr[i]);
				if(SCANUUID[i].equals(OTAService.DFU_SERVICE_UUID))
					mOTAUUID = 1;
				Log.d(TAG, "onCreate UUIDStr " + UUIDStr[i]);
				Log.d(TAG, "onCreate UUIDStr " + UUID.fromString(UUIDStr[i]));

			}
		}

		if (mBDaddr != null ) {
			mDevice = mBtAdapter.getRemoteDevice(mBDaddr);
		}
		
		TextView Connecttv = (TextView) findViewById(R.id.connect_device);
			if(mOTAUUID == 1)
			DcMessage = "Connecting the \r\nTPMS UR OTA Mode" + "\r\n\r\n";
			else
				DcMessage = "Connecting the paired" + "\r\n"+"TPMS Universal Receiver" + "\r\n\r\n";

		if(mBDname == null)
		Connecttv.setText(DcMessage+mDevice.getName());
		else
			Connecttv.setText(DcMessage+mBDname);
		
		scanLeDevice(true);

		((Button) findViewById(R.id.btn_cancel)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flat = false;
				// ACTION_DOWN stops the scan and falls through to mark the event handled; only
				// ACTION_UP sets RESULT_CANCELED and finishes.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "btn_cancel ACTION_DOWN");
					mBtAdapter.stopLeScan(mLeScanCallback);
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					flat = true;
					break;
				case MotionEvent.ACTION_UP:
					flat = true;
					DirectConnectActivity.this.setResult(Activity.RESULT_CANCELED);
					DirectConnectActivity.this.finish();
				}
				return flat;
			}
		});

		((Button) findViewById(R.id.btn_scan)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean flat = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "btn_scan ACTION_DOWN");
					mBtAdapter.stopLeScan(mLeScanCallback);
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					flat = true;
					break;
				// RESULT_FIRST_USER lets the caller tell a rescan request apart from a cancel.
				case MotionEvent.ACTION_UP:
					flat = true;
					DirectConnectActivity.this.setResult(Activity.RESULT_FIRST_USER);
					DirectConnectActivity.this.finish();
				}
				return flat;
			}
		});

	}

	/**
	 * Without UUID extras, in OTA mode, or when TPMSMainActivity.misSamsungS3 is set, every
	 * advertiser is reported and onLeScan does the filtering; otherwise the scan itself is limited
	 * to SCANUUID.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable == true) {
			if (UUIDStr == null || mOTAUUID == 1) {
				mBtAdapter.startLeScan(mLeScanCallback);
			} else {
				if (TPMSMainActivity.misSamsungS3) {
					mBtAdapter.startLeScan(mLeScanCallback);
				} else {
					mBtAdapter.startLeScan(SCANUUID, mLeScanCallback);
				}
			}
		} else {
			mBtAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Scan callbacks can arrive off the UI thread, so the match check, setResult and finish are
	 * posted to it.
	 */
	private void addScannedDevice(final BluetoothDevice device, final int rssi) {
		runOnUiThread(new Runnable() {
			public void run() {
				addDevice(device, rssi);
			}
		});
	}

	/**
	 * Forwards a result only if the device is non-null and, in OTA or misSamsungS3 mode, its
	 * advertisement carries the required service; a scan record the parser cannot decode is logged
	 * and dropped.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			if (device != null) {
				// In OTA mode only devices advertising the DFU service are accepted
				if (mOTAUUID == 1) {
					ScannerServiceParser parser = ScannerServiceParser.getParser();
					try {
						parser.decodeDeviceAdvData(scanRecord, OTAService.DFU_SERVICE_UUID);
						if (parser.isValidSensor()) {
							addScannedDevice(device, rssi);
						}
					} catch (Exception e) {
						Log.e(TAG, "Invalid data in Advertisement packet "
								+ e.toString());
					}
				}
				// Devices scanning without a UUID filter check the advertised TPMS service here
				else if (TPMSMainActivity.misSamsungS3) {
					ScannerServiceParser parser = ScannerServiceParser.getParser();
					try {
						parser.decodeDeviceAdvData(scanRecord, TPMSService.TPMS_SERVICE);
						if (parser.isValidSensor()) {
							addScannedDevice(device, rssi);
						}
					} catch (Exception e) {
						Log.e(TAG, "Invalid data in Advertisement packet "
								+ e.toString());
					}
				} else {
					addScannedDevice(device, rssi);
				}
			}
		}
	};

	private void addDevice(BluetoothDevice device, int rssi) {
		if (DEBUG) Log.d(TAG, "addDevice " + device.getAddress() + " =? " + mBDaddr);
		// String.matches treats mBDaddr as a regular expression and needs it to be non-null.
		if ((device.getAddress()).matches(mBDaddr) && !exitEnable) {
			exitEnable = true;
			if (DEBUG) Log.d(TAG, "addDevice found " + device.getAddress() + " " + mBDaddr);
			// The scan is stopped before finishing so it does not outlive the match.
			mBtAdapter.stopLeScan(mLeScanCallback);
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	public void onStop() {
		if (DEBUG)
			Log.d(TAG, "onStop()");
		super.onStop();
	}

	public void onDestroy() {
		if (DEBUG)
			Log.d(TAG, "onDestroy()");
		// Stops the scan when the activity ends some other way, such as through the back key.
		scanLeDevice(false);
		unbindDrawables(findViewById(R.id.directconnect_layout));
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * Clears each background drawable's callback and empties ViewGroups recursively so drawables
	 * keep no reference to these views; AdapterView is not emptied because it does not support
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

}
