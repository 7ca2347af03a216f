/*
 * Copies a map of string parameters into a Bundle and logs it as one FirebaseAnalytics event under
 * the given name. Call both setters before send: send walks eventParams, so that map must be
 * non-null.
 */
package com.dralelix.support;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dralelix.support.base.ReportCallback;

import java.util.HashMap;

public class FirebaseEventLogger {
	private String eventName = null;
	private HashMap<String, String> eventParams = null;
	private FirebaseAnalytics analytics = null;

	public FirebaseEventLogger(Context context) {
		analytics = FirebaseAnalytics.getInstance(context);
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setEventParams(HashMap<String, String> eventParams) {
		this.eventParams = eventParams;
	}

	/**
	 * The callback hears about success only when an analytics instance exists. It gets true, the
	 * event name and an empty message, and the return value matches that check.
	 */
	public boolean send(ReportCallback logCallback) {
		Bundle bundle = new Bundle();
		for (String key : eventParams.keySet()) {
      bundle.putString(key, eventParams.get(key));
		}
		if(analytics != null){
			analytics.logEvent(eventName, bundle);
			logCallback.onReportResult(true, eventName, "");
		}

		return analytics != null ? true : false;
	}
}
