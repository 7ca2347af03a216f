/*
 * Sends a download-speed analytics event. From the elapsed milliseconds and byte count it derives
 * whole seconds, KB per second and size in KB. It then adds a network class, a numeric file type
 * and the last path segment of the URL. The network is read from the application context when the
 * report is made, so it reflects the connection at that moment rather than during the download.
 */
package com.galvano.browser.downloadstat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.galvano.browser.Analytics;
import com.galvano.browser.KApplication;
import com.galvano.browser.utils.FileTypeUtil;

import java.util.HashMap;

public class DownloadRateStat {

	/**
	 * Returns 1 for connection type 1. It buckets type 0 by subtype into 4, 3 or 2, with unknown
	 * subtypes giving 5. Any other type, or no active network, also gives 5.
	 */
	private static int getNetworkType(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context
				.getSystemService("connectivity")).getActiveNetworkInfo();
		if (networkInfo != null) {
			switch (networkInfo.getType()) {
			case 0:
				// mobile network, classified by its subtype
				switch (networkInfo.getSubtype()) {
				case 1:
				case 2:
				case 4:
				case 7:
				case 11:
					return 4;
				case 3:
				case 5:
				case 6:
				case 8:
				case 9:
				case 10:
				case 12:
				case 14:
				case 15:
					return 3;
				case 13:
					return 2;
				default:
					return 5;
				}
			case 1:
				// wifi
				return 1;
			default:
				break;
			}
		}
		return 5;
	}

	/**
	 * Unrecognized type names fall to the default and give 7, the same as "other".
	 */
	public static int getFileTypeCode(String url) {
		byte fileTypeCode = 0x7;
		switch (FileTypeUtil.getFileType(url)) {
		case "pic":
			fileTypeCode = 0x1;
			break;
		case "video":
			fileTypeCode = 0x2;
			break;
		case "audio":
			fileTypeCode = 0x3;
			break;
		case "apk":
			fileTypeCode = 0x4;
			break;
		case "zip":
			fileTypeCode = 0x5;
			break;
		case "doc":
			fileTypeCode = 0x6;
			break;
		case "other":
		default:
			fileTypeCode = 0x7;
			break;
		}
		return fileTypeCode;
	}

	/**
	 * A null URL gives "". A URL with no path segments can still give null, because
	 * getLastPathSegment returns null in that case.
	 */
	public static String getFileName(String url) {
		String name = "";
		if (url != null) {
			Uri uri = Uri.parse(url);
			if (uri != null) {
				name = uri.getLastPathSegment();
			}
		}
		return name;
	}

	public static void reportDownloadRate(int action, long elapsedMillis, long totalBytes,
			String url) {
		// KB per second
		long rate = 0L;
		if (elapsedMillis != 0L) {
			// Multiplying before dividing keeps integer precision. For example, 5,242,880 bytes in
			// 2,000 ms gives 5,242,880,000 / 2,048,000 = 2560. A zero elapsed time skips the
			// division and reports rate 0.
			rate = totalBytes * 1000L / (1024L * elapsedMillis);
		}

		long seconds = elapsedMillis / 1000L;
		// Seconds and size are clamped to at least 1. A 300-byte download in 500 ms reports 1
		// second and 1 KB, while its rate is 300000 / 512000 = 0.
		if (seconds <= 0L) {
			seconds = 1L;
		}

		long sizeKb = totalBytes / 1024L;
		if (sizeKb <= 0L) {
			sizeKb = 1L;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", Integer.toString(action));
		params.put("download_time", Long.toString(seconds));
		params.put("download_rate", Long.toString(rate));
		params.put("file_size", Long.toString(sizeKb));
		params.put("net_type", Integer.toString(getNetworkType(KApplication
				.getInstance().getApplicationContext())));
		params.put("filetype", Integer.toString(getFileTypeCode(url)));
		params.put("name", getFileName(url));
		Analytics.report("xpdownloader_download_rate", params);
	}

}
