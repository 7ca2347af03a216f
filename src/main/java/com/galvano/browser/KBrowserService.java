/*
 * Runs the download engine and relays between it and the browser screens. Start commands carry
 * download operations and setting values; results go back as broadcasts on one action, told apart
 * by xpdownloader_broadcast_type, or as intents that open BrowserActivity. onCreate starts a
 * looper thread, binds the assistant below Android N, registers the download receiver, gives
 * DownloadService a shared DownloadNotifier observer and links NetStatusDispatcher to
 * DownloadService. Setting values sent by the main process land in the public static state fields.
 * Each non-null start command ends by pushing a daily copy-to-open alarm a full day ahead.
 */
package com.galvano.browser;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.dralelix.info.AppInfo;
import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.android.settings.NativeSettings;
import com.galvano.browser.env.EnvInitializer;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.service.CopyToOpenService;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.browser.utils.Logger;
import com.galvano.download_refactor.DownloadManagerImp;
import com.galvano.download_refactor.DownloadStatusNotificationReceiver;
import com.galvano.download_refactor.DownloadThreadConfig;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.Request;
import com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist;
import com.galvano.download_refactor.netstatus_manager.NetStatusDispatcher;
import com.galvano.download_refactor.notification.DownloadNotifier;
import com.galvano.log.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import kk.cc.antivirus.common.utils.NetworkUtils;

import org.chromium.base.ApiCompatibilityUtils;

public class KBrowserService extends Service {
    private static KBrowserService instance = null;
    private Context appContext;

    public static String copyToOpenUrl = "";
    /**
     * The state fields read -1 until a matching SET_ action arrives: the main process's settings
     * as this process sees them (BrowserSettings reads them here). The flags are 1 or 0,
     * maxDownloadFileNum a count.
     */
    public static int joinMeState = -1;
    public static int normalExitState = -1; // when normal exit the state will set 1
    public static int copyToOpenState = -1;
    public static int wifiDownloadOnly = -1;
    public static int maxDownloadFileNum = -1;
    public static int downloadToastShow = -1;
    public static int downloadToastShowResetEnable = -1;
    public static int spareState = -1;
    
    /**
     * Most recent url of each file kind, set by the setLatest methods and sent by
     * broadcastPostUiFinish. UPDATE_POST_UI_FINISH resets each one to empty after sending.
     */
    private String latestImage = "";
    private String latestVideo = "";
    private String latestOtherFile = "";

    /**
     * Looper of the service_handler thread, kept so onDestroy can quit it.
     */
    private volatile Looper serviceLooper;
    /**
     * Non-null only between bindAssistant and onServiceConnected, which unbinds and clears it.
     */
    private AssistantConnection assistantConnection; // KBrowserServiceAssistant

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DownloadStatusNotificationReceiver downloadReceiver = new DownloadStatusNotificationReceiver();

    // One per process; DownloadService ignores a second add of the same observer.
    private static DownloadNotifier downloadNotifier;
    
    /**
     * The pid serves as the id for both foreground calls, so the service and the assistant post
     * under the same notification id.
     */
    private final int foregroundNotificationId = android.os.Process.myPid();

    /**
     * Set in onCreate, and null before the service is first created.
     */
    public static KBrowserService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        instance = this;

        // getLooper waits until the new thread has its looper, so serviceLooper is non-null once
        // this returns.
        HandlerThread thread = new HandlerThread("service_handler");
        thread.start();
        serviceLooper = thread.getLooper();

        DebugLog.initLoggerAsync();


        // Below Android N this binds the assistant, and the binding's callback moves this service
        // to the foreground.
        bindAssistant();
        downloadReceiver.register(this);
        DownloadService.getInstance().init(appContext);
        if (downloadNotifier == null) {
            downloadNotifier = new DownloadNotifier();
        }
        DownloadService.getInstance().addObserver(downloadNotifier);
        // Network-status events are dispatched on TaskExecutor.getHandler(2) and forwarded to
        // DownloadService, which is added as a delegate.
        NetStatusDispatcher.getInstance().init(appContext, TaskExecutor.getHandler(2));
        NetStatusDispatcher.getInstance().addDelegate(DownloadService.getInstance());

    }

    public void bindAssistant() {
        // Returns at once on Android N and later, so the assistant path runs only on older
        // versions. BIND_AUTO_CREATE creates the assistant if it is not already running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return;
        }

        if (assistantConnection == null) {
            assistantConnection = new AssistantConnection();
        }

        Intent bindIntent = new Intent(this, KBrowserServiceAssistant.class);
        bindService(bindIntent, assistantConnection, BIND_AUTO_CREATE);
    }

    /**
     * Builds a notification that sets only the small icon, then attaches the tap intent to the
     * built object. The intent opens BrowserActivity with START_INTENT_TYPE 7, the value
     * openBrowserHome also sends, and CLEAR_TOP reuses an existing instance. FLAG_UPDATE_CURRENT
     * refreshes the extras of an earlier pending intent with request code 0, and newer Android
     * versions require a mutability flag such as FLAG_IMMUTABLE.
     */
    private Notification buildForegroundNotification() {
        Notification.Builder notificationBuilder = new Notification.Builder(this.getApplicationContext());
        notificationBuilder.setSmallIcon(R.drawable.logo);

        Notification notification = ApiCompatibilityUtils.getNotification(notificationBuilder);

        Intent notificationIntent = new Intent(this.getApplicationContext(),
                BrowserActivity.class);
        notificationIntent.putExtra("START_INTENT_TYPE", 7);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notification.contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.when = System.currentTimeMillis();

        return notification;
    }

    /**
     * One-shot connection: after the first connect it unbinds itself and clears the field, so a
     * later bindAssistant creates a new one.
     */
    private class AssistantConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.showLog("KBrowserService", "KBrowserService: onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugLog.showLog("KBrowserService", "KBrowserService: onServiceConnected");
            try {
                KBrowserServiceAssistant assistant = ((KBrowserServiceAssistant.LocalBinder) service).getService();

                // Both services enter the foreground under the same notification id. The
                // assistant's stopForeground(true) then removes the notification posted under that
                // id.
                KBrowserService.this.startForeground(foregroundNotificationId, buildForegroundNotification());

                assistant.startForeground(foregroundNotificationId, buildForegroundNotification());
                assistant.stopForeground(true);
            } catch (Exception e) {
                DebugLog.log("KBrowserService", e.toString());
            }

            // Unbinds whether or not the foreground calls succeeded.
            KBrowserService.this.unbindService(assistantConnection);
            assistantConnection = null;
        }
    }

    /**
     * Values of the last status broadcast actually sent, used to drop repeats. The -1 defaults
     * match no real id, status or reason.
     */
    private long lastBroadcastTime;
    private long lastBroadcastId = -1;
    private int lastBroadcastStatus = -1;
    private int lastBroadcastReason = -1;

    // broadcast
    public void broadcastDownloadStatus(long id, int status, int download_error_reasann) {
        // Example: status 2 for id 5 is sent at t=1000. The same values at t=1150 (diff 150) are
        // dropped and at t=1250 are sent. A different status at t=1150 goes out at once.
        long now = System.currentTimeMillis();
        long diff = now - lastBroadcastTime;
        // Only a repeat of the last status within 200 ms is dropped; a new status always goes out.
        if (diff > 200 || id != lastBroadcastId || status != lastBroadcastStatus
                || download_error_reasann != lastBroadcastReason) {
            // Updated only when a broadcast goes out, so dropped repeats do not push the 200 ms
            // window forward.
            lastBroadcastTime = now;
            lastBroadcastId = id;
            lastBroadcastStatus = status;
            lastBroadcastReason = download_error_reasann;
            Intent intent = new Intent();

            intent.putExtra("xpdownloader_broadcast_type", 1);
            intent.putExtra("xpdownloader_id", id);
            intent.putExtra("xpdownloader_status", status);
            intent.putExtra("download_reason", download_error_reasann);

            intent.setAction("xpdownloader_action_broadcast");
            // setPackage limits delivery to receivers in this app's package.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

    }

    // broadcast
    public void broadcastProgress(long id, long current_bytes, long total_bytes,
                                  long speed_bytes) {
        // Sent on every call with no throttling, unlike status broadcasts. Type 2 tells receivers
        // to read the byte extras.
        Intent intent = new Intent();
        intent.putExtra("xpdownloader_broadcast_type", 2);
        intent.putExtra("xpdownloader_id", id);
        intent.putExtra("xpdownloader_current_bytes", current_bytes);
        intent.putExtra("xpdownloader_total_bytes", total_bytes);
        intent.putExtra("xpdownloader_speed_bytes", speed_bytes);

        intent.setAction("xpdownloader_action_broadcast");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Answers GET_DOWNLOAD_TASK_NUM and echoes the caller's flag back in
     * xpdownloader_task_count_param1.
     */
    private void broadcastTaskCount(long running_task_count, boolean start_kbrowser_if_need) {
        Intent intent_count = new Intent();
        intent_count.putExtra("xpdownloader_broadcast_type", 3);
        intent_count.putExtra("xpdownloader_task_count", running_task_count);
        intent_count.putExtra("xpdownloader_task_count_param1", start_kbrowser_if_need);

        intent_count.setAction("xpdownloader_action_broadcast");
        sendBroadcast(intent_count);
    }

    /**
     * Type 4 carries the add result ret, the id and the item as a Serializable in the extras
     * bundle.
     */
    public void broadcastItemAdded(boolean ret, long id, DownloadInfo item) {
        Intent intent = new Intent();
        intent.putExtra("xpdownloader_broadcast_type", 4);
        intent.putExtra("xpdownloader_item_add_ret", ret);
        intent.putExtra("xpdownloader_id", id);
        Bundle b = new Bundle();
        b.putSerializable("xpdownloader_item_info", item);
        intent.putExtras(b);

        intent.setAction("xpdownloader_action_broadcast");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Type 5 carries the given string as the destination path extra.
     */
    public void broadcastDestPath(String url) {
        Intent intent = new Intent();
        intent.putExtra("xpdownloader_broadcast_type", 5);
        intent.putExtra("xpdownloader_dest_path", url);
        intent.setAction("xpdownloader_action_broadcast");
        sendBroadcast(intent);
    }

    /**
     * Each open method starts BrowserActivity by class name and tells it what to do only through
     * START_INTENT_TYPE (1 here) plus extras. FLAG_ACTIVITY_NEW_TASK is needed because appContext
     * is not an activity.
     */
    public void openFileFromNotify(boolean fromNotify, DownloadInfo item) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(),
                "com.galvano.browser.screen.BrowserActivity"));
        i.putExtra("open_file_from_notify", fromNotify);
        Bundle b = new Bundle();
        b.putSerializable("xpdownloader_item_info", item);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("START_INTENT_TYPE", 1);
        appContext.startActivity(i);
    }

    /**
     * Same pattern as openFileFromNotify, with type 2 and the item.
     */
    public void openDownloadItem(DownloadInfo item) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(),
                "com.galvano.browser.screen.BrowserActivity"));
        Bundle b = new Bundle();
        b.putSerializable("xpdownloader_item_info", item);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("START_INTENT_TYPE", 2);
        appContext.startActivity(i);
    }

    /**
     * Same pattern, with type 3 and the item.
     */
    public void openDownloadItemInfo(DownloadInfo item) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(),
                "com.galvano.browser.screen.BrowserActivity"));
        Bundle b = new Bundle();
        b.putSerializable("xpdownloader_item_info", item);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("START_INTENT_TYPE", 3);
        appContext.startActivity(i);
    }

    /**
     * Sends only the id, boxed as a Serializable Long under xpdownloader_item_id, with type 4.
     */
    public void openDownloadById(long id) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(),
                "com.galvano.browser.screen.BrowserActivity"));
        Bundle b = new Bundle();
        b.putSerializable("xpdownloader_item_id", id);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("START_INTENT_TYPE", 4);
        appContext.startActivity(i);
    }

    /**
     * Same pattern, with type 5 and the item.
     */
    public void openDownloadItemFolder(DownloadInfo item) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(),
                "com.galvano.browser.screen.BrowserActivity"));
        Bundle b = new Bundle();
        b.putSerializable("xpdownloader_item_info", item);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("START_INTENT_TYPE", 5);
        appContext.startActivity(i);
    }

    /**
     * Same pattern, with type 6 and the item.
     */
    public void openDownloadItemDetail(DownloadInfo item) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(),
                "com.galvano.browser.screen.BrowserActivity"));
        Bundle b = new Bundle();
        b.putSerializable("xpdownloader_item_info", item);
        i.putExtras(b);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("START_INTENT_TYPE", 6);
        appContext.startActivity(i);
    }

    /**
     * Type 7 with no extras, the same value the foreground notification sends.
     */
    public void openBrowserHome() {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(),
                "com.galvano.browser.screen.BrowserActivity"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("START_INTENT_TYPE", 7);
        appContext.startActivity(i);
    }

    /**
     * Settings live in the main process: BrowserActivity removes the key there (START_INTENT_TYPE 14).
     */
    public void removePreference(String key) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(), "com.galvano.browser.screen.BrowserActivity"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("START_INTENT_TYPE", 14);
        i.putExtra("put_key", key);
        appContext.startActivity(i);
    }

    /**
     * Opens the string as ACTION_VIEW data on BrowserActivity. Uri.parse does not validate it, so
     * any text is passed on.
     */
    public void openBrowserWithKey(String url) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(appContext.getPackageName(), "com.galvano.browser.screen.BrowserActivity"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(Intent.ACTION_VIEW);
        i.setData(android.net.Uri.parse(url));
        appContext.startActivity(i);
    }    

    /**
     * True exactly when NativeSettings reports enabled. UPLOAD_APP_EXIST stops the service when
     * this is false.
     */
    private boolean hasActiveBrowser() {
        NativeSettings settings = NativeSettings.getInstance(appContext);
        if (settings.isEnabled()) {
            return true;
        }

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is logged and the start ends with START_NOT_STICKY, without rescheduling
        // the alarm.
        if (intent == null) {
            Logger.warn("KBrowserService", "Abnormal case: intent is null from onStartCommand...");

            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // Actions are matched by string equality. SEND_CRASH_LOG does nothing here but still
        // reaches the alarm reschedule.
        if ("SEND_CRASH_LOG".equals(action)) {
        } else if ("com.galvano.intent.action.copy_to_open".equals(action)) {
            // The CopyToOpenService is created and started once per service instance, and later
            // copy-to-open starts only refresh it. Each one also sends ALARM_EVENT to this
            // package.
            if (copyToOpenService == null) {
                copyToOpenService = new CopyToOpenService(this);
                copyToOpenService.start();
            }
            if (copyToOpenService != null) {
                copyToOpenService.refresh();
            }
            sendBroadcast(new Intent("com.privacy.fast.xpdownloader.action.ALARM_EVENT").setPackage(getPackageName()));
        } else if ("UPLOAD_APP_EXIST".equals(action)) {
            // browsing_time is built as three digits: 2, 1, then 1 when the clipboard has content
            // and 2 otherwise, giving "211" or "212". After reporting, the service stops itself if
            // NativeSettings is not enabled.
            ClipboardUtil.init(this);
            boolean hasLink = ClipboardUtil.hasClipboardContent(appContext);
            HashMap<String, String> infoMap = new HashMap<>();
            infoMap.put("action", "3");
            infoMap.put("source", "0");
            StringBuilder sb = new StringBuilder();
            sb.append(2);
            sb.append(1);
            if (hasLink) {
                sb.append(1);
            } else {
                sb.append(2);
            }
            infoMap.put("browsing_time", sb.toString());
            infoMap.put("others_site", "0");
            infoMap.put("scrollpixel", "0");
            infoMap.put("scrollpercentage", "0");
            Analytics.report("xpbrowser_active", infoMap, true);

            if (!hasActiveBrowser()) {
                stopSelf();
            }
        } else if ("START_DOWNLOAD_FILE".equals(action)) {
            // A missing request parcel means nothing is started.
            Request request = intent.getParcelableExtra("xpdownloader_request");

            if (request != null) {
                DownloadService.getInstance().startDownload(request);
            }
        } else if ("RESUME_DOWNLOAD".equals(action)) {
            // The id commands read -1 as "no id" and do nothing, except PAUSE_DOWNLOAD, which
            // pauses every download instead.
            long id = intent.getLongExtra("xpdownloader_id", -1L);
            if (id != -1L) {
                DownloadService.getInstance().resumeDownload(id);
            }
        } else if ("PAUSE_DOWNLOAD".equals(action)) {
            long id = intent.getLongExtra("xpdownloader_id", -1L);
            if (id != -1L) {
                DownloadService.getInstance().pauseDownload(id);
            } else {
                DownloadService.getInstance().pauseAllDownloads();
            }
        } else if ("DELETE_DOWNLOAD".equals(action)) {
            // The array is passed as received, null when the extra is missing. Files are kept
            // unless xpdownloader_delete_file is true.
            long[] ids = intent.getLongArrayExtra("xpdownloader_id");
            boolean del_file = intent.getBooleanExtra("xpdownloader_delete_file", false);
            DownloadService.getInstance().deleteDownloads(ids, del_file);
        } else if ("RESTART_DOWNLOAD".equals(action)) {
            long id = intent.getLongExtra("xpdownloader_id", -1L);
            if (id != -1L) {
                DownloadService.getInstance().restartDownload(id);
            }
        } else if ("UNINIT_DOWNLOAD".equals(action)) {
            DownloadService.getInstance().uninit();
        } else if ("GET_DOWNLOAD_TASK_NUM".equals(action)) {
            // The count arrives through a callback, so the broadcast goes out whenever
            // DownloadService calls back. The flag is final so the anonymous class can capture it.
            final boolean start_kbrowser_if_need = intent.getBooleanExtra("xpdownloader_task_count_param1", false);
            DownloadService.getInstance().getRunningCount(new DownloadManagerImp.IGetRunningCount() {
                @Override
                public void onRunningCount(long count) {
                    broadcastTaskCount(count, start_kbrowser_if_need);
                }
            });
        } else if ("CLEAR_DOWNLOAD_NOTIFY".equals(action)) {
            DownloadNotifier.cancelAllNotifications();
        } else if ("UPDATE_DOWNLOAD_COUNT".equals(action)) {
            // Uses 3 threads when the extra is absent.
            int count = intent.getIntExtra("xpdownloader_thread_count", 3);
            DownloadThreadConfig.setThreadCount(count);
        } else if ("UPDATE_POST_UI_FINISH".equals(action)) {
            // The summary is sent first and only then reset, so it covers the items gathered since
            // the last reset. The reset runs even when no network let the summary go out.
            broadcastPostUiFinish();
            if (itemTypes != null) {
                itemTypes.clear();
            }
            itemCount = 0;
            latestImage = "";
            latestVideo = "";
            latestOtherFile = "";
        } else if ("SET_CHANNEL".equals(action)) {
            // A missing UTM_SOURCE leaves the channel unchanged.
            String channel = intent.getStringExtra("UTM_SOURCE");
            if (channel != null) {
                EnvInitializer.setChannel(channel);
            }
        } else if ("SET_CHANNEL".equals(action)) { // never reached, same action as above
            String channel = intent.getStringExtra("UTM_SOURCE"); 
            if (channel != null) {
                EnvInitializer.setChannel(channel);
            }
        } else if ("SET_JOIN_ME".equals(action)) {
            // The SET_ flags default to true when put_value is missing, which stores 1.
            joinMeState = intent.getBooleanExtra("put_value", true) == true ? 1 : 0; // 1 is join me
        } else if ("SET_NORMAL_EXIT".equals(action)) {
            normalExitState = intent.getBooleanExtra("put_value", true) == true ? 1 : 0; // 1 is NORMAL exit
        } else if ("SET_COPY_TO_OPEN".equals(action)) {
            copyToOpenState = intent.getBooleanExtra("put_value", true) == true ? 1 : 0;
        } else if ("SET_WIFI_DOWNLOAD_STATUS".equals(action)) {
            wifiDownloadOnly = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        } else if ("SET_DOWNLOAD_COUNT".equals(action)) {
            // Stores the value for readers of maxDownloadFileNum and applies it as the thread
            // count. Defaults to 3.
            maxDownloadFileNum = intent.getIntExtra("put_value", 3);
            DownloadThreadConfig.setThreadCount(maxDownloadFileNum);
        } else if ("SET_ALLOW_MOBILE_DOWNLOAD_URL".equals(action)) {
            // Adds the url to the mobile-network whitelist only when it is present.
            String url = intent.getStringExtra("put_value");
            if (url != null) {
                MobileUrlWhitelist.getInstance().addUrl(appContext, url);
            }
        } else if ("modify_notification".equals(action)) {
            // A file of a download was renamed in the main process: the list is read again.
            long id = intent.getLongExtra("put_value", -1L);
            // A missing id (-1) skips the reload. Otherwise the id is not used beyond this check.
            if (id != -1L) {
                DownloadService.getInstance().loadTasks();
            }
        } else if("SET_CRASH_REPORT_WEBVIEW_VERSOIN".equals(action)) {
            // Hands the WebView version string, which may be null, to AppInfo, built with this
            // service's instance.
            String webviewVersion = intent.getStringExtra("crash_webview_version"); 
            AppInfo.getInstance(getInstance()).setWebViewVersion(webviewVersion);
        } else {
            // Unknown actions are only logged but still reach the alarm reschedule.
            Logger.warn("KBrowserService", "Unknown action: " + action);
        }

        // Runs after every non-null command, so each one pushes the daily alarm a full day ahead.
        scheduleAlarm();
        // ask the system to redeliver the intent if the service gets killed
        return START_REDELIVER_INTENT;
    }
    
    public void broadcastPostUiFinish() {
        // Sends only when NetworkUtils reports a network. Type 7 carries the gathered types, their
        // count and the latest url of each kind.
        if (NetworkUtils.isNetworkAvailable(appContext)) {
            Intent intent = new Intent();
            intent.putExtra("xpdownloader_broadcast_type", 7);
            intent.putStringArrayListExtra("xpdownloader_item_type", itemTypes);
            intent.putExtra("xpdownloader_item_num", itemCount);
            intent.putExtra("xpdownloader_lastest_image", latestImage);
            intent.putExtra("xpdownloader_lastest_video", latestVideo);
            intent.putExtra("xpdownloader_lastest_other_file", latestOtherFile);
            intent.setAction("xpdownloader_action_broadcast");
            sendBroadcast(intent);
        }
    }

    /**
     * Filled by addItemType with itemCount, and both are cleared by UPDATE_POST_UI_FINISH.
     */
    private ArrayList<String> itemTypes = new ArrayList<>();
    private int itemCount;
    
    public void addItemType(String url) {
        // Each call adds one to the count and appends the url, duplicates included. After three
        // calls itemCount is 3 and the list holds three entries.
        itemCount++;
        if (itemTypes != null) {
            itemTypes.add(url);
        }
    }
    
    /**
     * Each latest setter overwrites the previous value, so only the last url before the next
     * summary is reported.
     */
    public void setLatestImage(String url) {
        latestImage = url;
    }
    
    public void setLatestVideo(String url) {
        latestVideo = url;
    }
    
    public void setLatestOtherFile(String url) {
        latestOtherFile = url;
    }

    /**
     * Sends the copy-to-open action to this service, creating the service if needed. A null
     * context does nothing.
     */
    public static final void startCopyToOpen(Context context) {
        if (context != null) {
            Intent intent = new Intent("com.galvano.intent.action.copy_to_open");
            intent.setClass(context, KBrowserService.class);
            context.startService(intent);
        }
    }
    
    /**
     * stopService matches by component, so this stops the whole KBrowserService, not only
     * copy-to-open.
     */
    public static final void stopCopyToOpen(Context context) {
        if (context != null) {
            Intent intent = new Intent("com.galvano.intent.action.copy_to_open");
            intent.setClass(context, KBrowserService.class);
            context.stopService(intent);
        }
    }
    
    /**
     * Removing before adding keeps one registration when enable is called repeatedly. Copy-to-open
     * starts at once only when NativeSettings is enabled.
     */
    public static final void setCopyToOpenEnabled(Context context, boolean enabled) {
        if (enabled) {
            // One listener per process, built with the first context passed in and kept in a
            // static field.
            if (copyToOpenListener == null) {
                copyToOpenListener = new CopyToOpenListener(context);
            }
            NotificationService.getInstance().removeListener(NotificationService.SETTING_CHANGED, copyToOpenListener);
            NotificationService.getInstance().addListener(NotificationService.SETTING_CHANGED, copyToOpenListener);
            
            NativeSettings settings = NativeSettings.getInstance(context);
            if (settings.isEnabled()) {
                KBrowserService.startCopyToOpen(context);
            }
        } else {
            NotificationService.getInstance().removeListener(NotificationService.SETTING_CHANGED, copyToOpenListener);
        }
    }
    
    /**
     * Created on the first copy-to-open command and released in onDestroy.
     */
    CopyToOpenService copyToOpenService;
    public static CopyToOpenListener copyToOpenListener;
    
    /**
     * Reacts only to SETTING_CHANGED with source copy_to_open_status, casting the extra to
     * Boolean. True starts copy-to-open, and false stops the service.
     */
    static class CopyToOpenListener implements NotificationService.Listener {
        private Context context;
        CopyToOpenListener(Context context) {
            this.context = context;
        }
        
        @Override
        public void notify(int id, java.lang.Object source, java.lang.Object extra) {
            if (id == NotificationService.SETTING_CHANGED) {
                if ("copy_to_open_status".equals(source)) {
                    boolean enabled = ((Boolean)extra).booleanValue();
                    if (enabled) {
                        KBrowserService.startCopyToOpen(context);
                    } else {
                        KBrowserService.stopCopyToOpen(context);
                    }
                }
            }
        }
    }

    /**
     * Cancelling first leaves a single alarm for this pending intent. The first fire is one day
     * after now and then repeats daily, so a call at 08:00 first fires at 08:00 the next day.
     * Since API 19 repeating alarms are inexact. Any exception is swallowed.
     */
    public void scheduleAlarm() {
        try {
            Intent intent = new Intent("com.galvano.intent.action.copy_to_open");
            intent.setClass(this, KBrowserService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            long firstTime = System.currentTimeMillis();
            // repeat once a day
            long updateTime = 1000 * 60 * 60 * 24;
            firstTime = firstTime + updateTime;
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, updateTime, pendingIntent);
        } catch (Exception e) {
            // ignored
        }
    }
    
    /**
     * Returning null makes the service unbindable, so it is driven only by start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Undoes onCreate in reverse: the network-status receiver, the download receiver, the
        // copy-to-open service if it was created, then the looper thread.
        NetStatusDispatcher.getInstance().release();
        downloadReceiver.unregister(this);
        if (copyToOpenService != null) {
            copyToOpenService.release();
        }
        if (serviceLooper != null) {
            serviceLooper.quit();
        }
    }
}
