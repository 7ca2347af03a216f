/*
 * Handles install-referrer broadcasts by URL-decoding the "referrer" extra and scanning its
 * &-separated key=value pairs for utm_source. When the action and extra match, it stores the
 * resulting channel and passes it to the browser service through a "SET_CHANNEL" start. "XP" is
 * used when no source is found.
 */
package com.calrenor.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galvano.browser.KBrowserService;
import com.galvano.browser.env.ChannelStore;

import java.net.URLDecoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("CampaignTracking", "Receive install referrer intent:" + intent);
		String referrerJson = null;
		String utmSource = null;
		referrerJson = intent.getStringExtra("referrer");
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())
				&& referrerJson != null) {
			try {
				String url = URLDecoder.decode(referrerJson, "UTF-8");
				String[] attrs = url.split("&");
				if (attrs.length > 0) {
					for (int i = 0; i < attrs.length; i++) {
						// A pair such as "utm_source=a=b" splits into three parts and is skipped.
						// "utm_source=" splits into one part, because trailing empty strings are
						// dropped, so it is skipped too. For example, "utm_source%3Dfoo%26x%3D1"
						// decodes to "utm_source=foo&x=1" and yields "foo".
						String[] kv = attrs[i].split("=");
						if (kv.length == 2) {
							String k = kv[0].trim().toLowerCase();
							if ("utm_source".equals(k)) {
								utmSource = kv[1];
								// The first matching key wins. Only the key is trimmed and
								// lowercased; the value is kept as is.
								break;
							}
						}
					}
				}
				Log.i("CampaignTracking",
						"Parse utm source from install referrer intent:"
								+ utmSource);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Because this runs in finally, a decoding failure still stores and sends the "XP"
				// fallback.
				if (TextUtils.isEmpty(utmSource)) {
					utmSource = "XP";
				}
				Log.i("CampaignTracking",
						"Set channel_1 value into preference:" + utmSource);
				ChannelStore.saveChannel(context, utmSource);
				startSetChannelService(context, utmSource);
			}
		}
	}

	private void startSetChannelService(Context context, String channelVal) {
		Intent i = new Intent(context, KBrowserService.class);
		i.setAction("SET_CHANNEL");
		i.putExtra("UTM_SOURCE", channelVal);
		context.startService(i);
	}

}
