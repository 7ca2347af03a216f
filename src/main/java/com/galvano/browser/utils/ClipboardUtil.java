/*
 * Wraps clipboard, app-launch, storage and build queries in static methods that share one
 * application context. Each clipboard call goes through getClipboard, which runs init first, so
 * the first non-null context passed to any method supplies the system service for the rest of the
 * process. copyText tags its clips with a private mime type. onPrimaryClipChanged can skip clips
 * carrying a given mime type and returns only text that is entirely a web address, which loadUrl
 * can then open in BrowserActivity. getStorageList reduces each writable external files folder to
 * the root of its volume, wrapped in a StorageInfo.
 */
package com.galvano.browser.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Patterns;

import com.galvano.browser.screen.BrowserActivity;
import com.privacy.fast.xpdownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Clipboard, storage and system helpers.
 */
public class ClipboardUtil {
    /** Marks a clip the browser itself put on the clipboard. */
    private static final String OWN_MIME_TYPE = "text/xp.copy";

    private static Context appContext;

    public static void init(Context context) {
        if (appContext == null && context != null) {
            // Stores the application context when there is one, so a short-lived activity is not
            // kept in the static field; once set, later calls leave it unchanged.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Run once at start, off the UI thread.
     */
    public static void initSystemSettings(Context context) {
        init(context);
    }

    private static ClipboardManager getClipboard(Context context) {
        init(context);
        // A non-null context must reach init at least once before this point, or appContext is
        // still null here.
        return (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static boolean hasClipboardContent(Context context) {
        ClipboardManager clipboard = getClipboard(context);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return false;
        }
        ClipData clip = clipboard.getPrimaryClip();
        // Only the first item counts, so a clip whose first item has no text is treated as empty.
        return clip != null && clip.getItemCount() > 0 && !TextUtils.isEmpty(clip.getItemAt(0).getText());
    }

    /**
     * The clip carries OWN_MIME_TYPE besides text/plain, so onPrimaryClipChanged can tell it apart.
     */
    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = getClipboard(context);
        if (clipboard == null) {
            return;
        }
        // The copied text also serves as the clip's label.
        ClipDescription description = new ClipDescription(text,
                new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN, OWN_MIME_TYPE});
        clipboard.setPrimaryClip(new ClipData(description, new ClipData.Item(text)));
    }

    /**
     * Returns the web address that was copied, or null when the clip (the primary clip when clip
     * is null) holds none or carries ignoredMimeType.
     */
    public static String onPrimaryClipChanged(Context context, ClipData clip, String ignoredMimeType) {
        if (clip == null) {
            ClipboardManager clipboard = getClipboard(context);
            if (clipboard == null || !clipboard.hasPrimaryClip()) {
                return null;
            }
            clip = clipboard.getPrimaryClip();
        }
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        ClipDescription description = clip.getDescription();
        // Passing "text/xp.copy", the type copyText adds, makes this skip clips the browser copied
        // itself.
        if (description != null && ignoredMimeType != null && description.hasMimeType(ignoredMimeType)) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).getText();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // The text is trimmed and must match WEB_URL as a whole, e.g. " example.com/a " gives
        // "example.com/a", while a sentence that merely contains a link gives null.
        String url = text.toString().trim();
        return Patterns.WEB_URL.matcher(url).matches() ? url : null;
    }

    /**
     * Opens the url in the browser; extraValue goes with it under "_load_url_from_kbrowser_".
     */
    public static void loadUrl(Context context, String url, String extraValue) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The explicit component sends the intent to BrowserActivity rather than to whichever app
        // handles the url.
        intent.setComponent(new ComponentName(context, BrowserActivity.class));
        intent.putExtra("_load_url_from_kbrowser_", extraValue);
        // NEW_TASK lets this start from a non-activity context such as the stored application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * The primary shared storage.
     */
    public static File getStorageDir(Context context) {
        return Environment.getExternalStorageDirectory();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * One entry per storage volume the app can write to: the primary storage first, then the
     * removable ones, as Context.getExternalFilesDirs lists them.
     */
    public static List<StorageInfo> getStorageList(Context context) {
        List<StorageInfo> list = new ArrayList<>();
        // The array can hold null for a volume that is not currently usable, so those entries are
        // skipped below.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null) {
                    continue;
                }
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data/");
                // Cuts the app-specific part off, e.g.
                // "/storage/emulated/0/Android/data/pkg/files" gives "/storage/emulated/0"; a path
                // without the marker, or one that starts with it, is kept whole.
                String root = index > 0 ? path.substring(0, index) : path;
                boolean removable = Environment.isExternalStorageRemovable(dir);
                boolean available = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
                list.add(new StorageInfo(root, removable, available));
            }
        }
        // When no volume folder was found, the primary shared storage stands in, marked not
        // removable and available only when mounted.
        if (list.isEmpty()) {
            File root = Environment.getExternalStorageDirectory();
            list.add(new StorageInfo(root.getAbsolutePath(), false,
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())));
        }
        return list;
    }

    /**
     * Immutable description of one storage volume; getName turns the removable flag into the inner
     * or outer SD card label.
     */
    public static class StorageInfo {
        private final String path;
        private final boolean removable;
        private final boolean available;

        public StorageInfo(String path, boolean removable, boolean available) {
            this.path = path;
            this.removable = removable;
            this.available = available;
        }

        public String getPath() {
            return path;
        }

        public boolean isRemovable() {
            return removable;
        }

        public boolean isAvailable() {
            return available;
        }

        public String getName(Context context) {
            return context.getString(removable ? R.string.s_download_outerSDCard : R.string.s_download_innerSDCard);
        }
    }
}
