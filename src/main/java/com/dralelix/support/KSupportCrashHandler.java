/*
 * Keeps a static instance of the empty CrashHandler interface, created as an anonymous class with
 * no behavior.
 */
package com.dralelix.support;

public class KSupportCrashHandler {
	private static CrashHandler handler = new CrashHandler() {};

	public interface CrashHandler {
	}
}
