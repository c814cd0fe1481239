/*
 * Local clients bind and get the service object itself. connect() opens a GATT link to one
 * address. The callback then discovers services and turns on notifications of the receive
 * characteristic by writing its descriptor. Only when that write succeeds does it tell
 * TPMSMainActivity that the link is ready. Link-down events and copied notification frames are
 * posted to the main looper, so the activity's static handlers run on the main thread. write()
 * sends a frame only once the serial service has been found on the current link, and connect()
 * calls close() first, so the service holds at most one GATT client.
 */
package com.orange.orangetpms;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/*
 * GATT client of the TPMS receiver's serial service: command frames are written to TPMS_TX_CHAR,
 * the receiver's frames arrive as notifications of TPMS_RX_CHAR. Link state and frames go to TPMSMainActivity.
 */
public class TPMSService extends Service {
	public static final String TAG = "TPMSService";
	public static final UUID TPMS_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID TPMS_RX_CHAR = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID TPMS_TX_CHAR = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
	 * to it makes the receiver send notifications; setCharacteristicNotification alone only routes
	 * them locally.
	 */
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	/**
	 * GATT callbacks arrive off the main thread, so every call into TPMSMainActivity is posted
	 * through this handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Current link: null before connect() and after close(), and write() returns false while it is
	 * null.
	 */
	private BluetoothGatt mBluetoothGatt = null;

	public class LocalBinder extends Binder {
		TPMSService getService() {
			return TPMSService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// getService finds nothing until discovery has finished; its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Connecting and disconnecting states are only logged; only a full disconnect is
				// reported to the activity.
				mHandler.post(new Runnable() {
					public void run() {
						TPMSMainActivity.onLinkDown();
					}
				});
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(TPMS_SERVICE);
			if (service == null) {
				Log.e(TAG, "TPMS service not found");
				return;
			}
			BluetoothGattCharacteristic rx = service.getCharacteristic(TPMS_RX_CHAR);
			// Both steps are needed: the local flag routes notifications to
			// onCharacteristicChanged, and the descriptor write enables them on the receiver,
			// whose outcome comes back in onDescriptorWrite.
			gatt.setCharacteristicNotification(rx, true);
			BluetoothGattDescriptor descriptor = rx.getDescriptor(CCCD);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// On a failed descriptor write onLinkReady is never posted, so the activity keeps
			// waiting for a ready link.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "notifications not enabled " + status);
				return;
			}
			mHandler.post(new Runnable() {
				public void run() {
					TPMSMainActivity.onLinkReady();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The value is copied before posting, so the runnable keeps its own array whatever the
			// characteristic holds when the main thread gets to it.
			final byte[] frame = characteristic.getValue().clone();
			mHandler.post(new Runnable() {
				public void run() {
					TPMSMainActivity.onFrame(frame);
				}
			});
		}
	};

	public boolean connect(String address) {
		Log.d(TAG, "connect " + address);
		// Any previous client is released first, so it is not lost when the field is overwritten.
		// autoConnect is false, so this is a direct connection attempt.
		close();
		mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.connectGatt(this, false, mGattCallback);
		// True only means a client object was created; the link is usable after onLinkReady.
		return mBluetoothGatt != null;
	}

	public boolean write(byte[] frame) {
		// Until discovery has found the serial service on this link there is nothing to write to,
		// and the frame is refused with false.
		if (mBluetoothGatt == null || mBluetoothGatt.getService(TPMS_SERVICE) == null)
			return false;
		BluetoothGattCharacteristic tx = mBluetoothGatt.getService(TPMS_SERVICE).getCharacteristic(TPMS_TX_CHAR);
		tx.setValue(frame);
		// True means the stack accepted the write request, not that the receiver has received the
		// frame.
		return mBluetoothGatt.writeCharacteristic(tx);
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Clearing the field makes a second close() do nothing and makes write() return false.
			mBluetoothGatt = null;
		}
	}
}
