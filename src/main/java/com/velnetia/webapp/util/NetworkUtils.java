/*
 * Sorts the active connection into one of four int codes for callers to compare.
 */
package com.velnetia.webapp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {
	private static final int NETWORK_NONE = 0;
	private static final int NETWORK_2G = 2;
	private static final int NETWORK_3G = 3;
	private static final int NETWORK_WIFI = 4;

	/**
	 * 0 without a connection, 4 on wifi, 2 on a slow (2G) mobile network, 3 on a faster one.
	 */
	public static int getNetWorkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, gives 0.
		if (info == null || !info.isConnected())
			return NETWORK_NONE;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NETWORK_WIFI;
		// Only the five listed subtypes count as 2G. Any other mobile subtype, unknown ones
		// included, is reported as 3.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NETWORK_2G;
		default:
			return NETWORK_3G;
		}
	}
}
