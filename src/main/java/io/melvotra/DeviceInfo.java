/*
 * Reads the display's pixel width and height once, when constructed, and toMap puts them into a
 * new map together with the SDK version and operating system name read from the MelvoTraConfig
 * singleton.
 */
package io.melvotra;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief What the SDK tells MelvoTraWeb about this device when it starts.
 */
public class DeviceInfo {
	protected int width;
	protected int height;

	public DeviceInfo(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("width", width);
		map.put("height", height);
		// The two config values are read each time toMap runs, while width and height stay as they
		// were at construction.
		map.put("melvoTraSdkVersion", MelvoTraConfig.getInstance().getMelvoTraSdkVersion());
		map.put("operatingSystem", MelvoTraConfig.getInstance().getOperatingSystem());
		return map;
	}
}
