/*
 * Each test starts linked to a ReceiverStub holding four readings: position 3 low and position 4
 * with the battery flag. It then drives screens built with Robolectric and checks both the UI and
 * the stub's side: commands received, sensor IDs and learn results. TestApp.idle lets the exchange
 * over the link run, and TestApp.waitTimers lets the screens' timeouts run. Many checks read
 * TPMSMainActivity's static state, which all screens share, so setup resets the app before each
 * test.
 */
package com.orange.orangetpms;

import static com.orange.orangetpms.TestApp.idle;
import static com.orange.orangetpms.TestApp.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.orangep428.R;
import com.orange.stubs.ReceiverStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** What runs over the receiver link: pairing, readings and alerts, settings sent, sensor learning and rotation, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ReceiverLinkTest {
	private ReceiverStub receiver;
	private TPMSMainActivity home;

	@Before
	public void startPaired() throws Exception {
		TestApp.reset();
		receiver = new ReceiverStub(TestApp.RECEIVER, "P428 TPMS");
		// Position 1 shows as the front-right tire; position 3 later shows a warning on the rear
		// left, and position 4's battery flag a battery and tire warning on the front left.
		receiver.setReading(1, 234, 25, false);
		receiver.setReading(2, 230, 26, false);
		receiver.setReading(3, 150, 27, false);
		receiver.setReading(4, 236, 24, true);
		home = TestApp.start(receiver);
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeShowsReadingsAndAlerts() throws Exception {
		assertEquals(50, TPMSMainActivity.getmState());
		// Pairing has stored the receiver's address first in the user database.
		assertEquals(TestApp.RECEIVER, UserDBManager.instance(TPMSMainActivity.DB_USER, 1).getPairBDA().get(0));
		assertEquals("34", text(R.id.tv_rxFRPres));
		assertEquals("psi", text(R.id.tv_rxFRPresUnit));
		assertEquals("25", text(R.id.tv_rxFRTemp));
		assertEquals(R.drawable.tire_normal, image(R.id.FRTireImage));
		assertEquals(R.drawable.tire_warning01, image(R.id.RLTireImage));
		assertEquals(R.drawable.tire_warning01, image(R.id.FLTireImage));
		assertEquals(R.drawable.battery_warn, image(R.id.FLBatImage));
		assertEquals("P428_V10", TPMSMainActivity.getfwrev());
		// Alerts are standing, so the alert sound is playing.
		assertTrue(alertSound().isPlaying());
		// Lowering position 1's pressure turns the front-right tire into a warning once the new
		// reading has been processed.
		receiver.setReading(1, 120, 25, false);
		idle(0);
		assertEquals(R.drawable.tire_warning01, image(R.id.FRTireImage));
	}

	private static MediaPlayer alertSound() throws Exception {
		// The player is a private static field, read by reflection with a null target.
		Field player = TPMSMainActivity.class.getDeclaredField("mAlertPlayer");
		player.setAccessible(true);
		return (MediaPlayer) player.get(null);
	}

	@Test
	public void alertSoundStopsWhenNoAlertStands() throws Exception {
		// Positions 3 and 4 get normal readings, so no alert stands and the player field is
		// cleared to null.
		receiver.setReading(3, 234, 25, false);
		receiver.setReading(4, 234, 25, false);
		idle(0);
		assertEquals(null, alertSound());
	}

	@Test
	public void restartReconnectsToThePairedReceiver() {
		// A second launch with the pair saved: the screen TestApp.answer returns must be
		// DirectConnectActivity, which ends with RESULT_OK and brings the link back to state 50.
		TPMSMainActivity again = Robolectric.buildActivity(TPMSMainActivity.class).setup().get();
		idle(0);
		Activity direct = TestApp.answer(again, false);
		assertTrue(direct instanceof DirectConnectActivity);
		assertEquals(Activity.RESULT_OK, shadowOf(direct).getResultCode());
		idle(1000);
		assertEquals(50, TPMSMainActivity.getmState());
	}

	/** More setting waits for the receiver each time it resumes unlinked; left through a tab button, it waits no more. */
	@Test
	public void moreSettingWaitsForTheReceiverOnEachResumeUntilLeft() throws Exception {
		// The receiver is stopped first, so More setting opens unlinked.
		receiver.stop();
		idle(0);
		ActivityController<MoreSettingActivity> more = Robolectric.buildActivity(MoreSettingActivity.class).setup();
		// Two rounds: the first on the initial resume, the second after pausing, stopping the
		// receiver and resuming, so the waiting dialog must come back on each resume.
		for (int resume = 0; resume < 2; resume++) {
			Dialog waiting = ShadowDialog.getLatestDialog();
			assertTrue(waiting.isShowing());
			TestApp.waitTimers(600);
			receiver.start();
			idle(1000);
			assertEquals(50, TPMSMainActivity.getmState());
			TestApp.waitTimers(1000);
			// The dialog closes once the link is back and the timers have run.
			assertFalse(waiting.isShowing());
			more.pause();
			receiver.stop();
			idle(0);
			more.resume();
		}
		// Uncaught exceptions from any thread are collected while the screen, left through home
		// and destroyed, sees the receiver return; the previous handler is restored in finally.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			tap(more.get().findViewById(R.id.btn_home));
			more.pause().stop().destroy();
			receiver.start();
			idle(1000);
			TestApp.waitTimers(1000);
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	/** Car owner Finish sends A4 with the sensor index; the wait dialog closes on the acknowledgement. */
	@Test
	public void carOwnerFinishSendsSettingsAndWaits() throws Exception {
		Activity owner = Robolectric.buildActivity(CarOwnerActivity.class).setup().get();
		tap(owner.findViewById(R.id.btn_finish));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(200);
		// The last command the receiver got must be an A4 frame.
		byte[] a4 = receiver.getCommands().get(receiver.getCommands().size() - 1);
		assertEquals((byte) 0xA4, a4[0]);
		assertEquals(7, a4[1]);
		TestApp.waitTimers(1500);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// in °F the car's 130 °F alert is kept as 54 °C, shown as 130 °F and sent as 54
		TPMSMainActivity.SetmTempUnit("F");
		Activity ownerF = Robolectric.buildActivity(CarOwnerActivity.class).setup().get();
		// 130 °F is (130 - 32) × 5 / 9 = 54.44 °C, within 0.1 of 54.4.
		assertEquals(54.4f, TPMSMainActivity.getmTempC(), 0.1f);
		Activity setting = Robolectric.buildActivity(TPMSSettingActivity.class).setup().get();
		assertTrue(((TextView) setting.findViewById(R.id.TempAlertValue)).getText().toString().startsWith("130 "));
		tap(ownerF.findViewById(R.id.btn_finish));
		idle(200);
		// Byte 7 of the A4 frame carries the Celsius value, 54, even when °F is shown.
		assertEquals(54, receiver.getCommands().get(receiver.getCommands().size() - 1)[7]);
	}

	@Test
	public void restoreDefaultsSendsSettingsAndFailsWhenTheReceiverIsGone() throws Exception {
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// Set to bar first, so the check after restore shows the default psi coming back.
		TPMSMainActivity.SetmPresUnit("bar");
		tap(more.findViewById(R.id.btn_MoreDefault));
		assertEquals("psi", TPMSMainActivity.getmPresUnit());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle(200);
		assertEquals((byte) 0xA4, receiver.getCommands().get(receiver.getCommands().size() - 1)[0]);
		TestApp.waitTimers(1500);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Activity setting = Robolectric.buildActivity(TPMSSettingActivity.class).setup().get();
		// With the receiver gone, the settings sent on leaving get no reply: after 16 s of timers
		// the wait ends in the chktxcmd_fail alert.
		receiver.stop();
		idle(0);
		tap(setting.findViewById(R.id.unit_kpa));
		tap(setting.findViewById(R.id.btn_home));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestApp.waitTimers(16000);
		AlertDialog fail = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(fail);
		assertEquals(home.getString(R.string.chktxcmd_fail), shadowOf(fail).getMessage().toString());
	}

	@Test
	public void learnByDeflationSucceeds() {
		Activity learn = Robolectric.buildActivity(SensorLearnActivity.class).setup().get();
		tap(learn.findViewById(R.id.btn_SLFRTire));
		tap(learn.findViewById(R.id.btn_deflation));
		// The deflation screen is built from the recorded intent, and its result is handed back by
		// hand.
		ShadowActivity.IntentForResult request = shadowOf(learn).getNextStartedActivityForResult();
		Activity deflate = Robolectric.buildActivity(SensorLearnDeflateActivity.class, request.intent).setup().get();
		idle(3000);
		// Within 3 s the last command sent is A1.
		assertEquals((byte) 0xA1, receiver.getCommands().get(receiver.getCommands().size() - 1)[0]);
		assertTrue(deflate.isFinishing());
		shadowOf(learn).receiveResult(request.intent, shadowOf(deflate).getResultCode(), null);
		assertEquals("Learn by Deflation Success!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void learnByIdFailsWhenTheReceiverReportsNoSensor() {
		// The stub reports no sensor. The A2 command and clearing of tire data are done directly,
		// then the wait screen runs out its time and shows the failure text.
		receiver.setLearnResult(false);
		byte[] id = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A};
		TPMSMainActivity.SendTpmsCMDA2((byte) 1, id);
		TPMSMainActivity.CleanTireData();
		Activity wait = Robolectric.buildActivity(SensorLearnIDWaitActivity.class,
				new Intent().putExtra("com.orange.orangetpms.manuid", id)).setup().get();
		idle(31000);
		assertEquals("Learn by Enter ID Fail!", ((TextView) wait.findViewById(R.id.IDWaitMsg)).getText().toString());
	}

	@Test
	public void learnByIdSucceeds() {
		Activity learn = Robolectric.buildActivity(SensorLearnActivity.class).setup().get();
		tap(learn.findViewById(R.id.btn_SLRRTire));
		tap(learn.findViewById(R.id.btn_menu));
		ShadowActivity.IntentForResult request = shadowOf(learn).getNextStartedActivityForResult();
		Activity keypad = Robolectric.buildActivity(SensorLearnIDActivity.class, request.intent).setup().get();
		// Keys 1 to 9 and A give ten hex digits, 123456789A, which reach the stub as the bytes 12
		// 34 56 78 9A for sensor 2, the rear-right tire picked above.
		for (int key : new int[] {R.id.Num1, R.id.Num2, R.id.Num3, R.id.Num4, R.id.Num5, R.id.Num6, R.id.Num7, R.id.Num8, R.id.Num9, R.id.NumA})
			tap(keypad.findViewById(key));
		tap(keypad.findViewById(R.id.KeyOK));
		shadowOf(learn).receiveResult(request.intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
		Activity wait = TestApp.next(learn);
		idle(4000);
		assertTrue(TPMSMainActivity.getmLearnID());
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9A}, receiver.getSensorId(2));
		assertEquals("Learn by Enter ID Success!", ((TextView) wait.findViewById(R.id.IDWaitMsg)).getText().toString());
	}

	@Test
	public void tireRotationShowsAndSwapsTheIds() {
		Activity rotate = Robolectric.buildActivity(TireRotateActivity.class).setup().get();
		idle(1000);
		// The stub's sensor 1 ID, bytes 10 20 30 40 01, is shown as ten hex digits.
		assertEquals("1020304001", ((TextView) rotate.findViewById(R.id.tv_TR_FR_ID)).getText().toString());
		// Front right, then rear right, then confirm the swap in the dialog.
		tap(rotate.findViewById(R.id.btn_TRFRTire));
		tap(rotate.findViewById(R.id.btn_TRRRTire));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(500);
		// After the swap the app holds the rear-right ID for the front right, the user database
		// keeps the old front-right ID at index 1, and the stub's sensor 1 now ends in 02.
		assertEquals("1020304002", TPMSMainActivity.getmTireID()[0]);
		assertEquals("1020304001", UserDBManager.instance(TPMSMainActivity.DB_USER, 1).getTireID().get(1));
		assertArrayEquals(new byte[] {0x10, 0x20, 0x30, 0x40, 2}, receiver.getSensorId(1));
	}
}
