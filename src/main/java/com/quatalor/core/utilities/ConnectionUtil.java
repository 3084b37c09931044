package com.quatalor.core.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network connection.
 */
public class ConnectionUtil {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the service is unavailable or no network is active; both count as offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Requires a connection that is established, not one still connecting.
		return info != null && info.isConnected();
	}

	/** The kind of the active connection, e.g. "WIFI" or "MOBILE"; null when offline. */
	public static String getNetworkInfo(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() ? info.getTypeName() : null;
	}
}
