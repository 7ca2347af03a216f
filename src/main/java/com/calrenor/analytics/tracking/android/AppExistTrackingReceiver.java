/*
 * On each broadcast it receives, checks whether more than six hours have passed since the stored
 * report time and whether the network is up. If both hold, it flushes and syncs app settings,
 * starts the browser service with the "UPLOAD_APP_EXIST" action, and stores the current time as
 * the new reference.
 */
package com.calrenor.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galvano.log.DebugLog;
import com.galvano.browser.AppSettings;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.utils.NetworkUtil;

public class AppExistTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugLog.debugEnabled) {
			DebugLog.log("AppExistTrackingReceiver",
					"received " + intent.getAction());
		}
		BrowserSettings settings = BrowserSettings.getInstance();
		// When no settings instance exists, the reference time is 0, so the interval check always
		// passes and no time is stored afterwards.
		long dueTime = settings != null ? settings.getDueTimeNextExistReport() : 0;
		// Report at most once every six hours, and only when online
		if (System.currentTimeMillis() - dueTime > 6 * 60 * 60 * 1000 && NetworkUtil.isNetworkAvailable(context)) {
			AppSettings.getInstance().flushPending();
			AppSettings.getInstance().sync();
			
			Intent i = new Intent("UPLOAD_APP_EXIST");
			i.setComponent(new ComponentName(context, KBrowserService.class));
			context.startService(i);
			if (settings != null) {
				// The time is stored only after the service start is requested, which begins the
				// next six-hour window.
				settings.setDueTimeNextExistReport(System.currentTimeMillis());
			}
		}
	}

}
