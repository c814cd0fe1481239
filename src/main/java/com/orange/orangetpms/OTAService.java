/*
 * Runs a firmware update of the receiver over BLE: a client binds through LocalBinder, calls
 * initialize and OTAconnect, then enableNotification once services are discovered, then openFile
 * and startDFU, and finally activateAndReset after validation succeeds. Progress and every error
 * leave the service only as local broadcasts. The GATT callback drives the transfer: a successful
 * START response sends the first packet, and each successful packet write reads and sends the next
 * until mBytesSent reaches mFileSize, after which VALIDATE is written. mHexStream, mFileSize,
 * mBytesSent and mPacket are shared between the public calls and the callback.
 */
package com.orange.orangetpms;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

////////////////////////////////////////////////////////////////////////////
//                 Receiver firmware update (DFU) over BLE                //
////////////////////////////////////////////////////////////////////////////
// The receiver in its update mode offers DFU_SERVICE_UUID with two characteristics:
// the control point (write, notify) takes the opcodes and notifies the responses,
// the packet characteristic (write without response) takes the image in 20-byte packets.
//   START           01 <image size, 4 bytes little endian>    response 10 01 <status>
//   VALIDATE        02  (received length = announced size?)   response 10 02 <status>
//   ACTIVATE_RESET  03  the receiver drops the link and restarts
// status 01 success, 02 length error, other values a failed validation.
public class OTAService extends Service {
	public static final String TAG = "OTAService";
	/**
	 * Every characteristic lookup goes through this service, so writes and notification setup need
	 * ACTION_GATT_SERVICES_DISCOVERED to have been broadcast first.
	 */
	public static final UUID DFU_SERVICE_UUID = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
	private static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
	private static final UUID DFU_PACKET_UUID = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it makes the receiver send notifications.
	 */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final byte OP_START = 0x01;
	private static final byte OP_VALIDATE = 0x02;
	private static final byte OP_ACTIVATE_RESET = 0x03;
	/**
	 * First byte of each response notification; onCharacteristicChanged ignores notifications that
	 * start with anything else.
	 */
	private static final byte OP_RESPONSE = 0x10;
	private static final byte STATUS_SUCCESS = 0x01;
	private static final byte STATUS_LENGTH_ERROR = 0x02;
	/**
	 * 20 bytes is the payload that fits one write at the default ATT MTU of 23 after the 3-byte
	 * header.
	 */
	private static final int BYTES_IN_ONE_PACKET = 20;

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them.
	 */
	private static final String ACTION_GATT_CONNECTED = "com.enzy.otaservice.GATT_CONNECTED";
	private static final String ACTION_GATT_DISCONNECTED = "com.enzy.otaservice.GATT_DISCONNECTED";
	private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.enzy.otaservice.GATT_SERVICES_DISCOVERED";
	private static final String ACTION_GATT_ERROR_DISCOVERY_SERVICE = "com.enzy.otaservice.GATT_ERROR_DISCOVERY_SERVICE";
	private static final String ACTION_GATT_ERROR_WRITE_DESCRIPTOR = "com.enzy.otaservice.GATT_ERROR_WRITE_DESCRIPTOR";
	private static final String ACTION_GATT_ERROR_WRITE_CHARACTERISTIC = "com.enzy.otaservice.GATT_ERROR_WRITE_CHARACTERISTIC";
	private static final String ACTION_DEVICE_DOES_NOT_SUPPORTED = "com.enzy.otaservice.DEVICE_DOES_NOT_SUPPORTED";
	private static final String ACTION_SRV_RDY = "com.enzy.otaservice.SRV_RDY";
	private static final String ACTION_OTA_FILE_TX_START = "com.enzy.otaservice.OTA_FILE_TX_START";
	private static final String ACTION_OTA_AVA = "com.enzy.otaservice.OTA_AVA";
	private static final String ACTION_OTA_FILE_TX_COMPLETE = "com.enzy.otaservice.OTA_FILE_TX_COMPLETE";
	private static final String ACTION_OTA_FILE_TX_VALID = "com.enzy.otaservice.OTA_FILE_TX_VALID";
	private static final String ACTION_OTA_ERROR_FILE_LENGTH = "com.enzy.otaservice.OTA_ERROR_FILE_LENGTH";
	private static final String ACTION_OTA_ERROR_FILE_TRANSFER = "com.enzy.otaservice.OTA_ERROR_FILE_TRANSFER";
	private static final String ACTION_OTA_ERROR_FILE_VALIDATION = "com.enzy.otaservice.OTA_ERROR_FILE_VALIDATION";
	private static final String ACTION_OTA_ERROR_FILE_OPEN = "com.enzy.otaservice.OTA_ERROR_FILE_OPEN";
	private static final String ACTION_OTA_ERROR_FILE_CLOSE = "com.enzy.otaservice.OTA_ERROR_FILE_CLOSE";
	private static final String ACTION_OTA_ERROR_FILE_READ = "com.enzy.otaservice.OTA_ERROR_FILE_READ";
	private static final String ACTION_OTA_ACTIVE_RESET = "com.enzy.otaservice.OTA_ACTIVE_RESET";
	/**
	 * Carries a long; set only on ACTION_OTA_AVA, with the bytes sent so far.
	 */
	private static final String EXTRA_OTA = "com.enzy.otaservice.EX_OTA";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set by openFile, cleared by closeFile; sendNextPacket reads each packet from it.
	 */
	private HexInputStream mHexStream;
	/**
	 * Image size from openFile; startDFU announces it and onCharacteristicWrite compares
	 * mBytesSent against it.
	 */
	private long mFileSize = 0;
	/**
	 * Counts only bytes whose packet write succeeded; startDFU resets it to 0.
	 */
	private long mBytesSent = 0;
	/**
	 * The last packet read, kept so ResendPacket writes the same bytes again and
	 * onCharacteristicWrite knows how many to count.
	 */
	private byte[] mPacket;
	/**
	 * Volatile so a stop set on the caller's thread is seen by the GATT callback thread.
	 */
	private volatile boolean mStopSending = false;

	public class LocalBinder extends Binder {
		public OTAService getService() {
			return OTAService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Must run before OTAconnect, which uses mBluetoothAdapter; returns false when either the
	 * manager or the adapter is missing.
	 */
	public boolean initialize() {
		BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			Log.e(TAG, "Unable to get the BluetoothManager");
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public void OTAconnect(String address) {
		Log.d(TAG, "OTAconnect " + address);
		// autoConnect false makes a direct attempt; the outcome arrives in
		// onConnectionStateChange, and the returned object is used by every later write.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	public void disconnect() {
		Log.d(TAG, "disconnect");
		if (mBluetoothGatt != null) {
			// Keeps mBluetoothGatt; only close releases it, after which a new OTAconnect is needed
			// before any write.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		Log.d(TAG, "close");
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	// Notifications of the control point carry the receiver's responses
	public void enableNotification() {
		Log.d(TAG, "enableNotification");
		// Assumes discovery has found the DFU service.
		BluetoothGattCharacteristic mControlPoint = mBluetoothGatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_CONTROL_POINT_UUID);
		// This only enables delivery on the phone; the receiver starts notifying after the
		// descriptor write below, whose result comes back in onDescriptorWrite.
		if (!mBluetoothGatt.setCharacteristicNotification(mControlPoint, true)) {
			broadcastUpdate(ACTION_GATT_ERROR_WRITE_DESCRIPTOR);
			return;
		}
		BluetoothGattDescriptor mDescriptor = mControlPoint.getDescriptor(CCCD);
		mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(mDescriptor);
	}

	// Reads the Intel HEX file; returns the size in bytes of the image it holds
	public long openFile(InputStream mStream) {
		// Reset first so a failed open returns 0.
		mFileSize = 0;
		try {
			mHexStream = new HexInputStream(mStream);
			mFileSize = mHexStream.available();
			Log.d(TAG, "openFile size " + mFileSize);
		} catch (IOException e) {
			Log.e(TAG, "OTA_ERROR_FILE_OPEN " + e);
			broadcastUpdate(ACTION_OTA_ERROR_FILE_OPEN);
		}
		return mFileSize;
	}

	public void closeFile() {
		if (mHexStream != null) {
			try {
				mHexStream.close();
			} catch (IOException e) {
				Log.e(TAG, "OTA_ERROR_FILE_CLOSE " + e);
				broadcastUpdate(ACTION_OTA_ERROR_FILE_CLOSE);
			}
			// Dropped even when close fails, so a later closeFile does nothing.
			mHexStream = null;
		}
	}

	public long getFileSize() {
		return mFileSize;
	}

	// Announces the image size; the packets follow the receiver's response
	public void startDFU() {
		Log.d(TAG, "startDFU " + mFileSize);
		// Reset so each run starts at byte 0 and a previous stop no longer holds.
		mBytesSent = 0;
		mStopSending = false;
		broadcastUpdate(ACTION_OTA_FILE_TX_START);
		// Size in four bytes, low first; for 70000 (0x11170) the frame is 01 70 11 01 00.
		writeControlPoint(new byte[] {OP_START, (byte) mFileSize, (byte) (mFileSize >> 8),
				(byte) (mFileSize >> 16), (byte) (mFileSize >> 24)});
	}

	public void stopSendingPacket() {
		Log.d(TAG, "stopSendingPacket " + mBytesSent);
		// The packet in flight still completes and is counted; onCharacteristicWrite then sends no
		// further packet.
		mStopSending = true;
	}

	public void ResendPacket() {
		Log.d(TAG, "ResendPacket " + mBytesSent);
		// Writes the kept mPacket without reading the stream, so a packet must have been read
		// before.
		writePacket();
	}

	public void activateAndReset() {
		Log.d(TAG, "activateAndReset");
		// Success of this write is reported as ACTION_OTA_ACTIVE_RESET from onCharacteristicWrite.
		writeControlPoint(new byte[] {OP_ACTIVATE_RESET});
	}

	private void sendNextPacket() {
		// Packet length is min(20, remaining); a 45-byte image goes out as 20, 20 and 5 bytes.
		mPacket = new byte[(int) Math.min(BYTES_IN_ONE_PACKET, mFileSize - mBytesSent)];
		try {
			mHexStream.read(mPacket);
		} catch (IOException e) {
			Log.e(TAG, "OTA_ERROR_FILE_READ " + e);
			// A read failure ends the chain: no packet is written, so no further write callback
			// follows.
			broadcastUpdate(ACTION_OTA_ERROR_FILE_READ);
			return;
		}
		writePacket();
	}

	private void writePacket() {
		BluetoothGattCharacteristic mPacketChar = mBluetoothGatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_PACKET_UUID);
		// Sent without a response from the receiver; the local completion still arrives in
		// onCharacteristicWrite, which chains the next packet.
		mPacketChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		mPacketChar.setValue(mPacket);
		mBluetoothGatt.writeCharacteristic(mPacketChar);
	}

	private void writeControlPoint(byte[] mValue) {
		BluetoothGattCharacteristic mControlPoint = mBluetoothGatt.getService(DFU_SERVICE_UUID).getCharacteristic(DFU_CONTROL_POINT_UUID);
		// Acknowledged write, so a rejected opcode shows up as a failed status in
		// onCharacteristicWrite.
		mControlPoint.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		mControlPoint.setValue(mValue);
		mBluetoothGatt.writeCharacteristic(mControlPoint);
	}

	private void broadcastUpdate(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	private void broadcastUpdate(String action, long value) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_OTA, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange " + status + " " + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// ACTION_GATT_CONNECTED goes out before discovery starts; discovery's result
				// arrives in onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered " + status);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_ERROR_DISCOVERY_SERVICE);
				return;
			}
			BluetoothGattService mDfuService = gatt.getService(DFU_SERVICE_UUID);
			// A successful discovery without the DFU service is reported separately, as an
			// unsupported device.
			broadcastUpdate(mDfuService != null ? ACTION_GATT_SERVICES_DISCOVERED : ACTION_DEVICE_DOES_NOT_SUPPORTED);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			Log.d(TAG, "onDescriptorWrite " + status);
			// Notifications are now on, so the client can open the file and call startDFU.
			broadcastUpdate(status == BluetoothGatt.GATT_SUCCESS ? ACTION_SRV_RDY : ACTION_GATT_ERROR_WRITE_DESCRIPTOR);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Packet writes and control point writes share this callback and are told apart by
			// UUID.
			if (DFU_PACKET_UUID.equals(characteristic.getUuid())) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.e(TAG, "packet write failed " + status + " at " + mBytesSent);
					broadcastUpdate(ACTION_OTA_ERROR_FILE_TRANSFER);
					return;
				}
				// Counted only after success; for a 45-byte image the counter goes 20, 40, 45.
				mBytesSent += mPacket.length;
				broadcastUpdate(ACTION_OTA_AVA, mBytesSent);
				// At 45 of 45 the loop ends, the transfer is reported complete and VALIDATE is
				// written.
				if (mBytesSent < mFileSize) {
					if (!mStopSending) {
						sendNextPacket();
					}
				} else {
					Log.d(TAG, "image sent " + mBytesSent);
					broadcastUpdate(ACTION_OTA_FILE_TX_COMPLETE);
					writeControlPoint(new byte[] {OP_VALIDATE});
				}
			} else if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.e(TAG, "control point write failed " + status);
				broadcastUpdate(ACTION_GATT_ERROR_WRITE_CHARACTERISTIC);
			} else if (characteristic.getValue()[0] == OP_ACTIVATE_RESET) {
				broadcastUpdate(ACTION_OTA_ACTIVE_RESET);
			}
		}

		// The receiver's response on the control point: 10 <opcode> <status>
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] mResponse = characteristic.getValue();
			if (mResponse[0] != OP_RESPONSE) {
				return;
			}
			Log.d(TAG, "response " + mResponse[1] + " status " + mResponse[2]);
			// Status is checked before the opcode, so a length error on START or on VALIDATE both
			// become ACTION_OTA_ERROR_FILE_LENGTH.
			if (mResponse[2] == STATUS_LENGTH_ERROR) {
				broadcastUpdate(ACTION_OTA_ERROR_FILE_LENGTH);
			} else if (mResponse[2] != STATUS_SUCCESS) {
				broadcastUpdate(ACTION_OTA_ERROR_FILE_VALIDATION);
			} else if (mResponse[1] == OP_START) {
				// Starts the packet chain that onCharacteristicWrite continues.
				sendNextPacket();
			} else if (mResponse[1] == OP_VALIDATE) {
				// After this the client can call activateAndReset.
				broadcastUpdate(ACTION_OTA_FILE_TX_VALID);
			}
		}
	};
}
