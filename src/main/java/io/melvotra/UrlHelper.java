/*
 * Builds endpoint URLs by joining the server URL from the MelvoTraConfig singleton, a versioned
 * resource path and the given values, each behind a slash and appended as given without encoding.
 */
package io.melvotra;

public class UrlHelper {
	
	/**
	 * With server URL S, appId a and deviceId d the result is S/v1/apps/a/d.
	 */
	public static String getAppsPostUrl(String appId, String deviceId) {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(MelvoTraConfig.getInstance().getServerUrl()).append("/v1/apps")
		.append("/")
		.append(appId)
		.append("/")
		.append(deviceId);
		
		return builder.toString();
	}
	
	/**
	 * The timestamp is written as a decimal number, so recordingId r and timestamp 1700 give
	 * S/v1/events/a/d/r/1700.
	 */
	public static String getEventsPostUrl(String appId, String deviceId, String recordingId, long timestamp) {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(MelvoTraConfig.getInstance().getServerUrl()).append("/v1/events")
		.append("/")
		.append(appId)
		.append("/")
		.append(deviceId)
		.append("/")
		.append(recordingId)
		.append("/")
		.append(timestamp);
		
		return builder.toString();
	}
	
	/**
	 * Same path shape as the events URL, under /v1/screenshots.
	 */
	public static String getScreenshotsPostUrl(String appId, String deviceId, String recordingId, long timestamp) {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append(MelvoTraConfig.getInstance().getServerUrl()).append("/v1/screenshots")
		.append("/")
		.append(appId)
		.append("/")
		.append(deviceId)
		.append("/")
		.append(recordingId)
		.append("/")
		.append(timestamp);
		
		return builder.toString();
	}
}
