/*
 * The contract the agent reads its context, shared fields and policy from. Subclasses must supply
 * the three abstract values. Debug defaults to off and the level to ALL, so reporting is on unless
 * a subclass overrides getLevel.
 */
package com.dralelix.agent;

import android.content.Context;

import java.util.HashMap;

public abstract class SupportConfig {

	/**
	 * 日志库使用的上下文实例
	 */
	public abstract Context getContext();

	/**
	 * 获取公共参数内容
	 */
	public abstract String getParams();

	/**
	 * 获取公参数据
	 */
	public abstract HashMap<String, String> getPublicData();

	/**
	 * 是否是调试模式, 调试模式会输出更多的日志信息
	 */
	public boolean isDebug() {
		return false;
	}

	/**
	 * 日志上报级别, 默认上报全部日志
	 */
	public ReportLevel getLevel() {
		return ReportLevel.ALL;
	}
}
