/*
 * Observes download tasks and mirrors each one in a custom RemoteViews notification, posted under
 * the task id plus 0x1000. Status changes and progress callbacks both look the task up in
 * DownloadService and build a fresh notification with buildNotification. They then fill its title,
 * detail line, status icon and one of three progress bars, and post it; both return early while
 * the download-toast setting is on. Two per-instance maps carry state between callbacks:
 * lastWhenById keeps a task's notification timestamp across progress posts, and speedHistoryById
 * holds up to five speed samples for the remaining-time estimate. The task list from
 * onTaskListUpdated sits in a static field, so cancelAllNotifications can clear every task listed
 * there.
 */
package com.galvano.download_refactor.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.collect.Maps;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.downloadstat.DownloadNotificationStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.download_refactor.DownloadDirectory;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadInitializer;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.DownloadTask;
import com.galvano.download_refactor.StorageChecker;
import com.galvano.download_refactor.dinterface.IDownloadObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.chromium.base.ApiCompatibilityUtils;

public class DownloadNotifier implements IDownloadObserver {

    /**
     * Shared by all instances and set once in the static initializer from the application context,
     * so KApplication must already have an instance when this class is first loaded.
     */
    static NotificationManager notificationManager;
    /**
     * Static, so whichever instance last received onTaskListUpdated supplies the list that
     * cancelAllNotifications walks.
     */
    private static ArrayList<DownloadInfo> downloadInfos;
    /**
     * True when the build host string contains either listed ROM name; buildNotification then uses
     * the system download icons instead of the app logo.
     */
    private static final boolean isCustomRom = Build.HOST != null
            && (Build.HOST.toLowerCase().contains("cyanogenmod") || Build.HOST.toLowerCase()
            .contains("exodus"));
    /**
     * Maps a task id, written as a decimal string, to the `when` timestamp its notification keeps;
     * set on progress and status-2 posts, removed in onTasksRemoved.
     */
    private final HashMap<String, Long> lastWhenById = Maps.newHashMap();

    static {
        Context context = KApplication.getInstance().getApplicationContext();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Context context = KApplication.getInstance().getApplicationContext();


    /**
     * Each task's recent speed samples, used for its remaining-time estimate. A task's list is
     * cleared on each of its status changes.
     */
    private final HashMap<Long, LinkedList<Long>> speedHistoryById = new HashMap<>();

    public DownloadNotifier() {
    }

    /**
     * Always returns null; this observer keeps no task objects of its own.
     */
    @Override
    public DownloadTask getTaskInfo(long downloadId) {
        return null;
    }

    @Override
    public void onTaskListUpdated(ArrayList<DownloadInfo> downloadInfos) {
        this.downloadInfos = downloadInfos;
    }

    /**
     * Binds a tap on the file icon to an onclick broadcast carrying the task id. The id is also
     * the request code, and FLAG_UPDATE_CURRENT makes each task reuse one PendingIntent with its
     * extras refreshed.
     */
    private void setClickIntent(Notification notification, DownloadInfo info) {
        Intent textIntent = new Intent();
        textIntent.setAction("com.galvano.intent.action.download_nofity_onclick");
        textIntent.putExtra("download_notification_status_key_id",
                (int) info.id);
        PendingIntent textPendingIntent =
                PendingIntent.getBroadcast(context, (int) info.id, textIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.contentView.setOnClickPendingIntent(R.id.download_notify_icon,
                textPendingIntent);
    }

    @Override
    public void onTaskCompleted(boolean isComplete, long taskId, DownloadInfo downloadInfo) {
        // A null info is ignored: no notification is posted and no stats are logged.
        if (downloadInfo == null) return;
        // Reuses the status-change path with the info's own status and reason, so a task with
        // status 8 gets the completed layout.
        onTaskStatusChanged(taskId, downloadInfo.status, downloadInfo.reason);
        DownloadNotificationStats.logDownloadNotification(1);
    }

    public static void cancelNotification(long id) {
        // Must use the same id mapping as notify, otherwise the posted notification would not be
        // found.
        notificationManager.cancel(toNotificationId(id));
    }

    public static void cancelAllNotifications() {
        // Does nothing until onTaskListUpdated has supplied a list; null entries are skipped.
        if (downloadInfos != null) {
            for (DownloadInfo info : downloadInfos) {
                if (info != null) cancelNotification(info.id);
            }
        }
    }

    @Override
    public void onTasksRemoved(boolean deleteFiles, long[] taskIds) {
        // The string key matches how lastWhenById is keyed; dropping it means a later task with
        // the same id starts with a fresh timestamp.
        for (long id : taskIds) {
            notificationManager.cancel(toNotificationId(id));
            String idStr = Long.toString(id);
            if (lastWhenById.containsKey(idStr)) {
                lastWhenById.remove(idStr);
            }

        }
    }

    @Override
    public void onTaskStatusChanged(long taskId, int status, int errorStyle) {
        // While the setting reports that download toasts are shown, no notification is built or
        // posted.
        if (BrowserSettings.getInstance().isDownloadToastShown()) return;
        // Reads the task from DownloadService rather than trusting the caller's arguments; an
        // unknown id posts nothing.
        DownloadInfo info = DownloadService.getInstance().getTask(taskId);
        if (info == null) return;
        // Every status starts from a fresh notification whose title, small icon and default click
        // intents are already set.
        Notification notification = buildNotification(info);
        setFileIcon(notification, info);
        // Clearing here restarts this task's speed average after each status change.
        synchronized (this) {
            speedHistoryById.remove(taskId);
        }

        // Only statuses 1, 2, 4, 8 and 16 are posted. Any other status returns here, after the
        // speed history has already been cleared.
        switch (status) {
            case 1:
                setWaitingState(notification, info);
                break;
            // Status 4 shows the start icon with the error bar. setStopText then picks the title
            // and, for styles 12, 13 and 1006, swaps the icon to danger (7).
            case 4:
                setActiveProgress(notification, info);
                setStopText(notification, info, errorStyle);
                break;
            // Status 16 shows the danger icon, the byte progress and the error bar; setFailText
            // then sets a title matching the error style.
            case 16:
                setDownloadingState(notification, info);
                setFailText(notification, errorStyle);
                break;
            case 8:
                setCompletedState(notification, info.virusStatus, taskId, info);
                break;
            // Status 2 shows the running bar. Reason 3 shows the pause-in-progress title with icon
            // 4, which falls to the start drawable, and keeps the byte progress visible. Any other
            // reason shows the speeding title with the pause drawable and hides the detail line.
            case 2:
                setProgressBars(notification, 2, (int) info.getProgress(), false);
                if (info.reason != 3) {
                    setStatusIcon(notification, View.VISIBLE, 2);
                    setTitleText(notification, View.VISIBLE, context.getString(R.string
                            .download_detail_speeding), R.color.notification_text_color);
                    setDetailText(notification, View.GONE, DownloadInitializer.formatProgress
                            (info.totalBytes, info.currentBytes), R.color.notification_text_color);
                } else {
                    setStatusIcon(notification, View.VISIBLE, 4);
                    setTitleText(notification, View.VISIBLE, context.getString(R.string
                            .download_detail_pause_conducting), R.color.notification_text_color);
                    setDetailText(notification, View.VISIBLE, DownloadInitializer.formatProgress
                            (info.totalBytes, info.currentBytes), R.color.notification_text_color);
                }
                // Overwrites any stored timestamp with this post's, so later progress updates
                // reuse the new one.
                long whens = notification.when;
                String idStr = Long.toString(taskId);
                lastWhenById.put(idStr, whens);
                break;
            default:
                return;
        }
        notificationManager.notify(toNotificationId(info.id), notification);
    }

    @Override
    public void onTaskProgress(long taskId, long cur, long total, long speed) {
        if (BrowserSettings.getInstance().isDownloadToastShown()) return;
        String idStr = Long.toString(taskId);
        DownloadInfo info = DownloadService.getInstance().getTask(taskId);
        if (info == null) return;
        Notification notification = buildNotification(info);
        // Writes the reported counts into the task's DownloadInfo, which updateProgressText then
        // reads for the remaining bytes and progress.
        info.currentBytes = cur;
        info.totalBytes = total;
        updateProgressText(notification, info, speed);

        // The first progress post for a task stores its build time and later posts reuse it, so
        // `when` stays fixed until a status-2 post or a removal changes it.
        if (lastWhenById.containsKey(idStr)) {
            notification.when = lastWhenById.get(idStr);
        } else {
            long whens = notification.when;
            idStr = Long.toString(taskId);
            lastWhenById.put(idStr, whens);
        }
        notificationManager.notify(toNotificationId(info.id), notification);
    }

    @SuppressLint("DefaultLocale")
    private static String formatSpeed(long speed) {

        // Thresholds are 1000 of each unit, not 1024. For example, 1000 B/s prints as 1KB/s
        // (1000/1024 rounds to 1), and 1,500,000 B/s prints as 1.4MB/s (1,500,000/1,048,576).
        if (speed < 1000) return speed + "B/s";
        if (speed < 1024 * 1000) return String.format("%.0fKB/s", (double) speed / (1024));
        if (speed < 1024 * 1024 * 1000)
            return String.format("%.1fMB/s", (double) speed / (1024 * 1024));
        else return String.format("%.2fGB/s", (double) speed / (1024 * 1024 * 1024));
    }

    /**
     * Keeps a sliding window of at most five samples: when five are present it drops the oldest
     * before adding. For example, samples 100, 200 and 300 plus a new 400 give (100+200+300+400)/4
     * = 250. A mean of zero or less falls back to the current speed.
     */
    private synchronized long averageSpeed(LinkedList<Long> speedHistory, long currSpeed) {
        if (speedHistory.size() > 4) {
            speedHistory.removeFirst();
        }
        speedHistory.add(Long.valueOf(currSpeed));
        long averageSpeed = 0;
        for (Long speed : speedHistory) {
            averageSpeed += speed;
        }
        long result = averageSpeed / speedHistory.size();
        return result <= 0 ? currSpeed : result;
    }

    /**
     * Styles 12, 13 and 1006 use the warning color, hide the detail line and set the danger icon;
     * any other style shows the plain pause title. The values 12, 13 and 1006 are among the codes
     * DownloadErrorCodes produces.
     */
    private String setStopText(Notification notification, DownloadInfo info, int errorStyle) {
        String text;
        switch (errorStyle) {
            case 12:
                text = context.getResources()
                        .getString(R.string.download_detail_stop_no_connectivity);
                setTitleText(notification, View.VISIBLE, text,
                        R.color.notification_icon_malware_color);
                setDetailText(notification, View.GONE, "", R.color.notification_text_color);
                setStatusIcon(notification, View.VISIBLE, 7);
                break;
            case 13:
                text = context.getResources()
                        .getString(R.string.download_detail_stop_no_wifi_connectivity);
                setTitleText(notification, View.VISIBLE, text,
                        R.color.notification_icon_malware_color);
                setDetailText(notification, View.GONE, "", R.color.notification_text_color);
                setStatusIcon(notification, View.VISIBLE, 7);
                break;
            case 1006:
                text = context.getResources()
                        .getString(R.string.download_detail_space_invalid);
                setTitleText(notification, View.VISIBLE, text,
                        R.color.notification_icon_malware_color);
                setDetailText(notification, View.GONE, "", R.color.notification_text_color);
                setStatusIcon(notification, View.VISIBLE, 7);
                break;
            default:
                text = context.getResources().getString(R.string.download_detail_pause);
                setTitleText(notification, View.VISIBLE, text, R.color.notification_text_color);
                // View.GONE equals 8, so this call selects the paused bar in setProgressBars
                // rather than hiding all three.
                setProgressBars(notification, View.GONE, (int) info.getProgress(), false);
                break;
        }
        return text;
    }

    /**
     * Styles 1006 and 1008 get specific titles with the detail line hidden. Any other style shows
     * the generic fail title and leaves the detail line that setDownloadingState has just filled.
     */
    private String setFailText(Notification notification, int errorStyle) {
        String text;
        switch (errorStyle) {
            case 1006:
                text = context.getResources()
                        .getString(R.string.download_detail_space_invalid);
                setTitleText(notification, View.VISIBLE, text,
                        R.color.notification_icon_malware_color);
                setDetailText(notification, View.GONE, "", R.color.notification_text_color);
                break;
            case 1008:
                text = context.getResources()
                        .getString(R.string.download_detail_stop_cant_continue);
                setTitleText(notification, View.VISIBLE, text,
                        R.color.notification_icon_malware_color);
                setDetailText(notification, View.GONE, "", R.color.notification_text_color);
                break;
            default:
                text = context.getResources().getString(R.string.fail);
                setTitleText(notification, View.VISIBLE, text,
                        R.color.notification_icon_malware_color);
                break;
        }
        return text;
    }

    private void updateProgressText(Notification notification, DownloadInfo info, long speed) {
        long avgSpeed;
        // The list is fetched or created under the same lock that onTaskStatusChanged holds while
        // clearing the map, so a sample never lands in a list that has just been dropped.
        synchronized (this) {
            LinkedList<Long> speedHistory = speedHistoryById.get(info.id);
            if (speedHistory == null) {
                speedHistory = new LinkedList<>();
                speedHistoryById.put(info.id, speedHistory);
            }
            avgSpeed = averageSpeed(speedHistory, speed);
        }
        // The remaining-time title uses the averaged speed and turns invisible, keeping its space,
        // when the total size is unknown; the detail line below shows the raw current speed.
        setTitleText(notification, info.isTotalSizeKnown() ? View.VISIBLE : View.INVISIBLE,
                DownloadInitializer.formatRemainingTime(
                        info.totalBytes - info.currentBytes, avgSpeed),
                R.color.notification_text_color);
        setDetailText(notification, View.VISIBLE, formatSpeed(speed), R.color.notification_text_color);
        // An unknown total makes the running bar indeterminate.
        setProgressBars(notification, 2, (int) info.getProgress(), !info.isTotalSizeKnown());
        // FLAG_NO_CLEAR keeps the in-progress notification when the user clears all notifications.
        notification.flags |= Notification.FLAG_NO_CLEAR;
    }

    private void setActiveProgress(Notification notification, DownloadInfo info) {
        setStatusIcon(notification, View.VISIBLE, 1);
        setDetailText(notification, View.VISIBLE, DownloadInitializer.
                formatProgress(info.totalBytes, info.currentBytes), R.color.notification_text_color);
        setProgressBars(notification, 4, (int) info.getProgress(), false);
    }

    /**
     * Sets the text, visibility and a color resource on the title view of the custom layout;
     * setDetailText does the same for the detail line.
     */
    private void setTitleText(Notification notification, int visibility, String text, int color) {
        notification.contentView.setTextViewText(R.id.notification_text0, text);
        notification.contentView.setViewVisibility(R.id.notification_text0, visibility);
        notification.contentView.setTextColor(R.id.notification_text0, context.getResources()
                .getColor(color));
    }

    private void setDetailText(Notification notification, int visibility, String text, int color) {
        notification.contentView.setTextViewText(R.id.notification_text, text);
        notification.contentView.setViewVisibility(R.id.notification_text, visibility);
        notification.contentView.setTextColor(R.id.notification_text, context.getResources()
                .getColor(color));
    }

    /**
     * ui operations
     **/
    private void setDownloadingState(Notification notification, DownloadInfo info) {
        // Used for status 16: danger icon, byte progress and the error bar.
        setStatusIcon(notification, View.VISIBLE, 7);
        setDetailText(notification, View.VISIBLE, DownloadInitializer.formatProgress(info
                .totalBytes, info.currentBytes), R.color.notification_text_color);
        setProgressBars(notification, 4, (int) info.getProgress(), false);
    }

    private void setWaitingState(Notification notification, DownloadInfo info) {
        setStatusIcon(notification, View.VISIBLE, 2);
        setTitleText(notification, View.VISIBLE, context.getString(R.string
                .download_detail_waiting), R.color.notification_text_color);
        // The detail line is first filled with zero bytes for its visibility and color, then its
        // text is replaced with the real current byte count.
        setDetailText(notification, View.VISIBLE, DownloadInitializer.
                formatProgress(info.totalBytes, 0L), R.color.notification_text_color);
        notification.contentView.setTextViewText(R.id.notification_text, DownloadInitializer
                .formatProgress(info.totalBytes, info.currentBytes));
        // View.GONE equals 8, so this shows an indeterminate paused bar.
        setProgressBars(notification, View.GONE, 0, true);
    }

    // visibility selects the bar to show: 2 running, 8 paused, 4 error
    private void setProgressBars(Notification notification, int visibility, int progress, boolean
            indeterminate) {
        // All three bars get the same 0 to 100 progress. A visibility value matching none of 2, 8
        // or 4, such as the 1 used for completed tasks, hides all three.
        notification.contentView.setProgressBar(R.id.download_progress, 100,
                progress, indeterminate);
        notification.contentView.setViewVisibility(R.id.download_progress, visibility == 2 ?
                View.VISIBLE : View.GONE);

        notification.contentView.setProgressBar(R.id.download_progress_paused, 100,
                progress, indeterminate);
        notification.contentView.setViewVisibility(R.id.download_progress_paused, visibility == 8 ?
                View.VISIBLE : View.GONE);

        notification.contentView.setProgressBar(R.id.download_progress_error, 100,
                progress, indeterminate);

        notification.contentView.setViewVisibility(R.id.download_progress_error, visibility == 4 ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Statuses 2, 3, 6, 8 and 9 map to the pause drawable, 7 to danger and 10 to complete;
     * anything else, such as 1 or 4, keeps the start drawable.
     */
    private void setStatusIcon(Notification notification, int visibility, int status) {
        notification.contentView.setViewVisibility(R.id.icon_status, visibility);
        int id = R.drawable.download_start;
        switch (status) {
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
                id = R.drawable.download_pause;
                break;
            case 7:
                id = R.drawable.download_danger;
                break;
            case 10:
                id = R.drawable.download_complete;
                break;
        }
        notification.contentView.setImageViewResource(R.id.icon_status, id);
    }

    private void setFileIcon(Notification notification, DownloadInfo info) {
        notification.contentView.setImageViewResource(R.id.notification_download_icon,
                getFileIconResource(info));
    }

    /**
     * The MIME type decides first, and the file name is consulted only when that gives nothing or
     * "other". Type names not listed below fall back to the generic icon.
     */
    private int getFileIconResource(DownloadInfo info) {
        if (info == null) return R.drawable.icon_other;

        String fileName = info.path;
        String type = info.mimeType;
        String fileType = FileTypeUtil.getTypeByMimeType(type);
        if (TextUtils.isEmpty(fileType) || fileType.equals("other"))
            fileType = FileTypeUtil.getTypeByFileName(fileName);

        if (TextUtils.isEmpty(fileType)) return R.drawable.icon_other;

        int id = R.drawable.icon_other;
        if (fileType.equals("apk")) {
            id = R.drawable.icon_apk;
        } else if (fileType.equals("audio")) {
            id = R.drawable.icon_music;
        } else if (fileType.equals("video")) {
            id = R.drawable.icon_video;
        } else if (fileType.equals("pic")) {
            id = R.drawable.icon_pic;
        } else if (fileType.equals("doc")) {
            id = R.drawable.icon_doc;
        } else if (fileType.equals("zip")) {
            id = R.drawable.icon_zip;
        }
        return id;
    }

    @SuppressLint("DefaultLocale")
    private void setCompletedState(Notification notification, int virusStatus, long taskId,
                                   DownloadInfo info) {
        setStatusIcon(notification, View.VISIBLE, 10);
        // Value 1 matches no bar, so all three progress bars are hidden.
        setProgressBars(notification, 1, 100, true);
        String title;
        boolean isViewFile;
        // Virus statuses 3, 1 and 2 pick warning titles and colors and skip the open-file intents.
        // Only 3 also shows the delete button and hides the status icon.
        switch (virusStatus) {
            case 3:
                title = context.getString(R.string.download_viruscheck_virus_notify);
                notification.contentView.setTextColor(R.id.notification_text0, context.getResources
                        ().getColor(R.color.download_apk_malware));
                notification.contentView.setViewVisibility(R.id.notification_delete, View
                        .VISIBLE);
                notification.contentView.setViewVisibility(R.id.icon_status, View.GONE);
                isViewFile = false;
                break;
            case 1:
                title = context.getString(R.string.download_viruscheck_ad_notify);
                notification.contentView.setTextColor(R.id.notification_text0, context.getResources
                        ().getColor(R.color.download_apk_unsolicited_ad));
                isViewFile = false;
                break;
            case 2:
                title = context.getString(R.string.download_viruscheck_evilpower_notify);
                int textColor = context.getResources().getColor
                        (R.color.s_download_apk_unknown);
                notification.contentView.setTextColor(R.id.notification_text0,
                        textColor);
                isViewFile = false;
                break;
            default:
                title = context.getString(R.string.download_notify_finish);
                isViewFile = true;
                int else_textColor = context.getResources().getColor
                        (R.color.s_download_apk_unknown);
                notification.contentView.setTextColor(R.id.notification_text0,
                        else_textColor);
                break;
        }

        // setTitleText also sets the title color, so it replaces the per-status colors chosen
        // above with the normal text color.
        setTitleText(notification, View.VISIBLE, title, R.color.notification_text_color);

        long size = info.currentBytes;
        try {
            // When the total is negative, a readable file's length replaces the byte counter; for
            // example, total -1 and a 2048-byte file show 2048 bytes, formatted.
            if (info.totalBytes < 0 && !TextUtils.isEmpty(info.path)) {
                File file = new File(info.path);
                if ((file.exists() && file.canRead())) size = file.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        long doneSize = info.totalBytes >= 0 ? info.totalBytes : size;
        setDetailText(notification, View.VISIBLE, DownloadDirectory.formatSize(doneSize), R.color
                .notification_text_color);
        if (!isViewFile) {
            // Rebinds the file-icon tap to the onclick broadcast for flagged files.
            if (virusStatus == 3) {
                setClickIntent(notification, info);
            }
        } else {
            // With no path or no existing file, the method returns before the auto-cancel flag is
            // set and without attaching any open intents.
            if (info.path == null) return;
            File file = new File(info.path);
            if (!file.exists()) return;
            // Only paths ending in .apk, checked without regard to case, get a tap-to-install
            // activity intent. Its FileProvider URI uses the package name plus ".fileprovider" as
            // authority and grants read permission.
            if (info.path.toLowerCase().endsWith(".apk")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName()
                        + ".fileprovider", file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                        .FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("com.galvano.browser.DownloadTask.virus", virusStatus);
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        (int) taskId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notification.contentIntent = pendingIntent;
            }
            // For every existing file, the icon container and text area switch from the
            // open-download-activity broadcast set in buildNotification to the onclick broadcast
            // with the task id.
            Intent textIntent = new Intent();
            textIntent.setAction("com.galvano.intent.action.download_nofity_onclick");
            textIntent.putExtra("download_notification_status_key_id",
                    (int) info.id);
            PendingIntent textPendingIntent = PendingIntent.getBroadcast(context,
                    (int) info.id, textIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notification.contentView.setOnClickPendingIntent(R.id
                    .notification_icon_container, textPendingIntent);
            notification.contentView.setOnClickPendingIntent(R.id
                    .download_notify_text, textPendingIntent);
        }
        // Auto-cancel removes the finished notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    private Notification buildNotification(DownloadInfo info) {

        Notification.Builder builder = new Notification.Builder(context);
        // On Android O and later a low-importance channel is created on every build, and each
        // notification is tied to it; creating a channel whose id already exists does not add a
        // second one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build
                .VERSION_CODES.O) {
            /**创建通知渠道*/
            String channelId = "XPDownloader";
            String channelName = "XPDownloaderNotification";
            //项目频道重要程度
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            //把channel加入notificationManager中
            notificationManager.createNotificationChannel(notificationChannel);
            ///设置有那条通知哪个渠道
            builder.setChannelId(channelId);
        }
        int iconId;
        // On the listed custom ROMs the system download icon is used while the status is 2 and the
        // done icon otherwise; elsewhere the app logo is used.
        if (isCustomRom) {
            if (info.status == 2) {
                iconId = android.R.drawable.stat_sys_download;
            } else {
                iconId = android.R.drawable.stat_sys_download_done;
            }
        } else {
            iconId = R.drawable.app_logo;
        }
        builder.setSmallIcon(iconId);
        Notification notification = ApiCompatibilityUtils.getNotification(builder);
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout
                .downloader_download_notification);
        notification.contentView.setTextViewText(R.id.notification_title,
                getNotificationTitle(context.getResources(), info));
        notification.contentView.setImageViewResource(R.id.notification_icon, iconId);

        // By default a tap on the icon container or text broadcasts the action that opens the
        // download list; setCompletedState may rebind both targets.
        Intent textIntent = new Intent();
        textIntent.setAction("com.galvano.intent.action.open_download_activity");
        PendingIntent textPendingIntent = PendingIntent.getBroadcast(context,
                (int) info.id, textIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notification.contentView.setOnClickPendingIntent(R.id.notification_icon_container,
                textPendingIntent);
        notification.contentView.setOnClickPendingIntent(R.id.download_notify_text,
                textPendingIntent);
        setClickIntent(notification, info);
        // onTaskProgress may replace this with the timestamp stored in lastWhenById.
        notification.when = java.lang.System.currentTimeMillis();
        return notification;
    }

    /**
     * Returns the file name taken from the path, or an empty string when none can be derived.
     */
    private static CharSequence getNotificationTitle(Resources res, DownloadInfo info) {
        String title = StorageChecker.getFileName(info.path);
        if (!TextUtils.isEmpty(title)) return title;
        return "";
    }

    /**
     * Truncates the id to int and adds 0x1000; for example, task 5 posts as notification 4101.
     */
    private static int toNotificationId(long id) {
        return ((int) id) + 0x1000;
    }
}
