package io.melvotra;

/**
 * This enum contains constant for Network Connection
 */
public enum NetworkConnectStatus {
	/**
	 * Disconnected is the fallback when neither mobile nor wifi reports a connection.
	 */
	Disconnected,
	Mobile,
	Wifi
}
