/*
 * Static helpers that read package, locale, hardware and network values for the report fields.
 * Where they catch errors, they return a fallback instead of throwing. Several only delegate to
 * NetworkUtils or AppEnv.
 */
package com.dralelix.agent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.dralelix.support.NetworkUtils;
import com.galvano.log.DebugLog;
import com.galvano.browser.env.AppEnv;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class DeviceUtils {

	public static int getVersionCode(Context c) {
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return pi.versionCode;
		} catch (Exception e) {
			DebugLog.logThrowable("XPAgent", "can't get package's version code", e);
		}
		// -1 signals that the package lookup failed.
		return -1;
	}

	public static String getLanguage(Context c) {
		// Returns an empty string when the context, resources, configuration or locale is missing;
		// otherwise a language code such as "en".
		String clstr = "";
		if (c != null && c.getResources() != null
				&& c.getResources().getConfiguration() != null) {
			Locale la = c.getResources().getConfiguration().locale;
			if (la != null) {
				clstr = la.getLanguage();
			}
		}
		return clstr;
	}
	
	public static boolean isRooted() {
		// Checks five directories for a file named su and returns true on the first one that
		// exists.
		final String[] places = { "/system/bin/", "/system/xbin/",
				"/system/sbin/", "/sbin/", "/vendor/bin/" };
		for (int i = 0; i < places.length; i++) {
			File f = new File(places[i] + "su");
			if (f != null && f.exists())
				return true;
		}
		return false;
	}

	public static String getModel() {
		String model = "";
		try {
			// URL-encoding turns spaces into '+', so "Model X 2" becomes "Model+X+2"; both
			// fallbacks only strip the spaces, giving "ModelX2".
			model = URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException e) {
			model = Build.MODEL.replace(" ", "");
		} catch (Exception e) {
			model = Build.MODEL.replace(" ", "");
		}
		return model;
	}

	// 仅在 API 8 及以下读取 ANDROID_ID, 其余版本返回空串
	public static String getAndroidId(Context context) {
		String android_id = "";
		if (Build.VERSION.SDK_INT <= 8) {
			android_id = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return android_id;
	}

	/**
	 * Hex value of the ANDROID_ID's last character, 0 to 15, so an id ending in 'c' gives 12.
	 * Returns 0 for null, ids shorter than two characters, or a non-hex last character. The id is
	 * read on every API level here, as the sampling needs a digit that differs between devices.
	 */
	public static int getAndroidIdDigit(Context c) {
		String anid = Settings.Secure.getString(c.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (anid != null && anid.length() > 1) {
			char a1 = anid.charAt(anid.length() - 1);
			try {
				return Integer.parseInt(String.valueOf(a1), 16);
			} catch (Exception e) {
			}
		}
		return 0;
	}

	public static String getMacAddress(Context c) {
		return NetworkUtils.getMacAddress(c);
	}

	public static String getPid(Context c) {
		return AppEnv.getPid(c);
	}

	public static String getPid2(Context c) {
		return AppEnv.getPid2(c);
	}

	public static int getMcc(Context c) {
		return NetworkUtils.getSimMcc(c);
	}

	public static String getSerial() {
		return NetworkUtils.readWlanMac();
	}
}
