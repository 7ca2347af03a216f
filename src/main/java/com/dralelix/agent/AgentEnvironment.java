/*
 * Fixed file, cache and preference names plus size limits and intervals for the reporter's
 * storage.
 */
package com.dralelix.agent;

import com.dralelix.support.KSupportEnv;

class AgentEnvironment implements KSupportEnv.Environment {

	@Override
	public String getDataFileName() {
		return "xp_agent_kfmt.dat";
	}

	@Override
	public String getConfigFileName() {
		return "xp_agent_kctrl.dat";
	}

	@Override
	public String getCacheDirName() {
		return "xp_agent_cache";
	}

	@Override
	public String getPreferencesName() {
		return "xp_agent_pref";
	}

	@Override
	public int getCacheLimit() {
		return 2000;
	}

	@Override
	public int getBatchLimit() {
		return 500;
	}

	@Override
	public int getShortInterval() {
		// 300000 ms is five minutes.
		return 300000;
	}

	@Override
	public int getLongInterval() {
		// 30 minutes in milliseconds, 1,800,000.
		return 30*60*1000;
	}

}
