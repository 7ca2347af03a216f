/*
 * Wraps one configuration into a reporter and turns each event into a submitted record. start
 * builds an AgentSupportContext from the config and hands it to a new SupportReporter. report then
 * reads the same config for the level and the shared fields, so start must run first, or report
 * passes a null reporter to ReportRecord.
 */
package com.dralelix.agent;

import android.content.Context;

import com.dralelix.support.ISupportContext;
import com.dralelix.support.KSupportEnv;
import com.dralelix.support.ReportRecord;
import com.dralelix.support.SupportReporter;

import java.util.Map;

class AgentCore {

	private SupportConfig config = null;
	private SupportReporter reporter = null;


	AgentCore(final SupportConfig config) {
		this.config = config;
	}

	void start() {
		prepare();
		initReporter(config);

	}

	private void initReporter(final SupportConfig logConfig) {
		
		ISupportContext ctx = new AgentSupportContext(logConfig);
		reporter = new SupportReporter();
		reporter.start(ctx);
	}

	private void prepare() {
		
	}

	void report(final String event, final Map<String, String> data,
			final boolean b) {
		
		// Only ALL emits records; with NONE or ACTIVE the event is dropped without notice.
		if (config.getLevel() == ReportLevel.ALL) {
			// 只有在要求输出全部日志的情况下，才输出日志
			ReportRecord r = new ReportRecord(reporter, event,b);
			r.putAll(data);
			r.putAll(config.getPublicData());
			// Seconds since the epoch, cast to int.
			r.put("createtime",
					(int) (System.currentTimeMillis() / 1000));
			r.submit();
		} 
	}

	/**
	 * Adapts the config for the reporter. The context and debug flag are copied once here, while
	 * getParams asks the config on each call, so a DeviceConfig only does its lazy load when the
	 * reporter first needs the params.
	 */
	private class AgentSupportContext implements ISupportContext {
		private Context c;
		private boolean debug;
		private SupportConfig config;

		public AgentSupportContext(final SupportConfig config) {
			this.config = config;
			this.c = config.getContext();
			debug = config.isDebug();
		}

		@Override
		public String getParams() {
			return config.getParams();
		}

		@Override
		public Context getContext() {
			return c;
		}

		@Override
		public Boolean isDebug() {
			return debug;
		}

		@Override
		public KSupportEnv.Environment getEnvironment() {
			// A new environment on each call; it holds no state.
			return new AgentEnvironment();
		}

		@Override
		public String getClientId() {
			// The client id is the same pid value that DeviceConfig puts in the public fields.
			return DeviceUtils.getPid(c);
		}
	}
}
