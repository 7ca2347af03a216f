/*
 * Null-tolerant string checks: isBlank is true for null, empty, or only spaces, tabs, CR and LF;
 * contains is false for a null str.
 */
package com.galvano.browser.privatealbum.utils;

public class StringUtils {
	public static boolean isBlank(String str) {
		if (str != null && !"".equals(str)) {
			for (int index = 0; index < str.length(); index++) {
				char charAt = str.charAt(index);
				if (charAt != ' ' && charAt != '\t' && charAt != '\r' && charAt != '\n') {
					return false;
				}
			}
			return true;
		}
		return true;
	}

	public static boolean contains(String str, String subStr) {
		return str != null && str.contains(subStr);
	}
}
