/*
 * The start of the app here, where Robolectric is the phone: starts the launcher activity the manifest names with
 * the receiver stand-in advertising and sending the readings given in a properties file (first argument), pairs with
 * it as a user does (taps it in the device list, or lets DirectConnectActivity find the paired one), runs the main
 * looper a few seconds and prints what the home screen shows.
 */
package com.orange.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.orangep428.R;
import com.orange.orangetpms.TPMSMainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.Properties;

public class TPMSStart {
	public static void main(String[] args) throws Exception {
		// the run happens in Robolectric's sandbox, which loads its classes anew: hand it the file by name
		System.setProperty("tpms.readings", args.length > 0 ? args[0] : "stubs/readings.properties");
		Result result = JUnitCore.runClasses(Phone.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(sdk = 35)
	public static class Phone {
		@Test
		public void run() throws Exception {
			Properties input = new Properties();
			try (FileInputStream in = new FileInputStream(System.getProperty("tpms.readings"))) {
				input.load(in);
			}
			AndroidHost.install();
			ReceiverStub receiver = new ReceiverStub(input.getProperty("address", "00:11:22:33:44:55"), input.getProperty("name", "P428 TPMS"));
			String[] wheels = {"FR", "RR", "RL", "FL"};
			for (int i = 0; i < 4; i++) {
				String[] r = input.getProperty(wheels[i]).split(",");
				receiver.setReading(i + 1, Integer.parseInt(r[0].trim()), Integer.parseInt(r[1].trim()), r[2].trim().equals("low"));
			}
			receiver.start();
			Activity home = Robolectric.buildActivity(TPMSMainActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			pair(home);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			System.out.println("Orange P428 TPMS home screen: receiver " + receiver.getAddress()
					+ (TPMSMainActivity.getmState() == 50 ? " connected" : " not connected"));
			int[][] views = {{R.id.tv_rxFRPres, R.id.tv_rxFRPresUnit, R.id.tv_rxFRTemp, R.id.tv_rxFRTempUnit, R.id.FRTireImage},
				{R.id.tv_rxRRPres, R.id.tv_rxRRPresUnit, R.id.tv_rxRRTemp, R.id.tv_rxRRTempUnit, R.id.RRTireImage},
				{R.id.tv_rxRLPres, R.id.tv_rxRLPresUnit, R.id.tv_rxRLTemp, R.id.tv_rxRLTempUnit, R.id.RLTireImage},
				{R.id.tv_rxFLPres, R.id.tv_rxFLPresUnit, R.id.tv_rxFLTemp, R.id.tv_rxFLTempUnit, R.id.FLTireImage}};
			for (int i = 0; i < 4; i++) {
				boolean alert = shadowOf(((ImageView) home.findViewById(views[i][4])).getDrawable()).getCreatedFromResId() == R.drawable.tire_warning01;
				System.out.println(wheels[i] + ": " + text(home, views[i][0]) + " " + text(home, views[i][1]) + ", "
						+ text(home, views[i][2]) + " " + text(home, views[i][3]) + (alert ? "  ALERT" : ""));
			}
		}

		private static String text(Activity activity, int id) {
			return ((TextView) activity.findViewById(id)).getText().toString();
		}

		/** Plays the user's part in the screen the home screen opens for a result, and hands the result back. */
		private static void pair(Activity home) {
			ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
			if (request == null)
				return;
			Class<? extends Activity> type = request.intent.getComponent().getClassName().equals(
					com.orange.orangetpms.DeviceListActivity.class.getName())
					? com.orange.orangetpms.DeviceListActivity.class : com.orange.orangetpms.DirectConnectActivity.class;
			Activity screen = Robolectric.buildActivity(type, request.intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			ListView list = findList(screen.getWindow().getDecorView());
			if (!screen.isFinishing() && list != null && list.getCount() > 0)
				list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(home).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
		}

		private static ListView findList(View view) {
			if (view instanceof ListView)
				return (ListView) view;
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					ListView list = findList(((ViewGroup) view).getChildAt(i));
					if (list != null)
						return list;
				}
			return null;
		}
	}
}
