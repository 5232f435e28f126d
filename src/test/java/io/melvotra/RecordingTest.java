/*
 * Robolectric tests that drive MelvoTraActivity and MelvoTraFragmentActivity subclasses against
 * the recording server set up by SdkTestBase, then check what was posted. They cover resume events
 * and their session ids, when screenshot frames are sent, touches drawn into frames and registered
 * views blacked out, sendEvent's JSON, and uncaught exceptions. Each test that needs settings
 * assigns them before startSdk, because the server gives them in its answer to the /v1/apps post.
 * Every wait runs the main looper, because the capture threads draw through it.
 */
package io.melvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingTest extends SdkTestBase {
	/**
	 * Settings that turn screenshots on and allow them on mobile data. The frame tests assign
	 * these before startSdk.
	 */
	static final String SCREENSHOTS_ON = "{\"shouldSendScreenshots\":true,\"isWorkingForOnlyWifi\":false,"
			+ "\"currentCaptureCycleTickCount\":50,\"minimumCaptureCycleTickCountThreshold\":50,\"jpegQuality\":90}";
	/**
	 * Id of the red view that PlainActivity registers as hidden. assertTouchAndHiddenViewIn
	 * expects the view's centre to come out black in a frame.
	 */
	static final int HIDDEN_ID = 0x1234;

	/**
	 * A white screen with a 100 by 60 red view placed 20 px from the left and 200 px from the top.
	 * Its title "Plain" is the label of its onResume event.
	 */
	public static class PlainActivity extends MelvoTraActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle("Plain");
			FrameLayout root = new FrameLayout(this);
			root.setBackgroundColor(Color.WHITE);
			View secret = new View(this);
			secret.setId(HIDDEN_ID);
			secret.setBackgroundColor(Color.RED);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 60, Gravity.TOP | Gravity.LEFT);
			params.setMargins(20, 200, 0, 0);
			root.addView(secret, params);
			setContentView(root);
			melvoTraManager.addHideViewId(this, HIDDEN_ID);
		}
	}

	/**
	 * A screen with no content, titled "Fragments". It is used to open a second activity while
	 * PlainActivity is paused or still resumed.
	 */
	public static class PlainFragmentActivity extends MelvoTraFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle("Fragments");
		}
	}

	@Test
	public void resumesSendTheirEventAndKeepOrRenewTheSession() throws Exception {
		MelvoTraManager manager = startSdk();
		ActivityController<PlainActivity> plain = Robolectric.buildActivity(PlainActivity.class).setup();
		// postsTo keeps the order in which the server received the posts, so index 0 is this first
		// resume.
		waitFor(() -> postsTo("/v1/events/").size() == 1);
		JSONObject event = postsTo("/v1/events/").get(0).json();
		assertEquals("activity", event.getString("category"));
		assertEquals("onResume", event.getString("action"));
		assertEquals("Plain", event.getString("label"));

		plain.pause();
		// Pausing marks the activity Inactive in the manager's status map, and the map keeps the
		// entry.
		assertEquals(ActivityStatus.Inactive, manager.activityStatusMap.get(plain.get()));
		plain.resume();
		waitFor(() -> postsTo("/v1/events/").size() == 2);
		// A pause and resume within the session gap keep the same session id.
		assertEquals(session(0), session(1));

		// Nothing is active and the last event is older than the session gap.
		plain.pause();
		// Waiting for the event thread to end and then for the clock to pass manager.lastTimeStamp
		// makes the last event strictly older than now. With a gap of zero, the next resume falls
		// past it.
		waitFor(() -> !threadAlive("MelvoTra Sending an Event Thread"));
		MelvoTraConfig.getInstance().setSessionGapTickCount(0);
		waitFor(() -> System.currentTimeMillis() > manager.lastTimeStamp);
		ActivityController<PlainFragmentActivity> fragments = Robolectric.buildActivity(PlainFragmentActivity.class).setup();
		waitFor(() -> postsTo("/v1/events/").size() == 3);
		assertEquals("Fragments", postsTo("/v1/events/").get(2).json().getString("label"));
		// No activity was active and the gap had passed, so this resume opened a new session.
		assertNotEquals(session(1), session(2));

		// Past the gap too, but with an activity still active: the session goes on.
		waitFor(() -> !threadAlive("MelvoTra Sending an Event Thread"));
		waitFor(() -> System.currentTimeMillis() > manager.lastTimeStamp);
		// The fragments activity was never paused, so it is still active while the gap is passed
		// again.
		plain.resume();
		waitFor(() -> postsTo("/v1/events/").size() == 4);
		assertEquals(session(2), session(3));
		plain.pause();

		plain.stop().destroy();
		fragments.pause().stop().destroy();
		// Destroying both activities removes their entries from the status and hide-id maps.
		assertTrue(manager.activityStatusMap.isEmpty());
		assertTrue(manager.activityHideViewIdsMap.isEmpty());
		waitFor(() -> !threadAlive("MelvoTra Capture Thread"));
	}

	@Test
	public void framesFollowTheActivityAndTheSettings() throws Exception {
		settings = SCREENSHOTS_ON;
		MelvoTraManager manager = startSdk();
		MelvoTraConfig config = MelvoTraConfig.getInstance();
		// startSdk returns once the post has arrived, but the answer may not be applied yet.
		waitFor(() -> config.shouldSendScreenshots());
		ActivityController<PlainActivity> plain = Robolectric.buildActivity(PlainActivity.class).setup();
		waitFor(() -> !frames().isEmpty());
		Post frame = frames().get(0);
		waitFor(() -> !postsTo("/v1/events/").isEmpty());
		// Segment 5 of a frame's path is its session id, and it matches the first event's session.
		assertEquals(session(0), frame.segment(5));
		// The frame is as wide as the default display, 320 px, so no halving happens here.
		assertEquals(320, decode(frame).getWidth());

		// An unchanged screen is sent once.
		int sent = settledFrameCount(manager);
		changeScreen(plain.get(), Color.GREEN);
		waitFor(() -> frames().size() == sent + 1);
		assertEquals(sent + 1, settledFrameCount(manager));

		plain.pause();
		// A paused activity sends no frame even when its screen changes.
		assertNoFrameFor(plain.get(), manager, Color.YELLOW);
		plain.resume();
		waitFor(() -> frames().size() == sent + 2);

		config.shouldSendScreenshots(false);
		assertNoFrameFor(plain.get(), manager, Color.CYAN);
		config.shouldSendScreenshots(true);

		// Robolectric's device is on mobile data.
		config.isWorkingForOnlyWifi(true);
		assertNoFrameFor(plain.get(), manager, Color.MAGENTA);
		ConnectivityManager connectivityManager = (ConnectivityManager) plain.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With mobile off and Wi-Fi on, the pause and resume below are followed by a new frame.
		StartAndConfigTest.setConnected(connectivityManager, ConnectivityManager.TYPE_MOBILE, false);
		StartAndConfigTest.setConnected(connectivityManager, ConnectivityManager.TYPE_WIFI, true);
		plain.pause().resume();
		waitFor(() -> frames().size() == sent + 3);
	}

	@Test
	public void framesShowTouchesAndHideViews() {
		// At the default 320 px width the scale is 1, so the touch at 200,300 is looked for at the
		// same point in the frame.
		assertTouchAndHiddenViewIn(1, 200, 300);
	}

	@Test
	@Config(qualifiers = "w640dp-h480dp")
	public void wideFramesAreHalvedWithTheirTouchesAndHiddenViews() {
		// At 640 dp wide, frames are half size: the touch at 400,300 is looked for at 200,150, and
		// the hidden view's centre is divided by 2 as well.
		assertTouchAndHiddenViewIn(2, 400, 300);
	}

	@Test
	public void sendEventPostsItsJson() throws Exception {
		MelvoTraManager manager = startSdk();
		manager.sendEvent("shop", "buy", "apple");
		waitFor(() -> !postsTo("/v1/events/").isEmpty());
		Post post = postsTo("/v1/events/").get(0);
		assertEquals(APP_KEY + "/" + manager.deviceId, post.segment(3) + "/" + post.segment(4));
		assertEquals("application/json", post.contentType);
		JSONObject event = post.json();
		assertEquals("shop", event.getString("category"));
		assertEquals("buy", event.getString("action"));
		assertEquals("apple", event.getString("label"));
	}

	@Test
	public void uncaughtExceptionIsSentAsAnEventAndPassedOn() throws Exception {
		Throwable[] passedOn = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
		startSdk();
		new Thread(() -> {
			throw new IllegalStateException("boom");
		}).start();
		waitFor(() -> !postsTo("/v1/events/").isEmpty());
		JSONObject event = postsTo("/v1/events/").get(0).json();
		assertEquals("uncaughtException", event.getString("category"));
		assertEquals("boom", event.getString("action"));
		assertTrue(event.getString("label").contains("IllegalStateException"));
		waitFor(() -> passedOn[0] != null);
	}

	/**
	 * Registers a second id that the layout lacks; the SDK must pass over it. Then finds the red
	 * view's centre in frame coordinates. For example, a view at screen x 20 with width 100 has
	 * its centre at 70, or 35 when scale is 2. The test dispatches one touch and waits for a frame
	 * with blue at the scaled touch point.
	 */
	void assertTouchAndHiddenViewIn(int scale, int touchX, int touchY) {
		settings = SCREENSHOTS_ON;
		startSdk();
		waitFor(() -> MelvoTraConfig.getInstance().shouldSendScreenshots());
		PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
		// An id that this layout lacks is passed over.
		activity.melvoTraManager.addHideViewId(activity, HIDDEN_ID + 1);
		View hidden = activity.findViewById(HIDDEN_ID);
		int[] location = new int[2];
		hidden.getLocationOnScreen(location);
		int hiddenX = (location[0] + hidden.getWidth() / 2) / scale;
		int hiddenY = (location[1] + hidden.getHeight() / 2) / scale;
		waitFor(() -> !frames().isEmpty());

		int before = frames().size();
		long now = SystemClock.uptimeMillis();
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, touchX, touchY, 0);
		activity.dispatchTouchEvent(touch);
		// As the framework does, the event is recycled once dispatched and reused for the next one.
		touch.recycle();
		// The pool may hand back the same object, now at 0,0. The blue check below then passes
		// only if the touch position was taken when the event was dispatched.
		MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 0, 0);
		Bitmap[] touched = new Bitmap[1];
		waitFor(() -> {
			// Only frames sent after the touch are scanned, and the last one with blue at the
			// point is kept.
			for (Post post : frames().subList(before, frames().size())) {
				Bitmap frame = decode(post);
				if (isNear(frame.getPixel(touchX / scale, touchY / scale), Color.BLUE)) {
					touched[0] = frame;
				}
			}
			return touched[0] != null;
		});
		Bitmap frame = touched[0];
		// The frame's width is the decor view's width divided by the scale.
		assertEquals(activity.getWindow().getDecorView().getWidth() / scale, frame.getWidth());
		assertTrue(isNear(frame.getPixel(hiddenX, hiddenY), Color.BLACK));
	}

	/**
	 * A path such as /v1/events/test-key/<device>/<session>/<time> splits into "", v1, events,
	 * test-key, device, session, so index 5 is the session id.
	 */
	String session(int event) {
		return postsTo("/v1/events/").get(event).segment(5);
	}

	List<Post> frames() {
		// The trailing slash keeps the prefix from matching a longer app key.
		return postsTo("/v1/screenshots/" + APP_KEY + "/");
	}

	/** Waits until the frames in flight have gone out, and tells how many were sent. */
	int settledFrameCount(MelvoTraManager manager) {
		// Idling lets pending captures queue up. Then the queue has to empty, and a further 300 ms
		// lets the last upload reach the server before counting.
		idleFor(1000);
		waitFor(() -> manager.screenshotQueue.isEmpty());
		idleFor(300);
		return frames().size();
	}

	/**
	 * Equal settled counts before and after the colour change mean that change produced no frame.
	 */
	void assertNoFrameFor(PlainActivity activity, MelvoTraManager manager, int color) {
		int sent = settledFrameCount(manager);
		changeScreen(activity, color);
		assertEquals(sent, settledFrameCount(manager));
	}

	static void changeScreen(PlainActivity activity, int color) {
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).setBackgroundColor(color);
	}

	static Bitmap decode(Post frame) {
		return BitmapFactory.decodeByteArray(frame.body, 0, frame.body.length);
	}

	/**
	 * Each channel must be within 59 of the colour, which absorbs JPEG error. For example, (10, 5,
	 * 240) counts as blue: the differences are 10, 5 and 15.
	 */
	static boolean isNear(int pixel, int color) {
		return Math.abs(Color.red(pixel) - Color.red(color)) < 60 && Math.abs(Color.green(pixel) - Color.green(color)) < 60
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
	}

	/**
	 * Looks through every live thread for an exact name match.
	 */
	static boolean threadAlive(String name) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
