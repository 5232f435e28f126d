package io.melvotra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The Class NetworkManager is used to determine the status of network connectivity.
 */
public class NetworkManager {
	
	/**
	 * Check connectivity.
	 * @param context: the context
	 * @return {@link NetworkConnectStatus}
	 */
	public static NetworkConnectStatus checkConnectivity(Context context) {
		
		NetworkConnectStatus status = NetworkConnectStatus.Disconnected;
		
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				
		NetworkInfo info = 
				connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// Mobile is checked first, so a device connected on both reports Mobile rather than Wifi.
		if(info != null && info.isConnected())
			return NetworkConnectStatus.Mobile;
		
		// A null NetworkInfo means the device has no network of that type and counts as not
		// connected.
		info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
		if(info != null && info.isConnected())
			return NetworkConnectStatus.Wifi;
		
		return status;
	}
}
