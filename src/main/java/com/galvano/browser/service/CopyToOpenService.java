/*
 * Watches the clipboard and offers a copied web address as a notification that opens it in
 * BrowserActivity. start registers the clip listener, and each clip change runs refresh. refresh
 * reads the address through ClipboardUtil and skips it when it is null or already shown. Otherwise
 * it records the address in KBrowserService.copyToOpenUrl and posts the notification. release
 * unregisters the listener and cancels the notification.
 */
package com.galvano.browser.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.galvano.browser.KBrowserService;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.ClipboardUtil;
import com.privacy.fast.xpdownloader.R;

import org.chromium.base.ApiCompatibilityUtils;

/**
 * Copy to open: while started, a web address copied in another app is offered in a notification
 * that opens it in the browser. Addresses the browser copied itself are skipped.
 */
public class CopyToOpenService {
    private static final String CHANNEL_ID = "copy_to_open";
    /**
     * One fixed id, so each new address replaces the previous notification and release can cancel
     * it.
     */
    private static final int NOTIFICATION_ID = 0x436f7079;

    private final Context context;
    private ClipboardManager clipboard;
    /**
     * The last address offered, so copying the same address again shows nothing new.
     */
    private String shownUrl;

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            refresh();
        }
    };

    public CopyToOpenService(Context context) {
        this.context = context;
    }

    public void start() {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is watched, and refresh runs only when called
        // directly.
        if (clipboard != null) {
            clipboard.addPrimaryClipChangedListener(clipListener);
        }
    }

    /**
     * Reads the clipboard again; a new address replaces the notification.
     */
    public void refresh() {
        String url = ClipboardUtil.onPrimaryClipChanged(context, null, "text/xp.copy");
        if (url == null || url.equals(shownUrl)) {
            return;
        }
        shownUrl = url;
        KBrowserService.copyToOpenUrl = url;
        showNotification(url);
    }

    public void release() {
        if (clipboard != null) {
            clipboard.removePrimaryClipChangedListener(clipListener);
            // Set to null so that a second release skips the clipboard.
            clipboard = null;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    private void showNotification(String url) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The explicit component sends the view intent to this browser instead of letting the
        // system choose an app. NEW_TASK is needed because the context need not be an activity.
        intent.setComponent(new ComponentName(context, BrowserActivity.class));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android 8 onward, and creating the same channel id
            // again still leaves one channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.copy_to_open_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        // Falls back to a system icon when the app info has no icon id, because a notification
        // needs a small icon. AutoCancel removes the notification once it is tapped.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_menu_view)
                .setContentTitle(context.getString(R.string.copy_to_open_title))
                .setContentText(url)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, ApiCompatibilityUtils.getNotification(builder));
    }
}
