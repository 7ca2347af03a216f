/*
 * Reports a download popup interaction as one analytics event. The two booleans choose the popup
 * type and mode codes. FileTypeUtil classifies the file name into a numeric file type, and the
 * name's lower-cased extension is added. When isActionMapped is set, raw actions 2, 3 and 4 become
 * the confirm, cancel and retry codes. Actions at or above ACTION_LIMIT have their type, mode,
 * file type and name replaced by zeros before the map is sent with version "2".
 */
package com.galvano.browser.downloadstat;

import android.text.TextUtils;

import com.galvano.browser.Analytics;
import com.galvano.browser.utils.FileTypeUtil;

import java.util.HashMap;

public class DownloadPopupStat {

	/**
	 * Values sent as "action". ACTION_CONFIRM through ACTION_RETRY are the targets of the
	 * remapping in reportDownloadPopup.
	 */
	public static int ACTION_DEFAULT = 0x1;
	public static int ACTION_CONFIRM = 0x6;
	public static int ACTION_CANCEL = 0x7;
	public static int ACTION_RETRY = 0x8;
	public static int ACTION_LIMIT = 0xA; // from this action on, popup details are reported as 0
	public static int ACTION_MAX = 0xB;

	public static int POPUP_TYPE_DEFAULT = 0x1;

	public static int POPUP_TYPE_ALT = 0x2;

	public static int POPUP_MODE_DEFAULT = 0x1;

	public static int POPUP_MODE_ALT = 0x2;

	public static int FILE_TYPE_PIC = 0x1;

	public static int FILE_TYPE_VIDEO = 0x2;

	public static int FILE_TYPE_AUDIO = 0x3;

	public static int FILE_TYPE_APK = 0x4;

	public static int FILE_TYPE_ZIP = 0x5;

	public static int FILE_TYPE_DOC = 0x6;

	public static int FILE_TYPE_OTHER = 0x7;

	public static int FILE_TYPE_EXTRA = 0x8;

	public static void reportDownloadPopup(int action, boolean isPopupTypeAlt,
			boolean isPopupModeDefault, boolean isActionMapped, String fileName) {
		HashMap<String, String> params = new HashMap<String, String>();

		int popupType = isPopupTypeAlt ? POPUP_TYPE_ALT : POPUP_TYPE_DEFAULT;
		int popupMode = isPopupModeDefault ? POPUP_MODE_DEFAULT
				: POPUP_MODE_ALT;
		int fileType = getFileTypeCode(fileName);
		String name = getFileExtension(fileName);

		// Only 2, 3 and 4 are translated. Any other value passes through unchanged whether or not
		// it is mapped, so a raw 10 still reaches the limit check below.
		if (isActionMapped) {
			switch (action) {
			case 2:
				action = ACTION_CONFIRM;
				break;
			case 3:
				action = ACTION_CANCEL;
				break;
			case 4:
				action = ACTION_RETRY;
				break;
			default:
				break;
			}
		}

		// For example, action 0xA or 0xB sends popuptype, popupmode and filetype as "0" and name
		// as "0", whatever the inputs were.
		if (action >= ACTION_LIMIT) {
			popupType = 0;
			popupMode = 0;
			fileType = 0;
			name = "0";
		}

		params.put("action", Integer.toString(action));
		params.put("popuptype", Integer.toString(popupType));
		params.put("popupmode", Integer.toString(popupMode));
		params.put("filetype", Integer.toString(fileType));
		params.put("name", name);
		params.put("version", "2");

		Analytics.report("xpdownloader_download_popup", params);
	}

	/**
	 * A null result from findFileType and any unrecognized name both keep FILE_TYPE_OTHER (7).
	 */
	private static int getFileTypeCode(String fileName) {
		int fileTypeCode = FILE_TYPE_OTHER;
		String s = FileTypeUtil.findFileType(fileName);
		if (s != null) {
			switch (s) {
			case "pic":
				fileTypeCode = FILE_TYPE_PIC;
				break;
			case "video":
				fileTypeCode = FILE_TYPE_VIDEO;
				break;
			case "audio":
				fileTypeCode = FILE_TYPE_AUDIO;
				break;
			case "zip":
				fileTypeCode = FILE_TYPE_ZIP;
				break;
			case "apk":
				fileTypeCode = FILE_TYPE_APK;
				break;
			case "doc":
				fileTypeCode = FILE_TYPE_DOC;
				break;
			default:
				fileTypeCode = FILE_TYPE_OTHER;
				break;
			}
		}
		return fileTypeCode;
	}

	/**
	 * Keeps the dot and lower-cases the result: "Movie.MP4" gives ".mp4". A name with no dot, an
	 * empty name or null gives "".
	 */
	private static String getFileExtension(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return "";
		}
		int index = fileName.lastIndexOf(".");
		if (index >= 0) {
			String ext = fileName.substring(index);
			return ext.toLowerCase();
		}
		return "";
	}
}
