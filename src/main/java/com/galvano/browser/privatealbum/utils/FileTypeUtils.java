/*
 * Sorts files by the text after the last dot of their name, lowercased: getExtension extracts that
 * text and each is* check compares it with its own hard-coded list. The public static sets hold
 * separate extension lists, filled once at class load. The is* methods never read those sets, so
 * adding a type means editing both places. isApk logs only when debugEnabled is set.
 */
package com.galvano.browser.privatealbum.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class FileTypeUtils {
    private static boolean debugEnabled = false;
    /**
     * A mixed list covering images, video and audio; it includes avi, mkv and flv, which
     * videoExtensions lacks.
     */
    public static HashSet<String> allMediaExtensions = new HashSet<>();
    public static HashSet<String> imageExtensions = new HashSet<>();
    public static HashSet<String> videoExtensions = new HashSet<>();
    public static HashSet<String> audioExtensions = new HashSet<>();
    public static HashSet<String> documentExtensions = new HashSet<>();
    public static HashSet<String> archiveExtensions = new HashSet<>();

    static {
        String[] arr = {"jpeg", "jpg", "png", "gif", "webp", "mp4", "avi", "mkv", "3gp", "webm", "flv", "mp3", "m4a"};
        allMediaExtensions.addAll(Arrays.asList(arr));
        String[] arrImage = {"png", "jpg", "jpeg", "webp", "bmp", "gif"};
        imageExtensions.addAll(Arrays.asList(arrImage));
        String[] arrVideo = {"mp4", "webm", "ts", "3gp"};
        videoExtensions.addAll(Arrays.asList(arrVideo));
        String[] arrAudio = {"mp3", "m4a"};
        audioExtensions.addAll(Arrays.asList(arrAudio));
        String[] arrDoc = {"pdf", "docx", "doc", "txt", "htm", "ppt", "pptx", "xls", "xlsx"};
        documentExtensions.addAll(Arrays.asList(arrDoc));
        String[] arrArchive = {"zip", "rar", "7z"};
        archiveExtensions.addAll(Arrays.asList(arrArchive));
    }

    public FileTypeUtils() {
    }

    /**
     * Examples: "Clip.MP4" gives "mp4", "archive.tar.gz" gives "gz", "README" gives "", "name."
     * gives "", and ".nomedia" gives "nomedia"; null or empty input gives "".
     */
    public static String getExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        } else {
            int i = fileName.lastIndexOf(".");
            return i >= 0 ? fileName.substring(i + 1).toLowerCase() : "";
        }
    }

    public static boolean isApk(File file) {

        String extension = getExtension(file.getName());
        if (debugEnabled) {
            Log.d("DownloadSafetyNotificationUtils", "extension:" + extension);
        }
        if (extension.equalsIgnoreCase("apk")) {

            return true;
        }
        // Because only the last dot counts, "setup.apk.1" yields the extension "1", so that suffix
        // needs its own check; this check is case-sensitive.
        if(file.getName().endsWith(".apk.1")) {

            return true;
        }
        return false;
    }

    /**
     * Besides common formats, this accepts camera raw and layered formats (raf, kdc, nef, orf,
     * arw, dng, psd). Only the name is checked; file content is never read.
     */
    public static boolean isImage(File file) {
        String extension = getExtension(file.getName());
        return (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") ||
                extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("gif") ||
                extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("tiff") ||
                extension.equalsIgnoreCase("raf")  || extension.equalsIgnoreCase("kdc") ||
                extension.equalsIgnoreCase("nef")  || extension.equalsIgnoreCase("orf") ||
                extension.equalsIgnoreCase("arw")  || extension.equalsIgnoreCase("dng") ||
                extension.equalsIgnoreCase("webp") || extension.equalsIgnoreCase("psd") ||
                extension.equalsIgnoreCase("tif"));
    }

    public static boolean isVideo(File file) {
        String extension = getExtension(file.getName());
        // The extension is already lowercased, so "movie.MOV" matches "mov"; only an exact match
        // on the last segment counts.
        return (extension.equalsIgnoreCase("mp4") || extension.equalsIgnoreCase("webm") ||
                extension.equalsIgnoreCase("ts") || extension.equalsIgnoreCase("3gp") ||
                extension.equalsIgnoreCase("asf") || extension.equalsIgnoreCase("avi") ||
                extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("rm") ||
                extension.equalsIgnoreCase("rmvb") || extension.equalsIgnoreCase("vob") ||
                extension.equalsIgnoreCase("mpeg") || extension.equalsIgnoreCase("3g2") ||
                extension.equalsIgnoreCase("f4v") || extension.equalsIgnoreCase("wmv") ||
                extension.equalsIgnoreCase("flv")  || extension.equalsIgnoreCase("v") ||
                extension.equalsIgnoreCase("navi") || extension.equalsIgnoreCase("pmg4") ||
                extension.equalsIgnoreCase("m4v") || extension.equalsIgnoreCase("mpe") ||
                extension.equalsIgnoreCase("mkv") || extension.equalsIgnoreCase("mov"));
    }

    public static boolean isAudio(File file) {
        String extension = getExtension(file.getName());
        return (extension.equalsIgnoreCase("ogg") || extension.equalsIgnoreCase("mp3") ||
                extension.equalsIgnoreCase("mp2") || extension.equalsIgnoreCase("wma") ||
                extension.equalsIgnoreCase("ape") || extension.equalsIgnoreCase("aac") ||
                extension.equalsIgnoreCase("flac") || extension.equalsIgnoreCase("midi") ||
                extension.equalsIgnoreCase("wav"));
    }

    public static boolean isArchive(File file) {
        String extension = getExtension(file.getName());
        // Only zip and rar count here; "7z" from archiveExtensions returns false.
        return (extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("rar"));
    }

    public static boolean isDocument(File file) {
        String extension = getExtension(file.getName());
        // "htm", "docx", "pptx" and "xlsx" are in documentExtensions but return false here; "html"
        // is accepted although the set lacks it.
        return (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("doc") ||
                extension.equalsIgnoreCase("pdf") || extension.equalsIgnoreCase("ppt") ||
                extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("xls"));
    }
}
