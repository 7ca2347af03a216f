/*
 * Builds one analytics event for a failed download. The event carries the URL cut to 128
 * characters, its extension cut to 20, the downloaded and total counts and a reason code, all as
 * strings.
 */
package com.galvano.browser.downloadstat;

import android.text.TextUtils;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class DownloadFailStat {

	/**
	 * Returns the text after the last dot, the whole string when there is no dot, and "" for null.
	 * For example, "a/b.apk" gives "apk".
	 */
	public static String getFileExtension(String url) {
		if (url != null) {
			int index = url.lastIndexOf('.');
			if (index != -1) {
				return url.substring(index + 1);
			}
			return url;
		}
		return "";
	}

	public static void reportDownloadFail(String url, int downloaded,
			int total, int reason) {
		HashMap<String, String> params = new HashMap<String, String>();
		String urlParam = "";
		String fileExt = "";
		if (!TextUtils.isEmpty(url)) {
			urlParam = url;
			if (urlParam.length() > 128) {
				urlParam = urlParam.substring(0, 128);
			}
			// The extension is taken from the full URL, not the truncated one, so a dot past
			// character 128 still counts.
			String ext = getFileExtension(url);
			if (!TextUtils.isEmpty(ext)) {
				fileExt = ext;
				if (fileExt.length() > 20) {
					fileExt = fileExt.substring(0, 20);
				}
			}
		}
		params.put("url", urlParam);
		params.put("downloaded", Integer.toString(downloaded));
		params.put("total", Integer.toString(total));
		params.put("types", fileExt);
		params.put("reason", Integer.toString(reason));
		Analytics.report("xpdownloader_downloading_download_fail", params);
	}
}
