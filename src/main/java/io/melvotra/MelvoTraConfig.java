package io.melvotra;

import android.graphics.Color;
import android.graphics.Paint;

import org.json.JSONObject;

/** 
 * @brief Configuration file for MelvoTra SDK
 *
 */
public class MelvoTraConfig {
	protected static volatile MelvoTraConfig instance;

	protected String melvoTraSdkVersion = "1.4.1";
	protected String operatingSystem = "Android";

	protected String appKey = "";
	/**
	 * Where MelvoTraWeb is; the JVM system property "melvotra.serverUrl" can also give it.
	 */
	protected String serverUrl = System.getProperty("melvotra.serverUrl", "https://api.service.example");
	/**
	 * All tick counts are in milliseconds; this value is the capture thread's sleep between
	 * frames.
	 */
	protected int currentCaptureCycleTickCount = 300;
	/**
	 * The sending thread never lets the capture cycle drop below this floor.
	 */
	protected int minimumCaptureCycleTickCountThreshold = 300;
	protected int sessionGapTickCount = 30 * 1000;
	/**
	 * Passed to Bitmap.compress, which accepts 0 to 100.
	 */
	protected int jpegQuality = 20;
	protected int touchCircleRadius = 20;
	/**
	 * The same Paint instance is shared by every screenshot.
	 */
	protected Paint touchCirclePaint = new Paint();
	protected Paint hideViewPaint;
	/**
	 * Defaults to true, so no screenshots are captured on mobile data until the server says
	 * otherwise.
	 */
	protected boolean isWorkingForOnlyWifi;

	protected boolean shouldSendScreenshots;

	protected MelvoTraConfig() {
		touchCirclePaint.setColor(Color.BLUE);
		hideViewPaint = new Paint();
		hideViewPaint.setColor(Color.BLACK);
		isWorkingForOnlyWifi = true;
		// Screenshots stay off until the server response turns them on.
		shouldSendScreenshots = false;
	}

	public static MelvoTraConfig getInstance() {
		if (instance == null) {
			synchronized (MelvoTraConfig.class) {
				if (instance == null) {
					instance = new MelvoTraConfig();
				}
			}
		}
		return instance;
	}

	public String getMelvoTraSdkVersion() {
		return melvoTraSdkVersion;
	}

	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setCurrentCaptureCycleTickCount(int currentCaptureCycleTickCount) {
		this.currentCaptureCycleTickCount = currentCaptureCycleTickCount;
	}

	public int getCurrentCaptureCycleTickCount() {
		return currentCaptureCycleTickCount;
	}

	public int getMinimumCaptureCycleTickCountThreshold() {
		return minimumCaptureCycleTickCountThreshold;
	}

	public void setMinimumCaptureCycleTickCountThreshold(int minimumCaptureCycleTickCountThreshold) {
		this.minimumCaptureCycleTickCountThreshold = minimumCaptureCycleTickCountThreshold;
	}

	/**
	 * MelvoTra identifies current session with the time that User are using app, it is based on {@linkplain System#currentTimeMillis()}.
	 * So if SessionGapTickCount configured 30(sec) * 1000 and User didn't use app more than 30sec, then you can recognize the new session from MelvoTra History.
	 */
	public void setSessionGapTickCount(int sessionGapTickCount) {
		this.sessionGapTickCount = sessionGapTickCount;
	}

	/**
	 * MelvoTra identifies current session with the time that User are using app, it is based on {@linkplain System#currentTimeMillis()}.
	 */
	public int getSessionGapTickCount() {
		return sessionGapTickCount;
	}

	public void setJpegQuality(int jpegQuality) {
		this.jpegQuality = jpegQuality;
	}

	public int getJpegQuality() {
		return jpegQuality;
	}

	public int getTouchCircleRadius() {
		return touchCircleRadius;
	}

	public void setTouchCircleRadius(int touchCircleRadius) {
		this.touchCircleRadius = touchCircleRadius;
	}

	public Paint getTouchCirclePaint() {
		return touchCirclePaint;
	}

	public void setTouchCirclePaint(Paint touchCirclePaint) {
		this.touchCirclePaint = touchCirclePaint;
	}

	public Paint getHideViewPaint() {
		return hideViewPaint;
	}

	public void setHideViewPaint(Paint hideViewPaint) {
		this.hideViewPaint = hideViewPaint;
	}

	public boolean isWorkingForOnlyWifi() {
		return isWorkingForOnlyWifi;
	}

	public void isWorkingForOnlyWifi(boolean isWorkingForOnlyWifi) {
		this.isWorkingForOnlyWifi = isWorkingForOnlyWifi;
	}

	public boolean shouldSendScreenshots() {
		return shouldSendScreenshots;
	}

	public void shouldSendScreenshots(boolean shouldSendScreenshots) {
		this.shouldSendScreenshots = shouldSendScreenshots;
	}

	/**
	 * Set configuration based on this jsonObject.
	 * When MelvoTra agent is initialized, it sends some information(for example width, height of device) to MelvoTraWeb
	 * And if MelvoTraWeb receives this request, then it returns some configuration information to agent.
	 * @param jsonObject
	 */
	public void setConfig(JSONObject jsonObject) {
		// Each key that is missing from the response resets to its default, so one call can undo
		// earlier setter calls. A null jsonObject throws.
		setCurrentCaptureCycleTickCount(jsonObject.optInt("currentCaptureCycleTickCount", 300));
		setMinimumCaptureCycleTickCountThreshold(jsonObject.optInt(
				"minimumCaptureCycleTickCountThreshold", 300));
		setSessionGapTickCount(jsonObject.optInt("sessionGapTickCount", 30 * 1000));
		setJpegQuality(jsonObject.optInt("jpegQuality", 20));
		setTouchCircleRadius(jsonObject.optInt("touchCircleRadius", 20));
		isWorkingForOnlyWifi(jsonObject.optBoolean("isWorkingForOnlyWifi", true));
		shouldSendScreenshots(jsonObject.optBoolean("shouldSendScreenshots", false));

	}
}
