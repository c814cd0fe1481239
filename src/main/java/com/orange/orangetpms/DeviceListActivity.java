/*
 * Lets the user pick a Bluetooth LE device and hands its address back to the calling activity.
 * onCreate reads an optional title and optional service UUID strings from the starting intent,
 * then starts an LE scan. Each scan result that passes hasService is posted to the UI thread and
 * added by addDevice to mDeviceList and mDevRssiValues, which DeviceAdapter reads to draw the
 * rows. Tapping a row returns RESULT_OK with the address under BluetoothDevice.EXTRA_DEVICE, and
 * releasing the cancel button returns RESULT_CANCELED. The scan is stopped on both of those paths
 * and again in onDestroy.
 */
package com.orange.orangetpms;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.orangep428.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DeviceListActivity extends Activity {
	public static final String TAG = "DeviceListActivity";
	public final static String DL_TITLE = "com.ble.spservice.DL_TITLE";
	public final static String SRV_UUID = "com.ble.spservice.SRV_UUID";
	private BluetoothAdapter mBtAdapter;
	/**
	 * Null means no filter. Otherwise it is built and filled in onCreate from the SRV_UUID extra
	 * before the scan starts.
	 */
	private UUID[] SCANUUID = null;
	/**
	 * Devices in the order they were first seen; row positions of the list view are indexes into
	 * this list.
	 */
	private List<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
	/**
	 * Latest RSSI per device address. It also serves as the set of addresses already listed, so a
	 * device seen again updates its value instead of adding a second row.
	 */
	private Map<String, Integer> mDevRssiValues = new HashMap<String, Integer>();
	private DeviceAdapter mDeviceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.device_list);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		String title = getIntent().getStringExtra(DL_TITLE);
		if (title != null)
			((TextView) findViewById(R.id.title_devices)).setText(title);
		String[] UUIDStr = getIntent().getStringArrayExtra(SRV_UUID);
		if (UUIDStr != null) {
			SCANUUID = new UUID[UUIDStr.length];
			for (int i = 0; i < UUIDStr.length; i++) {
				// UUID.fromString throws IllegalArgumentException for a string not in the
				// 8-4-4-4-12 hex form, which ends onCreate before the scan starts.
				SCANUUID[i] = UUID.fromString(UUIDStr[i]);
				Log.d(TAG, "onCreate UUIDStr " + UUIDStr[i]);
			}
		}

		mDeviceAdapter = new DeviceAdapter();
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setEmptyView(findViewById(R.id.empty));
		newDevicesListView.setAdapter(mDeviceAdapter);
		newDevicesListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter reads this same list, so the clicked position is the index of the
				// device shown in that row.
				BluetoothDevice device = mDeviceList.get(position);
				Log.d(TAG, "onItemClick " + device.getAddress());
				// Stopped before finishing, so no further results are posted to a closing
				// activity.
				mBtAdapter.stopLeScan(mLeScanCallback);
				Intent result = new Intent();
				result.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		});

		((Button) findViewById(R.id.btn_cancel)).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.d(TAG, "btn_cancel ACTION_DOWN");
					break;
				// Cancel acts on release. Returning true for the down event is what lets this view
				// receive the up event.
				case MotionEvent.ACTION_UP:
					mBtAdapter.stopLeScan(mLeScanCallback);
					setResult(Activity.RESULT_CANCELED);
					finish();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					break;
				default:
					return false;
				}
				return true;
			}
		});

		mBtAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * Results arrive off the UI thread. The filter runs there, and only the list change is posted
	 * to the UI thread, where the adapter reads the same collections.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
			if (device == null || !hasService(scanRecord))
				return;
			runOnUiThread(new Runnable() {
				public void run() {
					addDevice(device, rssi);
				}
			});
		}
	};

	// with SRV_UUID given, only devices advertising one of its services are listed
	private boolean hasService(byte[] scanRecord) {
		if (SCANUUID == null)
			return true;
		ScannerServiceParser parser = ScannerServiceParser.getParser();
		for (UUID uuid : SCANUUID) {
			try {
				parser.decodeDeviceAdvData(scanRecord, uuid);
				if (parser.isValidSensor())
					return true;
			} catch (Exception e) {
				Log.e(TAG, "Invalid data in Advertisement packet " + e.toString());
			}
		}
		return false;
	}

	private void addDevice(BluetoothDevice device, int rssi) {
		Log.d(TAG, "addDevice " + device.getAddress() + " rssi " + rssi);
		// Example: address A seen at -70 and then at -60 keeps one row and shows -60 dBm.
		if (!mDevRssiValues.containsKey(device.getAddress()))
			mDeviceList.add(device);
		mDevRssiValues.put(device.getAddress(), rssi);
		// Makes the list redraw its rows, so both new devices and new RSSI values show.
		mDeviceAdapter.notifyDataSetChanged();
	}

	private class DeviceAdapter extends BaseAdapter {
		public int getCount() {
			return mDeviceList.size();
		}

		public Object getItem(int position) {
			return mDeviceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vg = convertView;
			if (vg == null)
				vg = getLayoutInflater().inflate(R.layout.device_element, parent, false);
			BluetoothDevice device = mDeviceList.get(position);
			((TextView) vg.findViewById(R.id.name)).setText(device.getName());
			((TextView) vg.findViewById(R.id.address)).setText(device.getAddress());
			((TextView) vg.findViewById(R.id.rssi)).setText("rssi: " + mDevRssiValues.get(device.getAddress()) + " dBm");
			return vg;
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Stopping here also covers leaving by the back key, which neither the item click nor the
		// cancel button handles.
		mBtAdapter.stopLeScan(mLeScanCallback);
		unbindDrawables(findViewById(R.id.device_list));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Detaches background drawables down the view tree and empties each container. An AdapterView
	 * is neither recursed into nor emptied, because its removeAllViews throws
	 * UnsupportedOperationException.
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
