/*
 * Holds the app id, package name and channel in a static singleton built from the first context
 * passed to getInstance. Later calls ignore their argument. It also attaches the WebView version
 * to crash reports as user data.
 */
package com.dralelix.info;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public class AppInfo {
	public static AppInfo instance;
	private Context context = null;
	private String packageName="";
	private final String appId;
	private String channel;
	
	public AppInfo(Context c){
		appId = "56";
		channel = "";
		// The application context is stored so the singleton does not keep a caller's short-lived
		// context.
		context = c.getApplicationContext();
		packageName = context.getPackageName();
		if (packageName == "") {
			packageName = "com.privacy.fast.xpdownloader";
		}
	}
	
	public static AppInfo getInstance(Context c){
		if(instance == null){
			instance = new AppInfo(c);
		}
		return instance;
	}
	
	public void setChannel(String channel){
		this.channel = channel;
	}

	/**
	 * Kept with the crash reports as user data, so a crash names the WebView it ran on.
	 */
	public void setWebViewVersion(String webViewVersion){
		// String.valueOf turns a null version into the text "null" instead of passing null.
		CrashReport.putUserData(context, "webview_version", String.valueOf(webViewVersion));
	}
}
