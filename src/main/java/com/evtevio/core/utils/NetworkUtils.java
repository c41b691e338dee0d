/*
 * Classifies the device's current connectivity by inspecting the transports of every network the
 * ConnectivityManager reports.
 */
package com.evtevio.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkUtils {

	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_HAS_NETWORK = 3;
	public static int TYPE_NOT_CONNECTED = 0;

	public static int getConnectivityStatus(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network[] networks = cm.getAllNetworks();

		for (int i = 0; i < networks.length; i++) {

			// The first network with a Wi-Fi or cellular transport decides. Wi-Fi is checked
			// first, so a network with both transports counts as Wi-Fi.
			NetworkCapabilities cap = cm.getNetworkCapabilities(networks[i]);

			if (cap != null) {
				if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)){
					return TYPE_WIFI;
				}else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
					return TYPE_MOBILE;
				}
			}
		}

		// Reached when networks exist but none report Wi-Fi or cellular, or their capabilities are
		// null.
		if (networks.length > 0) {
			return TYPE_HAS_NETWORK;
		}

		return TYPE_NOT_CONNECTED;
	}

	public static boolean isOnline(Context ctx) {
		// Any status but TYPE_NOT_CONNECTED counts, so this reports that a network is present, not
		// that it reaches the internet.
		return (NetworkUtils.getConnectivityStatus(ctx) != NetworkUtils.TYPE_NOT_CONNECTED);
	}
}
