/*
 * Answers connectivity questions from the active NetworkInfo returned by a ConnectivityManager
 * that is fetched once and cached in a static field. getNetworkType and getNetworkClass both map
 * the connection type to the NETWORK_ constants, but they use different defaults and different
 * rules for mobile links. isNetworkAvailable requires the active network to be connected.
 * getLocalIpAddress walks the device's interfaces for the first non-loopback address. The Wi-Fi
 * check asks WifiManager for the current BSSID instead.
 */
package cn.elrotia.gaoshou.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {
	/**
	 * Return values of getNetworkType and getNetworkClass.
	 */
	public static final int NETWORK_NONE = -1;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;

	private static final boolean DEBUG = false;

	/**
	 * Local copies of ConnectivityManager type values, compared directly against
	 * NetworkInfo.getType().
	 */
	private static final int TYPE_WIMAX = 6;
	private static final int TYPE_ETHERNET = 9;
	private static final int TYPE_MOBILE_MMS = 2;
	private static final int	TYPE_BLUETOOTH = 7;

	/**
	 * Local copies of TelephonyManager subtype values, compared against NetworkInfo.getSubtype().
	 */
	private static final int SUBTYPE_EVDO_B = 12;
	private static final int SUBTYPE_LTE = 13;
	private static final int SUBTYPE_EHRPD = 14;
	private static final int SUBTYPE_HSPAP = 15;

	/**
	 * Filled from whichever Context reaches getConnectivityManager first and then reused.
	 */
	private static ConnectivityManager connectivityManager;

	private static ConnectivityManager getConnectivityManager(Context cxt) {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}

	/**
	 * A non-static method, so callers need an instance; it treats a null BSSID as not associated
	 * with an access point.
	 */
	public boolean isWifiConnected(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getConnectionInfo().getBSSID() == null) {
			return false;
		}
		return true;
	}

	/**
	 * Starts at NETWORK_2G and can end as WIFI, 3G or NONE, never 4G. For example, a mobile link
	 * with subtype 13 gives NETWORK_3G, a mobile link with an unlisted subtype stays NETWORK_2G,
	 * and no active network gives NETWORK_NONE.
	 */
	public static int getNetworkType(Context cxt) {
		int networkType = NETWORK_2G;
		ConnectivityManager connMgr = getConnectivityManager(cxt);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if (netInfo != null) {
			int type = netInfo.getType();
			int subType = netInfo.getSubtype();

			if (type == ConnectivityManager.TYPE_WIFI || type == TYPE_WIMAX
					|| type == TYPE_ETHERNET) {
				networkType = NETWORK_WIFI;
			} else if (type == ConnectivityManager.TYPE_MOBILE
					|| (type == TYPE_BLUETOOTH && subType > 0)) {
				if (subType == TelephonyManager.NETWORK_TYPE_UMTS
						|| subType == TelephonyManager.NETWORK_TYPE_HSDPA
						|| subType == TelephonyManager.NETWORK_TYPE_HSUPA
						|| subType == TelephonyManager.NETWORK_TYPE_HSPA
						|| subType == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| subType == TelephonyManager.NETWORK_TYPE_EVDO_A
						|| subType == SUBTYPE_EVDO_B
						|| subType == SUBTYPE_LTE
						|| subType == SUBTYPE_HSPAP || subType == SUBTYPE_EHRPD) {
					networkType = NETWORK_3G;
				}
			} else if (type == TYPE_MOBILE_MMS || type == TYPE_BLUETOOTH) {
				networkType = NETWORK_NONE;
			}
		} else {
			networkType = NETWORK_NONE;
		}
		return networkType;
	}

	/**
	 * Starts at NETWORK_4G and ignores the subtype, so any mobile connection, or any type not
	 * listed, returns NETWORK_4G; it also gives WIFI for Wi-Fi, WiMAX or Ethernet and NONE for
	 * MMS, Bluetooth or no network.
	 */
	public static int getNetworkClass(Context cxt) {
		int networkType = NETWORK_4G;
		ConnectivityManager connMgr = getConnectivityManager(cxt);
		NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
		if (netInfo != null) {
			int type = netInfo.getType();

			if (type == ConnectivityManager.TYPE_WIFI || type == TYPE_WIMAX
					|| type == TYPE_ETHERNET) {
				networkType = NETWORK_WIFI;
			} else if (type == TYPE_MOBILE_MMS || type == TYPE_BLUETOOTH) {
				networkType = NETWORK_NONE;
			}
		} else {
			networkType = NETWORK_NONE;
		}
		return networkType;
	}

	/**
	 * A network that exists but is still connecting counts as unavailable.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connMgr = getConnectivityManager(ctx);
		NetworkInfo network = connMgr.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for TYPE_MOBILE; MMS and Bluetooth tethering do not count.
	 */
	private static boolean isMobileNetwork(Context ctx) {
		ConnectivityManager cm = getConnectivityManager(ctx);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null when there is no connected network, when no interface has a non-loopback
	 * address, or when enumeration throws. Otherwise it returns the first address found in
	 * enumeration order, which may be IPv4 or IPv6.
	 */
	public static String getLocalIpAddress(Context ctx) {
		ConnectivityManager cm = getConnectivityManager(ctx);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) {
			return null;
		}

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface netInterface = en.nextElement();

				for (Enumeration<InetAddress> enumIpAddr = netInterface
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					String ip = inetAddress.getHostAddress();
					if (!inetAddress.isLoopbackAddress()
							&& !TextUtils.isEmpty(ip)) {
						return ip;
					}
				}
			}
		} catch (SocketException e) {
			com.lidroid.xutils.util.LogUtils.e("Failed to get network IP with exception: " + e);
		}
		return null;
	}
}
