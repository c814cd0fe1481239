/*
 * Each test opens the receiver picker with an intent carrying the title and, if filtering, the
 * service UUID. It then feeds advertisement records straight into the LE scan callback that the
 * screen registered on the shadow adapter. Three reports go in: another device without the TPMS
 * service, then the receiver twice with a stronger signal the second time. The list length
 * therefore shows both the filter and the de-duplication, and the row shows the later signal.
 * Picking and cancelling are checked through the activity result and by the scan callback being
 * removed. The last test covers DirectConnectActivity left before its scan sees the receiver.
 */
package com.orange.orangetpms;

import static com.orange.orangetpms.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.orangep428.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Picking a receiver: the scan lists each device once, filtered by the advertised service, and returns the pick. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeviceListActivityTest {
	private static final String RECEIVER = "00:11:22:33:44:55";
	private static final String OTHER = "66:77:88:99:AA:BB";
	// flags, then the complete list of 16-bit services: 0xfff0 (the TPMS service), 0x180f (battery)
	private static final byte[] TPMS_RECORD = {2, 0x01, 0x06, 3, 0x03, (byte) 0xf0, (byte) 0xff, 0};
	/**
	 * Same layout with only 0x180f. Each structure is length, type, data, and 16-bit UUIDs are
	 * little-endian, hence 0x0f, 0x18. The trailing 0 length ends the record.
	 */
	private static final byte[] OTHER_RECORD = {2, 0x01, 0x06, 3, 0x03, 0x0f, 0x18, 0};
	// the complete list with the TPMS service after the battery service
	private static final byte[] TPMS_SECOND_RECORD = {2, 0x01, 0x06, 5, 0x03, 0x0f, 0x18, (byte) 0xf0, (byte) 0xff, 0};
	/**
	 * Used only by the test that adds a second TPMS device.
	 */
	private static final String SECOND = "CC:DD:EE:FF:00:11";

	private BluetoothAdapter adapter;

	@Before
	public void enableBluetooth() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Enabled before any screen is built, since the screens start scanning during setup.
		shadowOf(adapter).setEnabled(true);
	}

	private DeviceListActivity open(boolean filter) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceListActivity.class);
		intent.putExtra("com.ble.spservice.DL_TITLE", "Searching TPMS Receiver");
		if (filter)
			intent.putExtra("com.ble.spservice.SRV_UUID", new String[] {"0000fff0-0000-1000-8000-00805f9b34fb"});
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		// The other device comes first with the strongest signal; then the receiver is reported
		// twice, and the second report at -60 must update its row, not add one.
		scan.onLeScan(adapter.getRemoteDevice(OTHER), -50, OTHER_RECORD);
		scan.onLeScan(adapter.getRemoteDevice(RECEIVER), -70, TPMS_RECORD);
		scan.onLeScan(adapter.getRemoteDevice(RECEIVER), -60, TPMS_RECORD);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheReceiverOnceAndReturnsThePickedAddress() {
		// The name is set before the scan reports the device, so the row can show it.
		shadowOf(adapter.getRemoteDevice(RECEIVER)).setName("P428 TPMS");
		DeviceListActivity activity = open(true);
		assertEquals("Searching TPMS Receiver", ((TextView) activity.findViewById(R.id.title_devices)).getText().toString());
		ListView list = activity.findViewById(R.id.new_devices);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("P428 TPMS", text(row, R.id.name));
		assertEquals(RECEIVER, text(row, R.id.address));
		// Only the later -60 reading is shown; contains is used because the text may hold more
		// than the number.
		assertTrue(text(row, R.id.rssi).contains("-60"));

		shadowOf(list).performItemClick(0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(RECEIVER, shadowOf(activity).getResultIntent().getStringExtra(BluetoothDevice.EXTRA_DEVICE));
		// Picking also stops the scan: no LE callback remains registered.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void theServiceIsFoundAnywhereInTheList() {
		ListView list = open(true).findViewById(R.id.new_devices);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(SECOND), -55, TPMS_SECOND_RECORD);
		// The receiver plus the new device, whose record lists 0xfff0 second.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void withoutServiceFilterListsEveryDevice() {
		ListView list = open(false).findViewById(R.id.new_devices);
		// Unfiltered: the other device and the receiver, still listed once despite two reports.
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void cancelReturnsNoDevice() {
		DeviceListActivity activity = open(true);
		tap(activity.findViewById(R.id.btn_cancel));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	/** Reconnecting to the paired receiver: left with back before the receiver is seen, the scan ends with the screen. */
	@Test
	public void directConnectLeftBeforeTheReceiverIsSeenStopsScanning() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectConnectActivity.class)
				.putExtra(DirectConnectActivity.BDADDR, RECEIVER).putExtra(DirectConnectActivity.BDNAME, "P428 TPMS")
				.putExtra("com.ble.spservice.SRV_UUID", new String[] {"0000fff0-0000-1000-8000-00805f9b34fb"});
		ActivityController<DirectConnectActivity> direct = Robolectric.buildActivity(DirectConnectActivity.class, intent).setup();
		// One scan runs while the screen waits for the paired receiver, and none remain once back
		// and teardown have run.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		direct.get().onBackPressed();
		direct.pause().stop().destroy();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}
}
