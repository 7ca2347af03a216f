/*
 * Collects device and app identifiers into the shared fields attached to reports, both as a map
 * and as a query-style string. load reads each value through DeviceUtils, sets loaded and then
 * calls build, which fills publicData and params from those fields. getParams and getPublicData
 * call load on first use, so the constructor does no work. Later calls return the stored results
 * without reading the device again.
 */
package com.dralelix.agent;

import android.content.Context;
import android.os.Build;

import com.galvano.browser.utils.Logger;

import java.util.HashMap;

public class DeviceConfig extends SupportConfig {

	private boolean loaded;
	private Context context;

	private boolean rooted;
	private String mac;
	private String serial;
	private String pid2;
	private String aid;
	private int versionCode;
	private int mcc;
	private String language;
	private String model;
	private String params;
	private HashMap<String, String> publicData;

	public DeviceConfig(Context context) {
		// Keeps the application context, so a short-lived context passed in is not retained.
		this.context = context.getApplicationContext();
	}

	public void load() {
		rooted = DeviceUtils.isRooted();
		mac = DeviceUtils.getMacAddress(context);
		serial = DeviceUtils.getSerial();
		pid2 = DeviceUtils.getPid2(context);
		aid = DeviceUtils.getAndroidId(context);
		versionCode = DeviceUtils.getVersionCode(context);;
		mcc = DeviceUtils.getMcc(context);
		model = DeviceUtils.getModel();
		language = DeviceUtils.getLanguage(context);

		this.loaded = true;
		build();
	}
	
	private void build(){
		this.publicData = new HashMap<String, String>();
		publicData.put("aid", aid);
		// pid and pid2 are read again from DeviceUtils here rather than taken from the pid2 field
		// set in load.
		publicData.put("pid", DeviceUtils.getPid(context));//pid
		publicData.put("pid2", DeviceUtils.getPid2(context));//pid2
		publicData.put("prodid","138");
		publicData.put("ver", String.valueOf(versionCode));
		publicData.put("mcc",String.valueOf(mcc));
		publicData.put("cl",language);
		publicData.put("mac",mac);
		publicData.put("apilevel",Build.VERSION.RELEASE);
		publicData.put("brand",Build.BRAND);
		publicData.put("model",model);
		publicData.put("serial",serial);
		publicData.put("root",String.valueOf(rooted));

		// Holds the same values as key=value pairs joined by '&'. The imei, imsi, svrid and tryno
		// keys are present but always empty. Values are appended unencoded; only model arrives
		// URL-encoded from getModel.
		StringBuilder sb = new StringBuilder("");
		sb.append("aid=");
		sb.append(aid);
		sb.append("&imei=");
		sb.append("");
		sb.append("&imsi=");
		sb.append("");
		sb.append("&svrid=");
		sb.append("");
		sb.append("&pid=");
		sb.append(DeviceUtils.getPid(context));
		sb.append("&pid2=");
		sb.append(DeviceUtils.getPid2(context));
		sb.append("&tryno=");
		sb.append("");
		sb.append("&prodid=");
		sb.append("138");
		sb.append("&ver=");
		sb.append(versionCode);
		sb.append("&mcc=");
		sb.append(mcc);
		sb.append("&cl=");
		sb.append(language);
		sb.append("&mac=");
		sb.append(mac);
		sb.append("&apilevel=");
		sb.append(Build.VERSION.RELEASE);
		sb.append("&brand=");
		sb.append(Build.BRAND);
		sb.append("&model=");
		sb.append(model);
		sb.append("&serial=");
		sb.append(serial);
		sb.append("&root=");
		sb.append(rooted);

		// isDebug returns false in this class, so this line runs only if a subclass overrides it.
		if (this.isDebug()) {
			Logger.debug("KSupport", "get public data: " + sb);
		}

		params = sb.toString();
	}
	@Override
	public Context getContext() {
		return this.context;
	}

	@Override
	public String getParams() {
		if (!loaded) {
			load();
		}
		return params;
	}

	@Override
	public HashMap<String, String> getPublicData() {
		if(!loaded) {
			load();
		}
		return publicData;
	}
	@Override
	public boolean isDebug() {
		return false;
	}
}
