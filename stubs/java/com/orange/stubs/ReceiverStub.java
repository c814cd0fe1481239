/*
 * Stand-in for the Orange P428 TPMS receiver in the car, a Bluetooth LE device that cannot be had here.
 * It lives on Robolectric's Bluetooth shadows: it advertises the TPMS service to every LE scan, accepts the app's
 * GATT connection, answers each command frame as the receiver does and sends the tire readings it is given.
 * In update mode it advertises OTAService.DFU_SERVICE_UUID and hands the app's connection to DfuReceiver.
 */
package com.orange.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.orange.orangetpms.OTAService;
import com.orange.orangetpms.TPMSMainActivity;
import com.orange.orangetpms.TPMSService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class ReceiverStub {
	private static final long ADVERTISE_PERIOD = 200;
	private static final long READING_PERIOD = 2000;
	private static final long LEARN_DELAY = 2000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private final int[][] readings = new int[4][];	// kPa, C, low battery, by wheel 1 FR .. 4 FL
	private final byte[][] ids = new byte[4][];
	private String fwRev = "P428_V10";
	private boolean advertising, updateMode, learnSucceeds = true;
	private BluetoothGatt gatt;
	private DfuReceiver dfu;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic rx;
	private final ArrayList<byte[]> commands = new ArrayList<byte[]>();

	public ReceiverStub(String address, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		for (int i = 0; i < 4; i++)
			ids[i] = new byte[] {0x10, 0x20, 0x30, 0x40, (byte) (i + 1)};
		shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			public void onNewGattConnection(BluetoothGatt newGatt) {
				if (!advertising)
					return;
				if (updateMode) {
					dfu = new DfuReceiver(ReceiverStub.this);
					dfu.onNewGattConnection(newGatt);
				}
				else
					accept(newGatt);
			}
		});
	}

	public String getAddress() { return device.getAddress(); }
	public void setLearnResult(boolean success) { learnSucceeds = success; }
	public void setFirmwareRevision(String rev) { fwRev = rev; }
	public byte[] getSensorId(int wheel) { return ids[wheel - 1]; }
	public ArrayList<byte[]> getCommands() { return commands; }
	public DfuReceiver getDfuReceiver() { return dfu; }

	/** The reading one wheel (1 FR, 2 RR, 3 RL, 4 FL) sends from now on. */
	public void setReading(int wheel, int kPa, int tempC, boolean lowBattery) {
		readings[wheel - 1] = new int[] {kPa, tempC, lowBattery ? 1 : 0};
		if (isLinked())
			sendReading(wheel);
	}

	public void start() {
		advertising = true;
		handler.post(advertise);
	}

	/** The receiver is switched off: the link drops and it no longer advertises. */
	public void stop() {
		advertising = false;
		dropLink();
	}

	public boolean isLinked() {
		return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
	}

	public boolean isUpdateMode() { return updateMode; }

	/** After the OTA command: the link drops and the receiver restarts into its firmware-update mode. */
	public void enterUpdateMode() {
		dropLink();
		updateMode = true;
	}

	/** After activate-and-reset: back to the normal mode with the new firmware. */
	public void restart() {
		updateMode = false;
	}

	private void dropLink() {
		if (gatt != null) {
			BluetoothGatt old = gatt;
			gatt = null;
			shadowOf(old).notifyDisconnection(device.getAddress());
		}
	}

	private final Runnable advertise = new Runnable() {
		public void run() {
			if (!advertising)
				return;
			UUID service = updateMode ? OTAService.DFU_SERVICE_UUID : TPMSService.TPMS_SERVICE;
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
					shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
				callback.onLeScan(device, -60, scanRecord(service));
			handler.postDelayed(this, ADVERTISE_PERIOD);
		}
	};

	/** An advertisement with flags and the complete list of 16-bit service UUIDs. */
	public static byte[] scanRecord(UUID service) {
		int id = Integer.parseInt(service.toString().substring(4, 8), 16);
		return new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) id, (byte) (id >> 8), 0};
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		BluetoothGattService service = new BluetoothGattService(TPMSService.TPMS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = new BluetoothGattCharacteristic(TPMSService.TPMS_RX_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		rx.addDescriptor(new BluetoothGattDescriptor(TPMSService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TPMSService.TPMS_TX_CHAR,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(rx);
		service.addCharacteristic(tx);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(rx);
		app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
				handler.post(new Runnable() {
					public void run() {
						onNotificationsOn();
					}
				});
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
				final byte[] frame = ch.getValue().clone();
				app.onCharacteristicWrite(g, ch, status);
				handler.postDelayed(new Runnable() {
					public void run() {
						onCommand(frame);
					}
				}, 100);
			}
		});
		final BluetoothGatt linked = gatt;
		handler.post(new Runnable() {
			public void run() {
				shadowOf(linked).notifyConnection(device.getAddress());
			}
		});
	}

	private void onNotificationsOn() {
		send(TPMSMainActivity.RX_FWREV, fwRev.getBytes());
		handler.post(sendReadings);
	}

	private final Runnable sendReadings = new Runnable() {
		public void run() {
			if (!isLinked())
				return;
			for (int wheel = 1; wheel <= 4; wheel++)
				sendReading(wheel);
			handler.postDelayed(this, READING_PERIOD);
		}
	};

	private void sendReading(int wheel) {
		int[] r = readings[wheel - 1];
		if (r != null)
			send(TPMSMainActivity.RX_TIRE, (byte) wheel, (byte) (r[0] >> 8), (byte) r[0], (byte) r[1], (byte) r[2]);
	}

	private void onCommand(byte[] frame) {
		if (!isLinked())
			return;
		commands.add(frame);
		final byte cmd = frame[0];
		byte[] payload = Arrays.copyOfRange(frame, 2, frame.length - 1);
		if (cmd == TPMSMainActivity.CMD_READ_ID) {
			byte[] all = new byte[20];
			for (int i = 0; i < 4; i++)
				System.arraycopy(ids[i], 0, all, 5 * i, 5);
			send(TPMSMainActivity.CMD_READ_ID, all);
			return;
		}
		send(TPMSMainActivity.RX_ACK, cmd);
		if (cmd == TPMSMainActivity.CMD_ROTATE) {
			byte[][] old = ids.clone();
			for (int i = 0; i < 4; i++)
				ids[i] = old[payload[i] - 1];
		} else if (cmd == TPMSMainActivity.CMD_LEARN_ID) {
			ids[payload[0] - 1] = Arrays.copyOfRange(payload, 1, 6);
		}
		if (cmd == TPMSMainActivity.CMD_LEARN_DEFLATE || cmd == TPMSMainActivity.CMD_LEARN_ID) {
			handler.postDelayed(new Runnable() {
				public void run() {
					send(TPMSMainActivity.RX_LEARN, cmd, (byte) (learnSucceeds ? 1 : 0));
				}
			}, LEARN_DELAY);
		} else if (cmd == TPMSMainActivity.CMD_OTA) {
			handler.postDelayed(new Runnable() {
				public void run() {
					enterUpdateMode();
				}
			}, 100);
		}
	}

	/** One frame to the app: command, payload length, payload, sum of the preceding bytes. */
	private void send(byte cmd, byte... payload) {
		if (!isLinked())
			return;
		byte[] frame = new byte[payload.length + 3];
		frame[0] = cmd;
		frame[1] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 2, payload.length);
		for (int i = 0; i < frame.length - 1; i++)
			frame[frame.length - 1] += frame[i];
		rx.setValue(frame);
		app.onCharacteristicChanged(gatt, rx);
	}
}
