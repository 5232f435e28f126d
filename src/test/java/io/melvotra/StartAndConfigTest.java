/*
 * Robolectric tests of start-up and configuration. One starts the SDK against SdkTestBase's server
 * and checks the device-info post, the settings taken from its answer, and that the installation
 * id survives a new manager. One feeds setConfig JSON missing some keys, and one sets network
 * states to check how checkConnectivity ranks them.
 */
package io.melvotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartAndConfigTest extends SdkTestBase {

	@Test
	public void startPostsDeviceInfoAndTakesTheServiceSettings() throws Exception {
		settings = "{\"shouldSendScreenshots\":true,\"isWorkingForOnlyWifi\":false,\"jpegQuality\":55}";
		MelvoTraManager manager = startSdk();
		// InstallationId caches its id, so this is the same id the manager used for its post.
		String deviceId = InstallationId.id(RuntimeEnvironment.getApplication());

		Post post = postsTo("/v1/apps/").get(0);
		assertEquals("/v1/apps/" + APP_KEY + "/" + deviceId, post.path);
		JSONObject deviceInfo = post.json();
		// Width and height are the display's pixels under Robolectric's default configuration.
		assertEquals(320, deviceInfo.getInt("width"));
		assertEquals(470, deviceInfo.getInt("height"));
		assertEquals("1.4.1", deviceInfo.getString("melvoTraSdkVersion"));
		assertEquals("Android", deviceInfo.getString("operatingSystem"));

		MelvoTraConfig config = MelvoTraConfig.getInstance();
		// The answer is applied after the post returns, so the test waits for the quality to
		// become 55.
		waitFor(() -> config.getJpegQuality() == 55);
		assertTrue(config.shouldSendScreenshots());
		assertFalse(config.isWorkingForOnlyWifi());

		// A later start of the app reads the same id back from its files.
		InstallationId.id = null;
		MelvoTraManager.instance = null;
		assertEquals(deviceId, MelvoTraManager.getInstance(RuntimeEnvironment.getApplication()).deviceId);
		waitFor(() -> postsTo("/v1/apps/").size() == 2);
		assertEquals(post.path, postsTo("/v1/apps/").get(1).path);
		// The first manager still holds the key passed to startWithAppKey.
		assertEquals(APP_KEY, manager.appKey);
	}

	@Test
	public void setConfigGivesMissingKeysTheirDefaults() throws Exception {
		MelvoTraConfig config = MelvoTraConfig.getInstance();
		config.setJpegQuality(80);
		config.shouldSendScreenshots(true);

		// Keys absent from the JSON fall back to defaults instead of keeping earlier values, so
		// quality goes from 80 to 20 and screenshots go from on to off.
		config.setConfig(new JSONObject("{\"touchCircleRadius\":5,\"isWorkingForOnlyWifi\":false}"));

		assertEquals(5, config.getTouchCircleRadius());
		assertFalse(config.isWorkingForOnlyWifi());
		assertEquals(20, config.getJpegQuality());
		assertFalse(config.shouldSendScreenshots());
		assertEquals(30 * 1000, config.getSessionGapTickCount());
	}

	@Test
	public void checkConnectivityTellsMobileWifiAndDisconnected() {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With both mobile and Wi-Fi connected, Mobile is reported. Wi-Fi shows only once mobile
		// is down, and Disconnected only once both are.
		setConnected(connectivityManager, ConnectivityManager.TYPE_MOBILE, true);
		setConnected(connectivityManager, ConnectivityManager.TYPE_WIFI, true);
		assertEquals(NetworkConnectStatus.Mobile, NetworkManager.checkConnectivity(context));

		setConnected(connectivityManager, ConnectivityManager.TYPE_MOBILE, false);
		assertEquals(NetworkConnectStatus.Wifi, NetworkManager.checkConnectivity(context));

		setConnected(connectivityManager, ConnectivityManager.TYPE_WIFI, false);
		assertEquals(NetworkConnectStatus.Disconnected, NetworkManager.checkConnectivity(context));
	}

	/**
	 * Builds a NetworkInfo whose state and detailed state both follow the flag, marks it available
	 * with subtype 0, and replaces the shadow's info for that network type.
	 */
	static void setConnected(ConnectivityManager connectivityManager, int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
				: NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivityManager).setNetworkInfo(type, info);
	}
}
