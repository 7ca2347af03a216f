package com.calrenor.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvano.browser.AppSettings;
import com.galvano.browser.data_manage.provider.quick_access.HomeNavAppPromotionUtil;
import com.galvano.browser.task.TaskExecutor;

public class CloudCfgUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.cmplay.activesdk.cloud_cfg.update".equals(intent.getAction())) {
			// Sync and refresh run on the receiver's thread first, so the promotion refresh, which
			// runs through TaskExecutor, reads the new config.
			AppSettings.getInstance().sync();
			AppSettings.getInstance().refresh();
			TaskExecutor.submit(2, new Runnable() {
				
				@Override
				public void run() {
					HomeNavAppPromotionUtil.getInstance().refreshPromotion();
				}
			});
		}
	}

}
