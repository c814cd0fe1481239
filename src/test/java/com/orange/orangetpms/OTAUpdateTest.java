/*
 * Each test starts with TestApp linked to a ReceiverStub. startServedUpdate taps the firmware
 * button of More setting while a MakerServer runs and polls until a screen is started. open then
 * checks that the receiver has gone into its update mode before building OTAActivity with that
 * intent. Results are read from the stub's DFU receiver image, its update-mode flag and the result
 * dialog: after the dialog's button the screen finishes and the receiver leaves update mode. A
 * content-URI pick, a bad checksum and cancelling are covered too.
 */
package com.orange.orangetpms;

import static com.orange.orangetpms.TestApp.idle;
import static com.orange.orangetpms.TestApp.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.orangep428.R;
import com.orange.stubs.MakerServer;
import com.orange.stubs.ReceiverStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Receiver firmware update: OTAActivity against the receiver stand-in in its update mode. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OTAUpdateTest {
	/**
	 * The file the server hands out, read here directly to compute the expected image.
	 */
	private static final String SERVED = "stubs/server/P428F.W/fw/P428_V11_20170301.hex";
	/**
	 * Name the download is saved under in the app's files dir and passed in the OTA_FILE extra.
	 */
	private static final String FILE = "P428_V11_20170301.hex";
	private ReceiverStub receiver;
	/**
	 * Kept so that teardown can destroy the screen; null when a test never opened it.
	 */
	private ActivityController<OTAActivity> controller;

	@Before
	public void startLinked() throws Exception {
		TestApp.reset();
		receiver = new ReceiverStub(TestApp.RECEIVER, "P428 TPMS");
		TestApp.start(receiver);
	}

	@After
	public void destroy() {
		// the local broadcast manager outlives the test: take the screen's receiver off it
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** More > More setting > firmware update: the served firmware is downloaded and OTAActivity opens with it. */
	private OTAActivity startServedUpdate() throws Exception {
		MakerServer server = new MakerServer();
		server.start();
		Intent update = null;
		try {
			MoreSettingActivity more = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
			// Cleared so that the next started activity polled is the one the tap starts.
			shadowOf(more).clearNextStartedActivities();
			tap(more.findViewById(R.id.btn_MoreOTA));
			// Up to 100 rounds of 100 ms; if no screen starts, update stays null and the test
			// fails on the extra read.
			for (int i = 0; i < 100 && (update = shadowOf(more).getNextStartedActivity()) == null; i++) {
				Thread.sleep(100);
				idle(0);
			}
		} finally {
			// Stopped before OTAActivity opens, so the upload only talks to the receiver.
			server.stop();
		}
		assertEquals(FILE, update.getStringExtra(MoreSettingActivity.OTA_FILE));
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), FILE).exists());
		return open(update);
	}

	/** The receiver goes into its update mode, then OTAActivity opens. */
	private OTAActivity open(Intent update) {
		// Lets the switch to update mode run over the link before it is checked.
		idle(1000);
		assertEquals(26, TPMSMainActivity.getmState());
		assertTrue(receiver.isUpdateMode());
		controller = Robolectric.buildActivity(OTAActivity.class, update).setup();
		idle(1000);
		return controller.get();
	}

	private static AlertDialog answer(int button) {
		// Returns the dialog whose button was clicked, so its message can still be checked.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		return dialog;
	}

	@Test
	public void uploadsTheServedFirmwareValidatesAndResets() throws Exception {
		OTAActivity ota = startServedUpdate();
		tap(ota.findViewById(R.id.btn_userotaupload));
		// The tap runs the whole upload: progress is already full afterwards.
		assertEquals(100, ((ProgressBar) ota.findViewById(R.id.OtaUploadPB)).getProgress());
		AlertDialog valid = answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ota.getString(R.string.OtaUploadStatusOk), shadowOf(valid).getMessage().toString());
		idle(0);
		// The expected image is the first 512 bytes decoded from the served file, and the stub
		// must have received exactly those.
		byte[] image = new byte[512];
		assertEquals(512, new HexInputStream(new FileInputStream(SERVED)).read(image));
		assertArrayEquals(image, receiver.getDfuReceiver().getImage());
		assertFalse(receiver.isUpdateMode());
		assertTrue(ota.isFinishing());
	}

	/** A file picked through a content URI replaces the loaded one: the upload sends the picked image. */
	@Test
	public void aFilePickedThroughContentIsTheOneUploaded() throws Exception {
		OTAActivity ota = startServedUpdate();
		Robolectric.setupContentProvider(PickedFile.class, "picker");
		ota.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/" + PickedFile.FILE.getName())));
		TextView name = ota.findViewById(R.id.tv_OtaFileName);
		// The new name is shown once the picked file has loaded, off the main thread; polled for
		// about 5 s.
		for (int i = 0; i < 100 && !PickedFile.FILE.getName().equals(name.getText().toString()); i++) {
			Thread.sleep(50);
			idle(0);
		}
		tap(ota.findViewById(R.id.btn_userotaupload));
		answer(DialogInterface.BUTTON_POSITIVE);
		// The picked file decodes to a 32-byte image, which must have replaced the served one.
		byte[] image = new byte[32];
		assertEquals(32, new HexInputStream(new FileInputStream(PickedFile.FILE)).read(image));
		assertArrayEquals(image, receiver.getDfuReceiver().getImage());
	}

	/** A file picker's document: its name and size, and its content. */
	public static class PickedFile extends ContentProvider {
		static final File FILE = new File("stubs/server/P428F.W/ble_app_template.hex");

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row is filled in projection order: name, then size, then a null third column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {FILE.getName(), FILE.length(), null});
			return cursor;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(FILE, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void badChecksumEndsInTheFailureDialog() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The bad file is written where the download would have saved FILE.
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			getClass().getResourceAsStream("/P428_bad_checksum.hex").transferTo(out);
		}
		// Puts the app in update mode directly, skipping the download, so open() still finds the
		// receiver in update mode.
		TPMSMainActivity.setmOTAMode(true);
		TPMSMainActivity.SetOTAMode();
		OTAActivity ota = open(new Intent(app, OTAActivity.class).putExtra(MoreSettingActivity.OTA_FILE, FILE));
		// No upload tap: the failure dialog is already up once the screen has opened with the bad
		// file.
		AlertDialog fail = answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(ota.getString(R.string.OtaUploadStatusFail), shadowOf(fail).getMessage().toString());
		idle(0);
		// Nothing reached the receiver, and it still leaves update mode.
		assertEquals(0, receiver.getDfuReceiver().getImage().length);
		assertFalse(receiver.isUpdateMode());
		assertTrue(ota.isFinishing());
	}

	@Test
	public void cancelWhileUploadingStops() throws Exception {
		OTAActivity ota = startServedUpdate();
		View upload = ota.findViewById(R.id.btn_userotaupload);
		ProgressBar progress = ota.findViewById(R.id.OtaUploadPB);
		// Only the up event is sent and the looper is not run, so the upload can be stepped one
		// task at a time.
		release(upload);
		// Runs main-looper tasks one at a time, at most 100, until some progress shows.
		for (int i = 0; i < 100 && progress.getProgress() == 0; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(progress.getProgress() > 0);
		// A second release during the upload stops it, leaving progress under 100 and fewer than
		// 512 bytes on the receiver.
		release(upload);
		answer(DialogInterface.BUTTON_POSITIVE);
		idle(0);
		assertTrue(progress.getProgress() < 100);
		assertTrue(receiver.getDfuReceiver().getImage().length < 512);
		assertFalse(receiver.isUpdateMode());
		assertTrue(ota.isFinishing());
	}

	/** The finger lifted from the button, without running the looper after it. */
	private static void release(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
