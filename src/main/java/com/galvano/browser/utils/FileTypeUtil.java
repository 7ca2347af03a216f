package com.galvano.browser.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.galvano.browser.privatealbum.utils.FileTypeUtils;

import java.io.File;

/**
 * File type names used across the download and file views: "pic", "video", "audio", "apk", "zip",
 * "doc" and "other". A name is typed by its extension, with the extension sets of FileTypeUtils.
 */
public class FileTypeUtil {

    /**
     * The type of a file name or path; "other" when the extension is unknown.
     */
    public static String getFileType(String fileName) {
        String type = findFileType(fileName);
        return type == null ? "other" : type;
    }

    /**
     * Like getFileType, but null when the extension is unknown.
     */
    public static String findFileType(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        String name = new File(fileName).getName();
        if (FileTypeUtils.isApk(new File(name))) {
            return "apk";
        }
        String ext = FileTypeUtils.getExtension(name);
        if (FileTypeUtils.imageExtensions.contains(ext)) {
            return "pic";
        }
        if (FileTypeUtils.videoExtensions.contains(ext)) {
            return "video";
        }
        if (FileTypeUtils.audioExtensions.contains(ext)) {
            return "audio";
        }
        if (FileTypeUtils.archiveExtensions.contains(ext)) {
            return "zip";
        }
        if (FileTypeUtils.documentExtensions.contains(ext)) {
            return "doc";
        }
        return null;
    }

    public static String getFileCategory(String fileName) {
        return getFileType(fileName);
    }

    public static String getTypeByFileName(String fileName) {
        return getFileType(fileName);
    }

    public static String mapFileTypeName(String path) {
        return getFileType(path);
    }

    /**
     * The type of a mime type: image/ gives "pic", video/ "video", audio/ "audio", the apk type
     * "apk", zip and rar types "zip", text/ pdf and office types "doc", anything else "other".
     */
    public static String getTypeByMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "other";
        }
        String mime = mimeType.toLowerCase();
        if (mime.startsWith("image/")) {
            return "pic";
        }
        if (mime.startsWith("video/")) {
            return "video";
        }
        if (mime.startsWith("audio/")) {
            return "audio";
        }
        if (mime.equals("application/vnd.android.package-archive")) {
            return "apk";
        }
        if (mime.contains("zip") || mime.contains("rar") || mime.contains("7z")) {
            return "zip";
        }
        if (mime.startsWith("text/") || mime.contains("pdf") || mime.contains("msword")
                || mime.contains("officedocument") || mime.contains("ms-excel") || mime.contains("ms-powerpoint")) {
            return "doc";
        }
        return "other";
    }

    public static String mapMimeTypeName(String mimeType) {
        return getTypeByMimeType(mimeType);
    }

    /**
     * The mime type of the file from its extension, the any-type wildcard when unknown.
     */
    public static String getMimeType(File file) {
        String ext = FileTypeUtils.getExtension(file.getName());
        String mime = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "*/*" : mime;
    }

    /**
     * Whether the file is of the given type name ("pic", "video", ...).
     */
    public static boolean matchesType(String path, String type) {
        return type != null && type.equals(findFileType(path));
    }

    /**
     * Hidden files are left out of the lists. The folders the file manager walks are themselves
     * hidden or in the app's data folder (StorageHelper.getRootList), so only the name counts.
     */
    public static boolean isExcludedPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        return path.substring(path.lastIndexOf('/') + 1).startsWith(".");
    }

    /**
     * The icon of an apk file, or null when the file cannot be read as a package.
     */
    public static Drawable getApkIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        try {
            return appInfo.loadIcon(pm);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Opens the file in another app: type 2 shares it, any other type views it. Returns 0 when an
     * app was started, 1 when no app takes the file, -1 when the file is missing.
     */
    public static int openFile(Context context, File file, int type) {
        if (file == null || !file.exists()) {
            return -1;
        }
        String mime = getMimeType(file);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(type == 2 ? Intent.ACTION_SEND : Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (type == 2) {
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent = Intent.createChooser(intent, null);
        } else {
            intent.setDataAndType(uri, mime);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException e) {
            return 1;
        }
    }
}
