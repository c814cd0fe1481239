/*
 * Checks the static rules of TPMSMainActivity with no receiver: pressure and temperature
 * conversions, the per-wheel alert test, how onFrame checks and applies each kind of frame, and
 * that saved settings are read back by a newly built activity. Every test starts from
 * TestApp.reset and an offline start, so statics set by one test do not carry into the next.
 * Frames are built by frame and passed straight to onFrame, as the receiver's bytes would be.
 */
package com.orange.orangetpms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** The rules under the screens: conversions, alert bounds, the receiver's frames, settings across a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RulesTest {

	/**
	 * Reset comes first so the start sees statics as a new process has them; a null receiver
	 * leaves the app unconnected.
	 */
	@Before
	public void startOffline() throws Exception {
		TestApp.reset();
		TestApp.start(null);
	}

	/** A frame as the receiver sends it: command, payload length, payload, sum. */
	private static byte[] frame(int cmd, int... payload) {
		// Three bytes more than the payload: command, length and checksum. The checksum is the
		// byte sum of everything before it, wrapping at 256, so frame(0xAA, 0xA4) gives AA 01 A4
		// 4F because 0xAA + 0x01 + 0xA4 = 0x14F.
		byte[] f = new byte[payload.length + 3];
		f[0] = (byte) cmd;
		f[1] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++)
			f[2 + i] = (byte) payload[i];
		for (int i = 0; i < f.length - 1; i++)
			f[f.length - 1] += f[i];
		return f;
	}

	private static void reading(int wheel, int kPa, int tempC, int lowBattery) {
		// Pressure is sent big-endian in two bytes, so 450 kPa goes as 0x01, 0xC2; wheels count
		// from 1 here, while isAlert counts from 0.
		TPMSMainActivity.onFrame(frame(0xC1, wheel, kPa >> 8, kPa & 0xFF, tempC, lowBattery));
	}

	@Test
	public void conversionsFollowTheUnits() {
		// Psi is the starting unit: 234 kPa is about 33.94 psi, and converting back must give 234
		// again.
		assertEquals(33.94f, TPMSMainActivity.PresFromKPA(234), 0.01f);
		assertEquals(234f, TPMSMainActivity.PresToKPA(TPMSMainActivity.PresFromKPA(234)), 0.01f);
		TPMSMainActivity.SetmPresUnit("bar");
		assertEquals(2.34f, TPMSMainActivity.PresFromKPA(234), 0.001f);
		assertEquals(250f, TPMSMainActivity.PresToKPA(2.5f), 0.001f);
		TPMSMainActivity.SetmPresUnit("kpa");
		assertEquals(234f, TPMSMainActivity.PresFromKPA(234), 0);
		assertEquals(80f, TPMSMainActivity.TempFromC(80), 0);
		TPMSMainActivity.SetmTempUnit("F");
		// 80 °C is 80 × 9 / 5 + 32 = 176 °F.
		assertEquals(176f, TPMSMainActivity.TempFromC(80), 0.001f);
	}

	@Test
	public void alertBoundsAre80And150PercentTheTemperatureAndTheBattery() {
		// Front 200 and rear 300 kPa give windows of 160–300 and 240–450. Wheel 1 at 160 passes
		// only as a front tire and wheel 2 at 450 only as a rear one, so these readings also show
		// which wheels are front and rear; 159 and 451 lie one outside.
		TPMSMainActivity.SetmFTire(200);
		TPMSMainActivity.SetmRTire(300);
		reading(1, 160, 25, 0);
		reading(4, 159, 25, 0);
		reading(2, 450, 80, 0);
		reading(3, 451, 25, 0);
		assertFalse(TPMSMainActivity.isAlert(0));
		assertTrue(TPMSMainActivity.isAlert(3));
		assertFalse(TPMSMainActivity.isAlert(1));
		assertTrue(TPMSMainActivity.isAlert(2));
		// Pressure is in range here, but 81 °C alerts where 80 °C did not.
		reading(2, 300, 81, 0);
		assertTrue(TPMSMainActivity.isAlert(1));
		// A set low-battery byte raises an alert even at the exact target pressure.
		reading(1, 200, 25, 1);
		assertTrue(TPMSMainActivity.isAlert(0));
		TPMSMainActivity.CleanTireData();
		assertFalse(TPMSMainActivity.isAlert(0));
	}

	@Test
	public void framesAreCheckedThenApplied() {
		byte[] bad = frame(0xC1, 1, 0, 20, 25, 1);
		// The checksum is one off, and the next frame claims five payload bytes but carries three.
		// Either would put wheel 1 at 20 kPa, so the absent alert shows both were dropped.
		bad[bad.length - 1]++;
		TPMSMainActivity.onFrame(bad);
		TPMSMainActivity.onFrame(new byte[] {(byte) 0xC1, 5, 1, 0, 20});
		assertFalse(TPMSMainActivity.isAlert(0));
		TPMSMainActivity.mState = 51;
		TPMSMainActivity.onFrame(frame(0xAA, 0xA4));
		assertEquals(50, TPMSMainActivity.getmState());
		TPMSMainActivity.onFrame(frame(0xC2, 0xA1, 1));
		assertTrue(TPMSMainActivity.getmLearnDeflate());
		assertFalse(TPMSMainActivity.getmLearnID());
		TPMSMainActivity.onFrame(frame(0xC2, 0xA2, 0));
		assertFalse(TPMSMainActivity.getmLearnID());
		// Twenty ID bytes are five per wheel, shown as hex; byte 19 is the last byte of the fourth
		// wheel, hence index 3 ends in AB.
		int[] ids = new int[20];
		ids[19] = 0xAB;
		TPMSMainActivity.onFrame(frame(0xD1, ids));
		assertEquals("00000000AB", TPMSMainActivity.getmTireID()[3]);
		TPMSMainActivity.onFrame(frame(0xF1, 'V', '2'));
		assertEquals("V2", TPMSMainActivity.getfwrev());
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		TPMSMainActivity.SetmPresUnit("bar");
		TPMSMainActivity.SetmTempUnit("F");
		TPMSMainActivity.SetmFTire(250);
		TPMSMainActivity.SetmTempC(90);
		TPMSMainActivity.SetmAlertSound(4);
		TPMSMainActivity.setmDebugData(1);
		TPMSMainActivity.setmScreenWake(true);
		TPMSMainActivity.setmCarDBVersion("CarDB_test.db");
		// The statics are blanked so the values asserted below can only come from what the restart
		// reads from storage.
		for (String field : new String[] {"mPresUnit", "mTempUnit", "mCarDBVersion"})
			set(field, null);
		set("mFTire", 0f);
		set("mAlertSound", 0);
		TPMSMainActivity.mScreenWake = false;
		// The shared user database helper is closed before the activity is rebuilt, so the restart
		// has to open it again.
		UserDBManager.instance(TPMSMainActivity.DB_USER, 1).close();
		Robolectric.buildActivity(TPMSMainActivity.class).setup();
		assertEquals("bar", TPMSMainActivity.getmPresUnit());
		assertEquals("F", TPMSMainActivity.getmTempUnit());
		assertEquals(250f, TPMSMainActivity.getmFTire(), 0);
		assertEquals(90f, TPMSMainActivity.getmTempC(), 0);
		assertEquals(4, TPMSMainActivity.getmAlertSound());
		assertEquals(1, TPMSMainActivity.getmDebugData());
		assertTrue(TPMSMainActivity.getmScreenWake());
		assertEquals("CarDB_test.db", TPMSMainActivity.getmCarDBVersion());
		// setDefault also writes the defaults into the user database: psi as tire unit and 234 in
		// owner label 6.
		TPMSMainActivity.setDefault();
		assertEquals("psi", UserDBManager.instance(TPMSMainActivity.DB_USER, 1).getTireUnit().get(0));
		assertEquals("234", UserDBManager.instance(TPMSMainActivity.DB_USER, 1).getCarOwnerInfLabels().get(6));
	}

	/**
	 * The null target works because only static fields of TPMSMainActivity are written this way.
	 */
	private static void set(String name, Object value) throws Exception {
		Field f = TPMSMainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
