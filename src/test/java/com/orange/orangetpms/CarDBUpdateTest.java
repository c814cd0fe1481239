/*
 * Drives the database button of More setting under Robolectric, with a MakerServer running or
 * stopped. The result is read from the dialogs and from the region list of the car owner screen.
 * One test makes three taps in order: the first installs the served database, shown by the new
 * version and by the region it adds. The second is answered with no update needed, and the third,
 * after the server stops, ends in the server failure dialog. Other tests check the copy step on
 * its own and the no-network dialog. The download finishes off the main thread, so results are
 * polled by sleeping and idling the main looper.
 */
package com.orange.orangetpms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.Spinner;

import com.orange.orangep428.R;
import com.orange.stubs.AndroidHost;
import com.orange.stubs.MakerServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// More > More setting > database: the car database update against the maker's server stand-in (stubs/server).
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CarDBUpdateTest {
	/**
	 * Version the app must report once the served database is installed; waitFor compares
	 * getmCarDBVersion with it.
	 */
	private static final String SERVED_DB = "CarDB_20170301.db";	// stubs/server/P428F.W/cardb/log.txt
	/**
	 * Absent before the update and present after it, which shows that the installed file is the
	 * served one.
	 */
	private static final String SERVED_REGION = "Korea";			// only the served database has it

	private MoreSettingActivity mMoreSetting;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a reset app; start gets null, so no receiver is linked.
		TestApp.reset();
		TestApp.start(null);
		mMoreSetting = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
	}

	@Test
	public void updatesFromServerThenNoUpdateNeededThenServerFailure() throws Exception {
		MakerServer server = new MakerServer();
		server.start();
		try {
			// Precondition: without it, the later contains check could also pass with the old
			// database.
			assertFalse(regions().contains(SERVED_REGION));

			tapDB();
			waitFor(() -> SERVED_DB.equals(TPMSMainActivity.getmCarDBVersion()));
			assertTrue(regions().contains(SERVED_REGION));

			// The server is still running and the same database is now installed, so the second
			// tap ends in the no-update dialog.
			assertEquals(mMoreSetting.getString(R.string.db_update_na_title), tapDBThenDialogTitle());
		} finally {
			server.stop();
		}
		// Runs after the finally block has stopped the server, so the same tap now ends in the
		// failure dialog.
		assertEquals(mMoreSetting.getString(R.string.db_server_fail_title), tapDBThenDialogTitle());
	}

	/** A database downloaded as db_name.s3db is copied over the car database. */
	@Test
	public void copyServerDatabaseInstallsTheDownload() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Relative to the working directory: the same file that the server serves.
		Path served = Paths.get("stubs/server/P428F.W/cardb", SERVED_DB);
		try (OutputStream out = app.openFileOutput("db_name.s3db", Context.MODE_PRIVATE)) {
			Files.copy(served, out);
		}
		// The download is staged in the files dir as db_name.s3db, and the copy must reproduce it
		// byte for byte as the CarDB.db database.
		CarDBManager.instance(1).copyServerDatabase(app);
		assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(app.getDatabasePath("CarDB.db").toPath()));
	}

	@Test
	public void noNetworkAsksToCheckWifi() {
		// With the network reported down, the tap ends in the Wi-Fi dialog instead of a download.
		AndroidHost.setNetwork(false);
		tapDB();
		assertEquals(mMoreSetting.getString(R.string.check_wifi_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	// The regions the car owner's first list offers.
	private static List<String> regions() {
		// A fresh CarOwnerActivity on each call, so its spinner is filled from the database as it
		// stands now.
		Activity owner = Robolectric.buildActivity(CarOwnerActivity.class).setup().get();
		Adapter adapter = ((Spinner) owner.findViewById(R.id.SpinRegion)).getAdapter();
		List<String> regions = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			regions.add(adapter.getItem(i).toString());
		}
		return regions;
	}

	private void tapDB() {
		long now = SystemClock.uptimeMillis();
		// A down and an up with the same time and position are delivered to the button as one
		// click.
		mMoreSetting.findViewById(R.id.btn_MoreDB).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		mMoreSetting.findViewById(R.id.btn_MoreDB).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	// The download runs on its own threads and shows its result through the main looper, after the progress dialog.
	private String tapDBThenDialogTitle() throws InterruptedException {
		tapDB();
		// Just after the tap the latest dialog is the progress dialog; waiting for another
		// instance makes sure the title read is the result's, not the progress title.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 100 ms (about 10 s). Each round idles the main looper, so results
		// posted from the download threads get run. The final assertion fails the test if the
		// condition never came true.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
