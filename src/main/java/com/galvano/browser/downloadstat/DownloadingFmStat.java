/*
 * Sends events under one analytics name with the keys types, action, isfrom, version and num,
 * where version is always 3. The two Fm helpers take isfrom from the caller; reportFmAction fixes
 * types and num at "0". The two Album helpers fix isfrom at "1" and take types from
 * AlbumActivity.getMediaType(). getFileTypeCode and mapFileTypeName turn a file name or a type
 * name into the byte code that callers can pass as mapType.
 */
package com.galvano.browser.downloadstat;

import android.text.TextUtils;

import com.galvano.browser.Analytics;
import com.galvano.browser.privatealbum.AlbumActivity;
import com.galvano.browser.utils.FileTypeUtil;

import java.util.HashMap;

public class DownloadingFmStat {

	public static void reportFmAction(byte action, byte isFrom) {
		HashMap<String, String> mHashMap = new HashMap<>();
		mHashMap.put("types", "0");
		// String.valueOf on a byte gives its signed decimal value, so 6 becomes "6".
		mHashMap.put("action", String.valueOf(action));
		mHashMap.put("isfrom", String.valueOf(isFrom));
		mHashMap.put("version", String.valueOf(3));
		mHashMap.put("num", "0");
		Analytics.report("xpdownloader_downloading_fm", mHashMap);
	}

	public static void reportFmActionWithCount(byte mapType, byte action,
			byte isFrom, int count) {
		HashMap<String, String> mHashMap = new HashMap<>();
		mHashMap.put("types", String.valueOf(mapType));
		mHashMap.put("action", String.valueOf(action));
		mHashMap.put("isfrom", String.valueOf(isFrom));
		mHashMap.put("version", String.valueOf(3));
		mHashMap.put("num", String.valueOf(count));
		Analytics.report("xpdownloader_downloading_fm", mHashMap);
	}

	public static void reportAlbumActionWithCount(byte action, int count) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("types", String.valueOf(AlbumActivity.getMediaType()));
		params.put("action", String.valueOf(action));
		params.put("isfrom", "1");
		params.put("version", String.valueOf(3));
		params.put("num", String.valueOf(count));
		Analytics.report("xpdownloader_downloading_fm", params);
	}

	public static void reportAlbumAction(byte action) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("types", String.valueOf(AlbumActivity.getMediaType()));
		params.put("action", String.valueOf(action));
		params.put("isfrom", "1");
		params.put("version", String.valueOf(3));
		params.put("num", "0");
		Analytics.report("xpdownloader_downloading_fm", params);
	}

	/**
	 * Chains FileTypeUtil's type name into mapFileTypeName. A file gives 5 only if FileTypeUtil
	 * reports "zip" for it.
	 */
	public static byte getFileTypeCode(String fileName) {
		String mapType = FileTypeUtil.getFileType(fileName);
		return mapFileTypeName(mapType);
	}

	/**
	 * Codes are pic 1, video 2, audio 3, apk 4, zip 5 and doc 6. "other", null and any unknown
	 * name all give 7. TextUtils.equals accepts null, so a null type reaches 7 without an
	 * exception.
	 */
	public static byte mapFileTypeName(String fileType) {
		return (byte) (TextUtils.equals(fileType, "apk") ? 4
				: TextUtils.equals(fileType, "zip") ? 5
						: TextUtils.equals(fileType, "video") ? 2
								: TextUtils.equals(fileType, "doc") ? 6
										: TextUtils.equals(fileType, "audio") ? 3
												: TextUtils.equals(fileType,
														"pic") ? 1
														: TextUtils.equals(
																fileType,
																"other") ? 7
																: 7);
	}
}
