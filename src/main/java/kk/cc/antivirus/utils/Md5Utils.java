/*
 * Hashes a string with MD5 and returns the digest as a lowercase hex string; toHex can also be
 * called on its own.
 */
package kk.cc.antivirus.utils;

import java.security.MessageDigest;

public class Md5Utils {

	public static String md5(String in) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			// A null input throws inside the try, so the method returns null.
			digest.update(in.getBytes());
		} catch (Exception e) {
			return null;
		} catch (NoSuchMethodError e) {
			return null;
		}

		return toHex(digest.digest());
	}

	public static String toHex(byte[] data) {
		if (data == null) {
			return null;
		}

		int len = data.length;
		// 2 chars per byte
		StringBuilder sb = new StringBuilder(len << 1);
		// Each byte becomes two characters, high nibble first: byte 0x3A gives "3a", and a 16-byte
		// digest gives 32 characters. The masks also drop the sign extension of negative bytes.
		for (int i = 0; i < len; i++) {
			sb.append("0123456789abcdef".charAt((data[i] & 0xf0) >>> 4));
			sb.append("0123456789abcdef".charAt(data[i] & 0x0f));
		}
		return sb.toString();
	}
	
}
