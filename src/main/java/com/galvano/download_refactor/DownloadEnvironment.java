/*
 * Static accessors for the SDK level, two application contexts, and download directory paths.
 */
package com.galvano.download_refactor;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.KApplication;
import com.galvano.browser.utils.ClipboardUtil;

import java.io.File;

public class DownloadEnvironment {
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static Context getBrowserContext() {
		return BrowserApp.getContext();
	}

	public static Context getApplicationContext() {
		return KApplication.getInstance().getTopContext();
	}

	public static String getDownloadDirectoryPath() {
		File path = ClipboardUtil.getStorageDir(getBrowserContext());
		// The result is the Downloads subfolder inside the storage directory that ClipboardUtil
		// reports for the browser context.
		path = new File(path, Environment.DIRECTORY_DOWNLOADS);
		return path.getAbsolutePath();
	}

	public static String ensureNoMediaDirectory() {
		String path = DownloadDirectory.getDefaultDirectory();
		File dir = new File(path);
		// The directory is created only when it is missing: one mkdirs call on its ".nomedia"
		// child creates both. The mkdirs result is ignored, so the absolute path is returned even
		// if creation fails.
		if (!dir.exists()) {
			new File(path + "/.nomedia").mkdirs();
		}
		return dir.getAbsolutePath();
	}

}
