/*
 * Drives the app's screens under Robolectric after an offline start and checks what each screen
 * shows and what it saves. Screens are either built directly or reached through TestApp.next from
 * the intent the previous screen started. Taps go through TestApp.tap so the touch listeners fire,
 * and slider drags are ended by calling the listener's onStopTrackingTouch. Saved values are
 * checked both in TPMSMainActivity's statics and in UserDBManager's lists, whose positions the
 * tests depend on. The last test starts MakerServer and waits for the engineer screen's download
 * to arrive on disk.
 */
package com.orange.orangetpms;

import static com.orange.orangetpms.TestApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.orange.orangep428.R;
import com.orange.stubs.MakerServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What needs no receiver, through its screens, with the app started offline. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ScreensTest {
	/**
	 * The home screen from the offline start; other screens are reached from it or built afresh.
	 */
	private TPMSMainActivity home;
	/**
	 * Fetched after reset and start, with the same name and version the app passes, so it reads
	 * what the screens wrote.
	 */
	private UserDBManager userDB;

	@Before
	public void startOffline() throws Exception {
		TestApp.reset();
		home = TestApp.start(null);
		userDB = UserDBManager.instance(TPMSMainActivity.DB_USER, 1);
	}

	/**
	 * Robolectric records which drawable resource a background was made from, so a theme can be
	 * checked as a resource id.
	 */
	private static int background(Activity screen, int root) {
		return shadowOf(screen.findViewById(root).getBackground()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheDefaultsOffline() {
		// With no receiver picked, the app stays unconnected and shows the first background, the
		// first car skin and psi; "--" means no reading yet.
		assertEquals(false, TPMSMainActivity.getmConnectMode());
		assertEquals(R.drawable.bg_a01, background(home, R.id.layout_tpmsmain));
		assertEquals(R.drawable.car001, shadowOf(((ImageView) home.findViewById(R.id.CarSkinImg)).getDrawable()).getCreatedFromResId());
		assertEquals("--", ((TextView) home.findViewById(R.id.tv_rxFRPres)).getText().toString());
		assertEquals("psi", ((TextView) home.findViewById(R.id.tv_rxFRPresUnit)).getText().toString());
	}

	@Test
	public void tabBarReachesItsScreens() {
		int[] buttons = {R.id.btn_theme, R.id.btn_carowner, R.id.btn_product, R.id.btn_more, R.id.btn_about};
		Class<?>[] screens = {ThemeActivity.class, CarOwnerActivity.class, ProductActivity.class, MoreActivity.class, AboutActivity.class};
		// A tap only records the started intent; next builds that screen so its class can be
		// compared, pairing the two arrays by index.
		for (int i = 0; i < buttons.length; i++) {
			tap(home.findViewById(buttons[i]));
			Activity screen = TestApp.next(home);
			assertEquals(screens[i], screen.getClass());
		}
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// The register button on More starts disabled.
		assertFalse(more.findViewById(R.id.btn_MoreRegister).isEnabled());
		TPMSMainActivity.SetmTempUnit("F");
		Activity register = Robolectric.buildActivity(MoreRegActivity.class).setup().get();
		// The register screen preselects the Orange manufacturer.
		assertEquals("Orange", ((Spinner) register.findViewById(R.id.RegSpinManf)).getSelectedItem());
		assertEquals(54.4f, TPMSMainActivity.getmTempC(), 0.1f);	// the register page keeps its 130 °F alert in °C
		Activity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
		tap(product.findViewById(R.id.btn_ProdSpec));
		assertEquals(ProductSpecActivity.class, TestApp.next(product).getClass());
	}

	@Test
	public void themeIsSavedAndShownOnEveryScreen() {
		Activity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
		// Background 2 and car 3 are stored as theme labels 0 and 1. Screens built afterwards, a
		// rebuilt home included, show them as bg_b01 and car003.
		tap(theme.findViewById(R.id.btn_sbg2));
		tap(theme.findViewById(R.id.btn_scar3));
		assertEquals(2, (int) userDB.getCarThemeLabels().get(0));
		assertEquals(3, (int) userDB.getCarThemeLabels().get(1));
		Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals(R.drawable.bg_b01, background(more, R.id.layout_More));
		TPMSMainActivity again = Robolectric.buildActivity(TPMSMainActivity.class).setup().get();
		assertEquals(R.drawable.bg_b01, background(again, R.id.layout_tpmsmain));
		assertEquals(R.drawable.car003, shadowOf(((ImageView) again.findViewById(R.id.CarSkinImg)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void carOwnerListsTheBundledCarsAndTheirPressures() {
		Activity owner = Robolectric.buildActivity(CarOwnerActivity.class).setup().get();
		Spinner region = owner.findViewById(R.id.SpinRegion);
		// The bundled car database lists at least three regions; with the default region, the
		// manufacturer spinner shows Orange.
		assertTrue(region.getAdapter().getCount() >= 3);
		Spinner manf = owner.findViewById(R.id.SpinManf);
		assertEquals("Orange", manf.getSelectedItem());
		// Picks the first region other than "Any Country"; idling lets the posted selection
		// callback refill the manufacturer list.
		for (int i = 0; i < region.getAdapter().getCount(); i++)
			if (!region.getAdapter().getItem(i).equals("Any Country")) {
				region.setSelection(i);
				TestApp.idle(0);
				break;
			}
		assertTrue(manf.getAdapter().getCount() > 0);
		assertTrue(!manf.getSelectedItem().equals("Orange"));
		// The front label is the front target in the current unit, rounded to a whole number, with
		// the unit after a space.
		String front = ((TextView) owner.findViewById(R.id.FrontRes)).getText().toString();
		assertTrue(front, front.endsWith("psi"));
		assertEquals(Math.round(TPMSMainActivity.PresFromKPA(TPMSMainActivity.getmFTire())) + " psi", front);
	}

	@Test
	public void tpmsSettingSavesUnitsAndAlertValues() {
		TPMSMainActivity.SetmPresUnit("bar");
		Activity inBar = Robolectric.buildActivity(TPMSSettingActivity.class).setup().get();
		// The default 234 kPa is 2.34 bar, shown to one decimal as 2.3 bar, which the slider holds
		// at progress 13.
		assertEquals("2.3 bar", ((TextView) inBar.findViewById(R.id.FrontTirePresValue)).getText().toString());
		SeekBar barFront = inBar.findViewById(R.id.skb_FrontTirePres);
		assertEquals(13, barFront.getProgress());
		// Ending the drag writes the slider's value back, so the front target becomes 230 kPa, the
		// shown 2.3 bar, no longer 234.
		shadowOf(barFront).getOnSeekBarChangeListener().onStopTrackingTouch(barFront);
		assertEquals(230f, TPMSMainActivity.getmFTire(), 0.5f);
		Activity setting = Robolectric.buildActivity(TPMSSettingActivity.class).setup().get();
		// The front and rear pressure frames each hold a RangeSeekBar as their first child.
		assertTrue(((ViewGroup) setting.findViewById(R.id.fskb_FrontTirePres)).getChildAt(0) instanceof RangeSeekBar);
		assertTrue(((ViewGroup) setting.findViewById(R.id.fskb_RearTirePres)).getChildAt(0) instanceof RangeSeekBar);
		tap(setting.findViewById(R.id.unit_kpa));
		tap(setting.findViewById(R.id.unit_fah));
		// The pressure unit is stored at position 0 and the temperature unit at position 1.
		assertEquals("kpa", userDB.getTireUnit().get(0));
		assertEquals("F", userDB.getTireUnit().get(1));
		SeekBar temp = setting.findViewById(R.id.skb_TempAlert);
		// Progress 30 gives a 90 °C limit, stored as text in owner label 8.
		temp.setProgress(30);
		shadowOf(temp).getOnSeekBarChangeListener().onStopTrackingTouch(temp);
		assertEquals(90f, TPMSMainActivity.getmTempC(), 0);
		assertEquals("90", userDB.getCarOwnerInfLabels().get(8));
		SeekBar front = setting.findViewById(R.id.skb_FrontTirePres);
		// With kPa chosen, progress 40 is a front target of 300.
		front.setProgress(40);
		shadowOf(front).getOnSeekBarChangeListener().onStopTrackingTouch(front);
		assertEquals(300f, TPMSMainActivity.getmFTire(), 0);
	}

	@Test
	public void alertSoundChoiceIsSaved() {
		Activity sound = Robolectric.buildActivity(AlertSoundActivity.class).setup().get();
		// Picking sound 3 sets the static and the stored choice, and the display name comes from
		// the matching string resource.
		tap(sound.findViewById(R.id.btn_alertsound3));
		assertEquals(3, TPMSMainActivity.getmAlertSound());
		assertEquals(3, (int) userDB.getAlertSound().get(0));
		assertEquals(home.getString(R.string.alertsound3), TPMSMainActivity.getmAlertSoundStr());
	}

	@Test
	public void screenWakeAndDebugDataAreSaved() {
		Activity more = Robolectric.buildActivity(MoreSettingActivity.class).setup().get();
		// One tap turns screen wake on and stores "1" in owner label 12; debug data is stored the
		// same way in label 9.
		tap(more.findViewById(R.id.btn_MoreScreenWake));
		assertTrue(TPMSMainActivity.getmScreenWake());
		assertEquals("1", userDB.getCarOwnerInfLabels().get(12));
		Activity engineer = Robolectric.buildActivity(EngineerActivity.class).setup().get();
		tap(engineer.findViewById(R.id.btn_DebugData));
		assertEquals(1, TPMSMainActivity.getmDebugData());
		assertEquals("1", userDB.getCarOwnerInfLabels().get(9));
	}

	/** On Wi-Fi the engineer screen saves the template firmware from firmware.example as OtaFile.hex. */
	@Test
	public void engineerScreenOnWifiDownloadsTheTemplateFirmware() throws Exception {
		// The expected content is the file MakerServer serves, compared line by line so line
		// endings do not matter.
		List<String> served = Files.readAllLines(Paths.get("stubs/server/P428F.W/ble_app_template.hex"));
		MakerServer server = new MakerServer();
		// The server must be running before the engineer screen is built, since the screen starts
		// the download on opening, on the Wi-Fi that reset set up.
		server.start();
		try {
			Activity engineer = Robolectric.buildActivity(EngineerActivity.class).setup().get();
			Path saved = new File(engineer.getExternalFilesDir(null), "OtaFile.hex").toPath();
			// The download runs off the test thread, so the loop polls every 100 ms for up to ten
			// seconds until the saved file matches. The assert then fails with the difference if
			// it never did.
			for (int i = 0; i < 100 && !(Files.exists(saved) && Files.readAllLines(saved).equals(served)); i++)
				Thread.sleep(100);
			assertEquals(served, Files.readAllLines(saved));
		} finally {
			// The server is stopped even when the test fails, so it does not outlive the test.
			server.stop();
		}
	}
}
