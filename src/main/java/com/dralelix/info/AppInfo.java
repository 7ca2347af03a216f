package com.dralelix.info;

import android.content.Context;

public class AppInfo {
	public static AppInfo instance;
	private Context context = null;
	private String packageName="";
	private final String appId;
	private String channel;
	
	/**
	 * Stores the application context rather than the one passed in.
	 */
	public AppInfo(Context c){
		appId = "56";
		channel = "";
		context = c.getApplicationContext();
		packageName = context.getPackageName();
		if (packageName == "") {
			packageName = "com.privacy.fast.xpdownloader";
		}
	}
	
	/**
	 * Lazy singleton without locking. After the first call, the context argument is ignored.
	 */
	public static AppInfo getInstance(Context c){
		if(instance == null){
			instance = new AppInfo(c);
		}
		return instance;
	}
	
	public void setChannel(String channel){
		this.channel = channel;
	}
}
