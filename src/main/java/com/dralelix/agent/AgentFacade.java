/*
 * A process-wide entry point holding one AgentCore. init creates and starts it once, and later
 * calls only log a notice. log forwards events only after init has run and drops them before that.
 */
package com.dralelix.agent;

import com.galvano.log.DebugLog;

import java.util.HashMap;

public class AgentFacade {
	private static AgentCore agent = null;

	/**
	 * 初始化日志库
	 * @param config 日志库的配置
	 */
	public static synchronized void init(final SupportConfig config) {
		// Because init is synchronized, two threads calling it together still create only one
		// agent.
		if(agent != null) {
			DebugLog.showLog("XPAgent", "XPAgent has initialized!");
			return;
		}
		
		agent = new AgentCore(config);
		agent.start();
	}

	/**
	 * 输出一条日志
	 * @param event 事件ID
	 * @param data 事件携带的数据
	 */
	public static void log(final String event, final HashMap<String, String> data, boolean instantly) {
		if(agent != null) {
			agent.report(event, data, instantly);
		}
	}

}
