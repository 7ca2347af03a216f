/*
 * Reports the device's connection state and a few device identifiers through static helpers.
 * getNetworkType reduces the active network to one small code and uses isWifiConnected to confirm
 * wifi. getSimMcc and getMacAddress read the SIM and wifi hardware. Most helpers swallow their
 * exceptions and return 0, false or null instead, so a caller cannot tell a failed lookup from a
 * real "none".
 */
package com.dralelix.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.galvano.log.DebugLog;
import com.galvano.browser.utils.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class NetworkUtils {
    // Returns 0 when not connected, 2 for wifi, 4/8/16 for 2G/3G/4G,
    // 1 for other connections, 32 when the service lookup failed
    public static int getNetworkType(Context context) {
		// A null context gives 1, the code for "other connection", not the 0 that means "not
		// connected".
		if (context == null)
			return 1;

		// Stays 0 when there is no active connected network. It also stays 0 for a wifi network
		// that isWifiConnected rejects, such as one with no IP address yet.
		int type = 0;
		try {
			ConnectivityManager service = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = service.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				final int networkType = activeNetwork.getType();
				final int networkSubType = activeNetwork.getSubtype();
				if (networkType == ConnectivityManager.TYPE_WIFI) {
					if (isWifiConnected(context)) {
						type = 2;
					}
				} else {
					// Every connected non-wifi network starts at 1. A mobile subtype missing from
					// the switch below, such as an unknown one, keeps that 1.
					type = 1;
					if (networkType == ConnectivityManager.TYPE_MOBILE) { // mobile
						switch (networkSubType) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							type = 4;
							break;

						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						// The EHRPD subtype is matched through the local constant and counted in
						// the 3G bucket.
						case OTHER_NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							type = 8;
							break;

						case TelephonyManager.NETWORK_TYPE_LTE:
							type = 16;
							break;
						}
					}
				}
			}
		} catch (NullPointerException e) {
			// A null ConnectivityManager lands here through the cast and call above, giving 32.
			// Other exceptions fall to the next catch and keep whatever code was already set.
			type = 32;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}

	private static final int OTHER_NETWORK_TYPE_EHRPD = 14;

	public static boolean isWifiConnected(Context context) {
		if (context == null)
			return false;

		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		int ipAddress = 0;
		try {
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			// getIpAddress returns 0 when no address is assigned, so "connected" needs wifi
			// enabled and a non-zero IP. A null WifiManager throws inside the try and gives false.
			ipAddress = (wifiInfo == null) ? 0 : wifiInfo.getIpAddress();
			return wifi.isWifiEnabled() && (ipAddress != 0);
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isNetworkConnected(Context context) {
		if (context == null)
			return false;

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;

		return false;
	}

	public static int getSimMcc(final Context context) {
		if (context == null)
			return 0;
		try {
      TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String simOperator = tm.getSimOperator();

      // The first three digits of the operator string are the country code; for example, "310260"
      // gives 310. Non-digit text throws NumberFormatException, which is caught, and the method
      // returns 0.
      if (simOperator != null && simOperator.length() >= 3)
      {
        return Integer.valueOf(simOperator.substring(0, 3));
			}
		} catch (Exception e) {
			Logger.error("KSupportCommon", "getSimOperator exception " + e);
		} catch (Error e) {
			Logger.error("KSupportCommon", "getSimOperator error " + e);
		}

		return 0;
	}

	@SuppressLint("DefaultLocale")
	public static String getMacAddress(final Context context) {
		// The value from WifiManager is preferred. The sysfs file is read only when that value is
		// null.
		String mac = getWifiMacAddress(context);
		if (mac == null) {
			mac = readWlanMac();
		}
		if (mac == null)
			return null;
		// Both sources are trimmed and upper-cased with the default locale, which the lint
		// suppression above covers.
		return mac.trim().toUpperCase();
	}

	private static String getWifiMacAddress(final Context context) {
		String macAddress = null;
		try {
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo wifiInfo = (wifiManager != null) ? wifiManager
					.getConnectionInfo() : null;
			macAddress = (wifiInfo != null) ? wifiInfo.getMacAddress() : null;
		} catch (Exception e) {
			DebugLog.e("getMacAddress1", e.toString());
		}

		return macAddress;
	}

	public static String readWlanMac() {
		String ret = null;
		String mCmd = "cat /sys/class/net/wlan0/address";
		Process process = null;
		LineNumberReader lr = null;
		try {
      // Runs the command as a separate process and reads only its standard output.
      process = Runtime.getRuntime().exec(mCmd);
			InputStreamReader e = new InputStreamReader(
					process.getInputStream());
			lr = new LineNumberReader(e);

      // Returns the first line the reader gives, trimmed. If the output is empty, the first read
      // returns null, the loop ends and the method returns null.
      for (String line = ""; line != null; line = lr.readLine())
			{
				line = lr.readLine();
        if (line != null)
        {

          ret = line.trim();
          break;
        }
      }
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// The finally block closes the reader and destroys the process on every path,
			// including after an IOException.
			if (lr != null) {
				try {
					lr.close();
				} catch (IOException ex) {
				}
			}
			if (process != null) {
				process.destroy();
			}
		}

		return ret;
	}
}
