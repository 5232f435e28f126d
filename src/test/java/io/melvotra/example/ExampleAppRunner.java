package io.melvotra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: Robolectric starts the example app and a user goes through its two screens.
 * Run against the stub: mvn -B test -Dtest=ExampleAppRunner -Dmelvotra.serverUrl=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleAppRunner {

	@Test
	public void useTheApp() {
		ActivityController<ExampleActivity> signIn = Robolectric.buildActivity(ExampleActivity.class).setup();
		// The main looper must run for frames to be drawn and sent.
		keepRunning(2000);
		touch(signIn.get(), 200, 300);
		signIn.get().findViewById(ExampleActivity.BUTTON_ID).performClick();
		keepRunning(3000);

		// Paused before the next screen opens, as the system does.
		signIn.pause();
		ActivityController<ExampleFragmentActivity> details = Robolectric.buildActivity(ExampleFragmentActivity.class).setup();
		keepRunning(1000);
		touch(details.get(), 100, 150);
		keepRunning(3000);

		// Destroying both activities lets their capture threads end.
		details.pause().stop().destroy();
		signIn.stop().destroy();
		keepRunning(1000);
	}

	static void touch(Activity activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and then an up 50 ms later make one tap at x, y.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Keeps the main looper going, as a device's does, so that frames are drawn and sent. */
	static void keepRunning(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early instead of failing the run.
				return;
			}
		}
	}
}
