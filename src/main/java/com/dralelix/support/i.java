/*
 * Declares two static native methods. Calling either one throws UnsatisfiedLinkError unless a
 * native library providing it is linked.
 */
package com.dralelix.support;

public class i
{
	public native static byte[] c(final String ent, final String config, final String ui);

	public native static byte[] d(final byte[] y, int size, int length,int flags);
}
