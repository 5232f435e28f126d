package io.melvotra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the SDK, as an app does, against a server on 127.0.0.1 that records each post. */
public abstract class SdkTestBase {
	protected static final String APP_KEY = "test-key";

	/** One post the server received. */
	protected static class Post {
		final String path;
		final String contentType;
		final byte[] body;

		Post(String path, String contentType, byte[] body) {
			this.path = path;
			this.contentType = contentType;
			this.body = body;
		}

		String segment(int index) {
			// The path begins with "/", so index 0 is always empty.
			return path.split("/")[index];
		}

		JSONObject json() throws Exception {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		}
	}

	protected final List<Post> posts = new ArrayList<Post>();
	protected HttpServer server;
	/** What the server answers to the post of /v1/apps. */
	protected volatile String settings = "{}";
	/** The SDK sets the default uncaught-exception handler; each test puts back the one it found. */
	protected final Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port. startSdk reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			// The handler runs on the server's threads. Every read and write of posts takes this
			// same lock.
			synchronized (posts) {
				posts.add(new Post(path, exchange.getRequestHeaders().getFirst("content-type"), body));
			}
			// Only posts to /v1/apps/ get the test's settings. Every other post gets {}.
			byte[] answer = (path.startsWith("/v1/apps/") ? settings : "{}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopSdk() {
		// Capture threads exit once their activity has no status.
		if (MelvoTraManager.instance != null) {
			MelvoTraManager.instance.activityStatusMap.clear();
		}
		MelvoTraAgent.instance = null;
		MelvoTraManager.instance = null;
		MelvoTraConfig.instance = null;
		Thread.setDefaultUncaughtExceptionHandler(hostHandler);
		server.stop(0);
	}

	/** Starts the SDK as an app does, pointed at this test's server. */
	protected MelvoTraManager startSdk() {
		// The URL must be set before the start, since the start posts device info at once.
		MelvoTraConfig.getInstance().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
		MelvoTraAgent.startWithAppKey((Application) RuntimeEnvironment.getApplication(), APP_KEY);
		waitFor(() -> !postsTo("/v1/apps/").isEmpty());
		return MelvoTraManager.instance;
	}

	protected List<Post> postsTo(String prefix) {
		List<Post> found = new ArrayList<Post>();
		synchronized (posts) {
			for (Post post : posts) {
				if (post.path.startsWith(prefix)) {
					found.add(post);
				}
			}
		}
		return found;
	}

	/** Runs the main looper, which the capture threads draw through, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// After 20 seconds the test fails.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			idleFor(20);
		}
	}

	/** Runs the main looper for a while, to show that something does not happen. */
	protected static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}
}
