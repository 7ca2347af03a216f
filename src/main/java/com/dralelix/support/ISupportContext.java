package com.dralelix.support;

import android.content.Context;

public interface ISupportContext {

	String getParams();

	Context getContext();

	/**
	 * Boxed Boolean; AgentSupportContext autoboxes its primitive debug flag.
	 */
	Boolean isDebug();

	KSupportEnv.Environment getEnvironment();

	/**
	 * Identifies this install to the report server.
	 */
	String getClientId();

}
