/*
 * Builds, once at class load, a user-agent string from the device's build properties, and the
 * downloads directory name with a leading slash.
 */
package com.galvano.download_refactor;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

public class DownloadDefaults {
	public static final String userAgent;
	public static final String downloadsDirName = "/" + Environment.DIRECTORY_DOWNLOADS;

	static {
		StringBuilder sb = new StringBuilder();
		boolean hasRelease = !TextUtils.isEmpty(Build.VERSION.RELEASE);
		boolean hasId = !TextUtils.isEmpty(Build.ID);
		// The model is used only when the build codename is "REL".
		boolean hasModel = "REL".equals(Build.VERSION.CODENAME) && !TextUtils.isEmpty(Build.MODEL);

		sb.append("AndroidDownloadManager");
		if (hasRelease) {
			sb.append("/");
			sb.append(Build.VERSION.RELEASE);
		}
		// With release 13, model M and ID X the result is "AndroidDownloadManager/13 (Linux; U;
		// Android 13; M Build/X)".
		sb.append(" (Linux; U; Android");
		if (hasRelease) {
			sb.append(" ");
			sb.append(Build.VERSION.RELEASE);
		}
		// The semicolon is added only when a model or an ID follows it.
		if (hasModel || hasId) {
			sb.append(";");
			if (hasModel) {
				sb.append(" ");
				sb.append(Build.MODEL);
			}
			if (hasId) {
				sb.append(" ");
				sb.append("Build/");
				sb.append(Build.ID);
			}
		}
		sb.append(")");

		userAgent = sb.toString();
	}
}
