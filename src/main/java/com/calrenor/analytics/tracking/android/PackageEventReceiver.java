package com.calrenor.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Forwards only the action string; the incoming intent's data and extras are not passed
		// on. Addressed to this package, as manifest receivers get no implicit broadcast.
		context.sendBroadcast(new Intent("com.privacy.fast.xpdownloader.action.PACKAGE_EVENT")
				.setPackage(context.getPackageName()));
	}
}
