/*
 * Reporting levels that AgentCore checks; only ALL lets events through.
 */
package com.dralelix.agent;

public enum ReportLevel {
	NONE(0),//不上报数据
	ACTIVE(1),
	ALL(2);//上报所有事件
	
	private int value;
	private ReportLevel(int value){
		this.value = value;
	}
}
