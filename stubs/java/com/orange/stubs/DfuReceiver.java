/*
 * Stand-in for the TPMS receiver's firmware-update mode (its bootloader), the device side of OTAService's
 * protocol, which cannot be had here. ReceiverStub hands it the app's GATT connection while in update mode:
 * it offers the DFU service (control point 0000ffd1 write+notify, packet 0000ffd2 write without response),
 * takes START with the image size, then the image packets; on VALIDATE it checks the received length against
 * the announced size and answers success or length error; on ACTIVATE_RESET it drops the link and restarts
 * the receiver into its normal mode. It answers as a radio would: later, on the main looper.
 */
package com.orange.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.orange.orangetpms.OTAService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class DfuReceiver {
	private static final UUID CONTROL_POINT = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
	private static final UUID PACKET = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final byte OP_START = 0x01, OP_VALIDATE = 0x02, OP_ACTIVATE_RESET = 0x03, OP_RESPONSE = 0x10;
	private static final byte STATUS_SUCCESS = 0x01, STATUS_LENGTH_ERROR = 0x02;

	private final ReceiverStub receiver;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private long announcedSize = -1;

	public DfuReceiver(ReceiverStub receiver) {
		this.receiver = receiver;
	}

	/** The image bytes received since the last START. */
	public byte[] getImage() {
		return image.toByteArray();
	}

	public void onNewGattConnection(final BluetoothGatt gatt) {
		final String address = gatt.getDevice().getAddress();
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(OTAService.DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(controlPoint);
		service.addCharacteristic(new BluetoothGattCharacteristic(PACKET,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(controlPoint);
		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
				handler.post(new Runnable() {
					public void run() {
						app.onDescriptorWrite(g, descriptor, status);
					}
				});
			}

			@Override
			public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic ch, final int status) {
				byte[] value = ch.getValue().clone();
				handler.post(new Runnable() {
					public void run() {
						app.onCharacteristicWrite(g, ch, status);
					}
				});
				if (PACKET.equals(ch.getUuid())) {
					image.write(value, 0, value.length);
				} else if (value[0] == OP_START) {
					announcedSize = (value[1] & 0xFFL) | (value[2] & 0xFFL) << 8 | (value[3] & 0xFFL) << 16 | (value[4] & 0xFFL) << 24;
					image.reset();
					respond(gatt, controlPoint, app, OP_START, STATUS_SUCCESS);
				} else if (value[0] == OP_VALIDATE) {
					respond(gatt, controlPoint, app, OP_VALIDATE, image.size() == announcedSize ? STATUS_SUCCESS : STATUS_LENGTH_ERROR);
				} else if (value[0] == OP_ACTIVATE_RESET) {
					handler.post(new Runnable() {
						public void run() {
							shadow.notifyDisconnection(address);
							receiver.restart();
						}
					});
				}
			}
		});
		handler.post(new Runnable() {
			public void run() {
				shadow.notifyConnection(address);
			}
		});
	}

	private void respond(final BluetoothGatt gatt, final BluetoothGattCharacteristic controlPoint,
			final BluetoothGattCallback app, final byte opcode, final byte status) {
		handler.post(new Runnable() {
			public void run() {
				controlPoint.setValue(new byte[] {OP_RESPONSE, opcode, status});
				app.onCharacteristicChanged(gatt, controlPoint);
			}
		});
	}
}
