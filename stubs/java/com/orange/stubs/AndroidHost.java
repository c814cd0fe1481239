/*
 * Stand-in for what the Android system does for the app and Robolectric leaves out: binding the app's own
 * services (TPMSService, OTAService) hands the activity the service's binder, the media player can play the
 * bundled alert sounds, and the phone is on Wi-Fi (networks named as a phone names them). Used by the start (TPMSStart) and the tests before the launcher activity starts.
 */
package com.orange.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.orange.orangetpms.OTAService;
import com.orange.orangetpms.TPMSService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public final class AndroidHost {
	private AndroidHost() {}

	public static void install() {
		bind(TPMSService.class);
		bind(OTAService.class);
		// each bundled sound plays for ten minutes: Robolectric's player spins when a short looping sound restarts
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		setNetwork(true);
	}

	/** Wi-Fi connected or not; mobile data off. */
	public static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	private static void bind(Class<? extends Service> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, type);
		Service service = Robolectric.setupService(type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}
}
