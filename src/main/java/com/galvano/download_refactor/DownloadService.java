package com.galvano.download_refactor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.ui.widget.ToastHelper;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.utils.ObserverList;
import com.galvano.download_refactor.dinterface.IDownloadObserver;
import com.galvano.download_refactor.dinterface.IInnDownloadObserver;
import com.galvano.download_refactor.netstatus_manager.ManagerUIHandler;
import com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist;
import com.galvano.download_refactor.notification.DownloadNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import kk.cc.antivirus.common.utils.NetworkUtils;

/**
 * Process-wide singleton that keeps a snapshot of tasks keyed by id and relays callbacks from
 * downloadManager to registered observers. Snapshot changes from callbacks run through postTask,
 * not on the caller's thread.
 */
public class DownloadService implements IInnDownloadObserver, ManagerUIHandler.IDelegate {

    // 是否初始化. 内部使用
    private static boolean initialized;
    // 单例
    private static DownloadService instance;

    // 观察者, 供使用者注册
    private ObserverList<IDownloadObserver> observers = new ObserverList<>();
    // 同步锁
    private byte[] lock = new byte[0];

    // 实际的下载者
    public DownloadManagerImp downloadManager = new DownloadManagerImp();

    // 记录所有任务
    private Map<Long, DownloadInfo> tasks = new ConcurrentSkipListMap<>();
    private Context context;

    /**
     * getInstance
     * @return DownloadService
     */
    public static DownloadService getInstance() {
        if (instance == null) {
            instance = new DownloadService();
        }
        return instance;
    }

    /**
     * init
     * @param context context
     */
    public void init(Context context) {
        // The last argument is true when the previous run never reached uninit, because uninit is
        // what sets the normal-exit flag to true.
        this.downloadManager.init(context, this, !BrowserSettings.getInstance().isNormalExitFlag());
        if(NetworkUtils.isMainProcess()) {
            // The flag is cleared only in the main process. If init runs in the service process,
            // the value from the previous run survives until the next init.
            BrowserSettings.getInstance().setNormalExitFlag(false);
        }
        // Set only after downloadManager.init returns, so isInitialized stays false if that call
        // throws.
        initialized = true;
        this.context = context;
    }

    /**
     * uninit
     */
    public void uninit() {
        // Written before the initialized check, so the exit flag is set even when init was never
        // called.
        BrowserSettings.getInstance().setNormalExitFlag(true);
        if(NetworkUtils.isMainProcess() && this.context != null) {
            Intent intent = new Intent("UNINIT_DOWNLOAD");
            intent.setComponent(new ComponentName(this.context, KBrowserService.class));
            this.context.startService(intent);
        }
        if (!initialized) {
            return;
        }
        // Every observer is detached before stopAll runs. Removal happens inside the
        // beginIteration/endIteration bracket because it occurs while iterating.
        synchronized (this.lock) {
            observers.beginIteration();
            Iterator<IDownloadObserver> iterator = observers.iterator();
            while (iterator.hasNext()) {
                IDownloadObserver observer = iterator.next();
                if (observer != null) {
                    observers.remove(observer);
                }
            }
            observers.endIteration();
        }
        downloadManager.stopAll();
    }

    public static boolean isInitialized() {

        return initialized;
    }

    /**
     * addObserver
     * @param observer IDownloadObserver
     */
    public void addObserver(IDownloadObserver observer) {
        if (observer != null) {
            synchronized (this.lock) {
                observers.add(observer);
            }
        }
    }

    /**
     * removeObserver
     */
    public void removeObserver(IDownloadObserver observer) {
        if (observer != null) {
            synchronized (this.lock) {
                observers.remove(observer);
            }
        }
    }

    /**
     * loadTasks: reloads the task list, which arrives through onTaskListUpdated
     * @return boolean always true, the list comes later
     */
    public boolean loadTasks() {

        return this.downloadManager.startAll();
    }

    /**
     * getTask 获取一个任务
     * @param id long
     * @return DownloadInfo, null表示没有任务
     */
    public DownloadInfo getTask(long id) {
        if (tasks.containsKey(id)) {
            return tasks.get(id);
        }
        return null;
    }

    /**
     * getIdByPath
     * @param filePath path
     * @return id long, -1 if no task exists
     */
    public long getIdByPath(String filePath) {
        // The map is a ConcurrentSkipListMap, so entries come in ascending id order. If several
        // tasks share a path, the lowest id wins.
        Set<Map.Entry<Long, DownloadInfo>> set = tasks.entrySet();
        for (Map.Entry<Long, DownloadInfo> entry : set) {
            DownloadInfo info = entry.getValue();
            if (info == null) {
                return -1;
            }
            // 如果路径相同,表明命中了一个任务
            if (filePath != null && filePath.equals(info.path)) {
                return info.id;
            }
        }
        return -1;
    }

    /**
     * startDownload 开始一个任务
     * @param request Request
     */
    public boolean startDownload(Request request) {
        // In the main process, the request goes to KBrowserService as an intent extra and true is
        // returned without waiting. The local manager is used only in the service process. Request must be a
        // type Intent can carry as an extra.
        if(NetworkUtils.isMainProcess()) {
            Intent intent = new Intent("START_DOWNLOAD_FILE");
            intent.setComponent(new ComponentName(this.context, KBrowserService.class));
            intent.putExtra("xpdownloader_request", request);
            this.context.startService(intent);
            return true;
        }

        return this.downloadManager.addDownload(request);
    }

    /**
     * deleteDownloads删除任务
     * @param taskIds LongArray
     * @param isDeleteFile 是否要删除文件本身
     */
    public boolean deleteDownloads(long[] taskIds, boolean isDeleteFile) {
        // Unlike the other commands, delete always runs locally as well. The return value comes
        // only from the local removeTasks.
        if(NetworkUtils.isMainProcess()) {
            Intent intent = new Intent("DELETE_DOWNLOAD");
            intent.setComponent(new ComponentName(this.context, KBrowserService.class));
            intent.putExtra("xpdownloader_id", taskIds);
            intent.putExtra("xpdownloader_delete_file", isDeleteFile);
            this.context.startService(intent);
        }
        return this.downloadManager.removeTasks(taskIds, isDeleteFile);
    }

    /**
     * resumeDownload 开始一个暂停的任务
     * @param taskId long
     */
    public boolean resumeDownload(long taskId) {
        // Same routing as startDownload: the main process sends an intent and returns true, the service process calls
        // the local manager.
        if(NetworkUtils.isMainProcess()) {
            Intent intent = new Intent("RESUME_DOWNLOAD");
            intent.setComponent(new ComponentName(this.context, KBrowserService.class));
            intent.putExtra("xpdownloader_id", taskId);
            this.context.startService(intent);
            return true;
        }

        return this.downloadManager.startTask(taskId);
    }

    /**
     * pauseDownload 暂停一个任务
     * @param taskId long
     */
    public boolean pauseDownload(long taskId) {
        if(NetworkUtils.isMainProcess()) {
            Intent intent = new Intent("PAUSE_DOWNLOAD");
            intent.setComponent(new ComponentName(this.context, KBrowserService.class));
            intent.putExtra("xpdownloader_id", taskId);
            this.context.startService(intent);
            return true;
        }

        return this.downloadManager.pauseTask(taskId);
    }

    public boolean restartDownload(long taskId) {
        if(NetworkUtils.isMainProcess()) {
            Intent intent = new Intent("RESTART_DOWNLOAD");
            intent.setComponent(new ComponentName(this.context, KBrowserService.class));
            intent.putExtra("xpdownloader_id", taskId);
            this.context.startService(intent);
            return true;
        }
        return this.downloadManager.restartTask(taskId);
    }

    /**
     * setTaskName 设置任务名称
     * @param taskId long
     * @param name String
     */
    public void setTaskName(long taskId, String name) {
        // Rename always goes straight to the local manager, in either process.
        this.downloadManager.renameTask(taskId, name);
    }

    /**
     * setTaskPath 设置任务的文件路径
     * @param taskId long
     * @param path String
     */
    public void setTaskPath(long taskId, String path) {
        // Updates only the local snapshot. downloadManager is not told about the new path.
        if (tasks.containsKey(taskId)) {
            DownloadInfo info = tasks.get(taskId);
            if (info != null) {
                info.path = path;
                tasks.put(taskId, info);
            }
        }
    }

    /**
     * pauseAllDownloads pauses every running task
     * @return boolean always true, the pauses come later
     */
    public boolean pauseAllDownloads() {

        return this.downloadManager.pauseAllTasks();
    }

    /**
     * isTaskComplete
     * @param taskId long
     * @return boolean, false表示不存在或者没有下完
     */
    public boolean isTaskComplete(long taskId) {
        DownloadInfo info = tasks.get(taskId);
        if (info != null) {
            return (info.isComplete());
        }
        return false;
    }

    /**
     * getRunningCount 获取正在运行的任务数量
     * @param counter IGetRunningCount
     */
    public void getRunningCount(final DownloadManagerImp.IGetRunningCount counter) {
        // In the service process, the count comes from the local manager, and the counter is called on the
        // postTask executor. In the main process, an intent is sent and the counter is not called from here.
        if(!NetworkUtils.isMainProcess()) {
            downloadManager.getRunningCount(new DownloadManagerImp.IGetRunningCount() {

                @Override
                public void onRunningCount(final long count) {
                    postTask(new Runnable() {

                        @Override
                        public void run() {
                            counter.onRunningCount(count);
                        }
                    });
                }
            });
        } else {
            Intent intent = new Intent("GET_DOWNLOAD_TASK_NUM");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            context.startService(intent);
        }
    }

    /**
     * onTaskListUpdated 更新任务列表, 文件已不存在的任务会被删除
     */
    @Override
    public void onTaskListUpdated(final ArrayList<DownloadInfo> list) {
        // The snapshot is cleared and then refilled. A reader on another thread can briefly see it
        // empty.
        postTask(new Runnable() {

            @Override
            public void run() {
                tasks.clear();
                if ((list != null) && (list.size() != 0)) {
                    for (DownloadInfo info : list) {
                        // Every entry needs a non-null filePath, because new File(null) throws. A
                        // task whose file is gone is removed with isDeleteFile false, which in the main process
                        // also sends a DELETE_DOWNLOAD intent.
                        if (new File(info.path).exists()) {
                            tasks.put(info.id, info);
                        }
                        else {
                            deleteDownloads(new long[] { info.id }, false);
                        }
                    }
                }
                synchronized (lock) {
                    observers.beginIteration();
                    try {
                        Iterator<IDownloadObserver> iterator = observers.iterator();
                        while (iterator.hasNext()) {
                            IDownloadObserver observer = iterator.next();
                            if (observer != null) {
                                // Observers receive the full list as given, including entries just
                                // dropped for missing files.
                                observer.onTaskListUpdated(list);
                            }
                        }
                    }
                    finally {
                        observers.endIteration();
                    }
                }
            }
        });
    }

    /**
     * onTaskComplete 表明任务完成了
     * @param taskId long
     */
    @Override
    public void onTaskCompleted(final boolean success, final long taskId, final DownloadInfo taskInfo) {
        postTask(new Runnable() {

            @Override
            public void run() {
                // A completion for an id already in the snapshot is ignored, so observers hear of
                // each newly added id once.
                if (tasks.containsKey(taskId)) {
                    return;
                }
                tasks.put(taskId, taskInfo);
                synchronized (lock) {
                    observers.beginIteration();
                    try {
                        Iterator<IDownloadObserver> iterator = observers.iterator();
                        while (iterator.hasNext()) {
                            IDownloadObserver observer = iterator.next();
                            if (observer != null) {
                                observer.onTaskCompleted(success, taskId, taskInfo);
                            }
                        }
                    }
                    finally {
                        observers.endIteration();
                    }
                }
            }
        });
        // Runs on the calling thread, outside the posted task and regardless of the check above.
        // In the service process, the service broadcast can therefore precede observer notification or happen for
        // an already-known id.
        if(!NetworkUtils.isMainProcess()) {
            KBrowserService.getInstance().broadcastItemAdded(success, taskId, taskInfo);
        }
    }

    /**
     * onTasksRemoved 去除任务
     * @param taskIds long[]
     */
    @Override
    public void onTasksRemoved(final boolean isDeleteFile, final long[] taskIds) {
        postTask(new Runnable() {

            @Override
            public void run() {
                // Ids not in the snapshot are skipped, but observers still get the whole array. A
                // null array throws inside the posted task.
                for (int i = 0; i < taskIds.length; i++) {
                    DownloadInfo taskInfo = tasks.get(taskIds[i]);
                    if (taskInfo != null) {
                        tasks.remove(taskIds[i]);
                    }
                }
                synchronized (lock) {
                    observers.beginIteration();
                    try {
                        Iterator<IDownloadObserver> iterator = observers.iterator();
                        while (iterator.hasNext()) {
                            IDownloadObserver observer = iterator.next();
                            if (observer != null) {
                                observer.onTasksRemoved(isDeleteFile, taskIds);
                            }
                        }
                    }
                    finally {
                        observers.endIteration();
                    }
                }
            }
        });
    }

    /**
     * onTaskStatusChanged
     * @param taskId long
     * @param status int
     * @param reason int
     */
    @Override
    public void onTaskStatusChanged(final long taskId, final int status, final int reason) {
        // In the main process, the update and the notification of all observers run on the executor. In the service process,
        // both run synchronously on the calling thread, only DownloadNotifier observers are told,
        // and the status is then broadcast through KBrowserService. In both paths nothing happens
        // for an id missing from the snapshot.
        if(NetworkUtils.isMainProcess()) {
            postTask(new Runnable() {

                @Override
                public void run() {
                    DownloadInfo info = tasks.get(taskId);
                    if (info != null) {
                        info.status = status;
                        info.reason = reason;
                        synchronized (lock) {
                            observers.beginIteration();
                            try {
                                Iterator<IDownloadObserver> iterator = observers.iterator();
                                while (iterator.hasNext()) {
                                    IDownloadObserver observer = iterator.next();
                                    if (observer != null) {
                                        observer.onTaskStatusChanged(taskId, status, reason);
                                    }
                                }
                            }
                            finally {
                                observers.endIteration();
                            }
                        }
                        if ((status == 8) && (FileTypeUtil.getFileCategory(info.path).equals("video"))) {
                        }
                    }
                }
            });
        } else {
            final DownloadInfo info = tasks.get(taskId);
            if (info != null) {
                info.status = status;
                info.reason = reason;
                synchronized (lock) {
                observers.beginIteration();
                try {
                    Iterator<IDownloadObserver> iterator = observers.iterator();
                    while (iterator.hasNext()) {
                        IDownloadObserver observer = iterator.next();
                        if (observer != null && observer instanceof DownloadNotifier) {
                            observer.onTaskStatusChanged(taskId, status, reason);
                        }
                    }
                } finally {
                    observers.endIteration();
                }
                }
                KBrowserService.getInstance().broadcastDownloadStatus(taskId, status, reason);
            }
        }
    }

    /**
     * onTaskProgress
     * @param taskId long
     * @param currentSize long
     * @param totalSize long
     * @param totalTime long
     */
    @Override
    public void onTaskProgress(final long taskId, final long currentSize, final long totalSize, final long totalTime) {
        // Same split as onTaskStatusChanged. The main process posts to the executor for all observers.
        // The service process updates in place, notifies only DownloadNotifier observers, then broadcasts the
        // progress.
        if(NetworkUtils.isMainProcess()) {
            postTask(new Runnable() {

                @Override
                public void run() {
                    DownloadInfo info = tasks.get(taskId);
                    if (info != null) {
                        info.currentBytes = currentSize;
                        info.totalBytes = totalSize;
                        synchronized (lock) {
                            observers.beginIteration();
                            try {
                                Iterator<IDownloadObserver> iterator = observers.iterator();
                                while (iterator.hasNext()) {
                                    IDownloadObserver observer = iterator.next();
                                    if (observer != null) {
                                        observer.onTaskProgress(taskId, currentSize, totalSize, totalTime);
                                    }
                                }
                            }
                            finally {
                                observers.endIteration();
                            }
                        }
                    }
                }
            });
        } else {
            DownloadInfo info = tasks.get(taskId);
            if (info != null) {
                info.currentBytes = currentSize;
                info.totalBytes = totalSize;
                synchronized (lock) {
                observers.beginIteration();
                try {
                    Iterator<IDownloadObserver> iterator = observers.iterator();
                    while (iterator.hasNext()) {
                        IDownloadObserver observer = iterator.next();
                        if (observer != null && observer instanceof DownloadNotifier) {
                            observer.onTaskProgress(taskId, currentSize, totalSize, totalTime);
                        }
                    }
                }
                finally {
                    observers.endIteration();
                }
                }
                KBrowserService.getInstance().broadcastProgress(taskId, currentSize, totalSize, totalTime);
            }
        }
    }

    /**
     * post task
     * @param task Runnable
     */
    private void postTask(Runnable task) {
        TaskExecutor.execute(0, task);
    }

    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onContinuingStatusChange(final long taskId, final int status) {

        // Only stored in the snapshot. No observer is notified of this change.
        postTask(new Runnable() {

            @Override
            public void run() {
                DownloadInfo info = tasks.get(taskId);
                if (info != null) {
                    info.continuingStatus = status;
                }
            }
        });
    }

    @Override
    public void onFinished() {

        postTask(new Runnable() {

            @Override
            public void run() {
                ToastHelper.showToast(context, R.string.s_download_text_auto_start_hint);
            }
        });
    }

    @Override
    public void onDownloadFinish() {
        // With Wi-Fi-only off, null is passed instead of the mobile whitelist URLs.
        if (!BrowserSettings.getInstance().isWifiDownloadOnly()) {
            downloadManager.resumeByNames(null);
        }
        else {
            downloadManager.resumeByNames(MobileUrlWhitelist.getInstance().getUrls());
        }
    }

    @Override
    public void onDownloadError() {
        // Same choice as onDownloadFinish: null unless Wi-Fi-only is on.
        if (!BrowserSettings.getInstance().isWifiDownloadOnly()) {
            downloadManager.pauseByNames(null);
        }
        else {
            downloadManager.pauseByNames(MobileUrlWhitelist.getInstance().getUrls());
        }
    }

    @Override
    public void onDownloadStop() {
        // Stop and pause always pass null, regardless of the Wi-Fi-only setting.
        downloadManager.pauseByNames(null);

    }

    @Override
    public void onDownloadPause() {
        downloadManager.pauseByNames(null);

    }

    @Override
    public DownloadTask getTaskInfo(long taskId) {
        DownloadInfo taskInfo = this.tasks.get(taskId);
        if (taskInfo != null) {
            // Each call builds a new DownloadTask carrying only the path and id, so changes to it
            // do not reach the snapshot. Null when the id is unknown.
            DownloadTask dt = new DownloadTask(context, null, null, null, null, this);
            dt.filePath = taskInfo.path;
            dt.taskId = taskId;
            return dt;
        }
        return null;
    }
}
