/*
 * Posts and removes an ongoing notification whose body opens the browser's search action and whose
 * settings area opens its settings screen. buildNotification creates both PendingIntents through
 * createPendingIntent, inflates the layout for the current theme and registers the channel on
 * Android O and later. The same id, 1001, is used to post and to cancel, so showing it again
 * replaces the existing notification.
 */
package com.galvano.browser.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.utils.ThemeUtils;
import com.galvano.toolkit.ToolkitActivity;

/**
 * 搜索通知栏
 */
public class SearchNotification {

    public static void showSearchNotification(){
        Context context = KApplication.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(1001, buildNotification(context));
    }

    private static Notification buildNotification(Context context) {
        Intent settingIntent = new Intent(context, BrowserActivity.class);
        settingIntent.setAction("com.galvano.browser.ACTION_SETTING_ON_NOTIFICATION_BAR");
        settingIntent.putExtra(ToolkitActivity.EXTRA_CONTENT_LAYOUT, R.layout.setting_pro_activity);
        // From showSearchNotification the context is the application context, not an Activity, so
        // both intents get FLAG_ACTIVITY_NEW_TASK, which starting an activity outside a task
        // needs.
        boolean inContext = context instanceof Activity;
        if (!inContext) {
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Request code 1002 keeps this settings PendingIntent apart from the search one, which
        // uses 1001. FLAG_IMMUTABLE sets the mutability that Android 12 and later require.
        RemoteViews views = buildRemoteViews(context,
                createPendingIntent(context, 1002, settingIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent searchIntent = new Intent(context, BrowserActivity.class);
        searchIntent.setAction("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR");
        if (!inContext) {
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        PendingIntent helpIntent = createPendingIntent(context, 1001, searchIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String channelId = "search_notification";
        // Notification channels exist only from Android O on. Creating one with an existing id
        // does not add a second channel, and IMPORTANCE_LOW posts the notification without sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new android.app.NotificationChannel(channelId, context.getString(R.string.search_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // Priority 2 is NotificationCompat's highest priority, which applies before channels.
        // setOngoing stops the user from swiping the notification away, so
        // cancelSearchNotification is how it gets removed.
        builder.setSmallIcon(R.drawable.notification_search_ticker_icon)
                .setTicker(context.getString(R.string.search_on_notification_ticker))
                .setContentIntent(helpIntent).setContent(views).setPriority(2).setOngoing(true);
        return builder.build();
    }

    private static PendingIntent createPendingIntent(Context context, int id,
                                                     Intent intent, int flags) {
        // Any matching PendingIntent is fetched and cancelled first and a fresh one is then
        // created; if the cancel fails, the failure is only logged.
        PendingIntent pIntent = PendingIntent.getActivity(context, id, intent, flags);
        try {
            pIntent.cancel();
        } catch (Exception e) {
            Logger.d("notification_search", "fail to cancel PendingIntent:" + id);
        }
        return PendingIntent.getActivity(context, id, intent, flags);
    }

    private static RemoteViews buildRemoteViews(Context context, PendingIntent helpIntent) {
        // The light theme gets the transparent layout and any other theme the black one. Only
        // goto_setting_layout gets a click handler, so a tap anywhere else fires the content
        // intent.
        boolean isLight = ThemeUtils.isLightTheme();
        int resId = isLight ? R.layout.search_notification_view_transparent : R.layout.notification_search_view_black;
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                resId);
        remoteViews.setOnClickPendingIntent(R.id.goto_setting_layout, helpIntent);
        return remoteViews;
    }

    /**
     * Removes the notification that showSearchNotification posted.
     */
    public static void cancelSearchNotification() {
        Context context = KApplication.getInstance().getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1001);
    }
}
