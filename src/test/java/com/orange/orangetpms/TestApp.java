package com.orange.orangetpms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.orange.orangep428.R;
import com.orange.stubs.AndroidHost;
import com.orange.stubs.ReceiverStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts the app as a fresh process would, with the receiver stand-in when asked, and plays the user's taps. */
final class TestApp {
	static final String RECEIVER = "00:11:22:33:44:55";

	private TestApp() {}

	/** A fresh start: the app's statics as a new process has them, its databases in this test's folders. */
	static void reset() throws Exception {
		// The paths point at this run's application folders, as Android lays them out.
		if (TPMSMainActivity.getContext() != null) {	// the database classes are loaded: close them, point them here
			for (Class<?> manager : new Class<?>[] {CarDBManager.class, UserDBManager.class})
				if (get(manager, "sInstance") != null)
					((android.database.sqlite.SQLiteOpenHelper) get(manager, "sInstance")).close();
			Application app = RuntimeEnvironment.getApplication();
			String databases = app.getFilesDir().getParentFile().getPath() + "/databases/";
			set(CarDBManager.class, "mDB_PATH", databases);
			set(CarDBManager.class, "mDB_PATH_NEW", app.getExternalFilesDir(null).getAbsolutePath() + "/");
			set(UserDBManager.class, "DB_PATH", databases);
		}
		// These are put back to their starting values so no flag, reading or player left by one
		// test reaches the next.
		TPMSMainActivity.mState = 0;
		TPMSMainActivity.mService = null;
		for (String flag : new String[] {"mConnectMode", "mOTAMode", "mAutoReconnectScan", "mLearnDeflate", "mLearnID"})
			set(TPMSMainActivity.class, flag, false);
		set(TPMSMainActivity.class, "mHasData", new boolean[4]);
		set(TPMSMainActivity.class, "mAlertPlayer", null);
		set(TPMSMainActivity.class, "mFwRev", "");
		// This must run before any activity starts, so that binding the app's services succeeds.
		AndroidHost.install();
	}

	/** Starts the home screen; with a receiver, picks it in the device list as the user does. */
	static TPMSMainActivity start(ReceiverStub receiver) {
		// The receiver starts first so that the device screen opened by home can list it.
		if (receiver != null)
			receiver.start();
		TPMSMainActivity home = Robolectric.buildActivity(TPMSMainActivity.class).setup().get();
		// This runs what creation posted, answers the device screen, then gives the connection a
		// second.
		idle(0);
		answer(home, receiver != null);
		idle(1000);
		return home;
	}

	/** Runs the screen the activity started for a result; picks the first listed device when pick is set. */
	static Activity answer(Activity parent, boolean pick) {
		// This is null, and the next line throws, when the parent started nothing for a result.
		ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(classOf(request.intent), request.intent).setup().get();
		idle(1000);
		if (pick) {
			ListView list = screen.findViewById(R.id.new_devices);
			list.performItemClick(list.getChildAt(0), 0, 0);
		}
		idle(0);
		// The picked or default result goes back as Android would deliver it to onActivityResult.
		shadowOf(parent).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle(0);
		return screen;
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return (T) Robolectric.buildActivity(classOf(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A finger down and up on the view, as the screens' touch listeners expect. */
	static void tap(View v) {
		// Down and up share one timestamp, so a listener that times the press sees zero.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle(0);
	}

	static void idle(long millis) {
		// This advances the looper clock and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the screens' Timer threads run their checks, then the main looper what they posted. */
	static void waitTimers(long millis) throws InterruptedException {
		// Timer threads run on real time, so the looper clock alone never triggers them.
		Thread.sleep(millis);
		idle(0);
	}

	private static Object get(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
