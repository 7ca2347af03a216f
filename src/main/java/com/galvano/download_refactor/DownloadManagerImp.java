/*
 * Coordinates downloads in both the main process and a download service process, branching on
 * NetworkUtils.isMainProcess throughout. Public commands such as addDownload, startTask or
 * removeTasks only post work to TaskExecutor queue 3 and return. The internal methods then call
 * DownloadProvider, whose callbacks update the tasks map back through worker posts. DownloadTask
 * instances are built with this object as their listeners, so their status and progress events
 * come back here, get handled locally for finished files, and are forwarded to the observer given
 * to init. In the main process each finished file is queued on DoneQueueThread, which shows one
 * completion popup and then waits until a mainHandler message, sent by scheduleMessage, resumes
 * it. init must run before anything else, since it sets the provider, observer and helpers the
 * rest uses.
 */
package com.galvano.download_refactor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.galvano.log.DebugLog;
import com.galvano.browser.Analytics;
import com.galvano.browser.KApplication;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.downloadstat.DownloadPopupStat;
import com.galvano.browser.downloadstat.DownloadRateStat;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.privatealbum.AlbumActivity;
import com.galvano.browser.privatealbum.utils.AlbumDataManager;
import com.galvano.browser.privatealbum.utils.FileTypeUtils;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.BackgroundTasks;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.view.download.DownloadDoneView;
import com.galvano.download_refactor.db.DownloadProvider;
import com.galvano.download_refactor.dinterface.IContinuingStatusChange;
import com.galvano.download_refactor.dinterface.IInnDownloadObserver;
import com.galvano.download_refactor.dinterface.IProgressChange;
import com.galvano.download_refactor.dinterface.IStatusChange;
import com.galvano.toolkit.filesmanager.rxbus.RxBus;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;
import kk.cc.antivirus.common.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DownloadManagerImp implements
        IContinuingStatusChange,
        IInnDownloadObserver,
        IProgressChange,
        IStatusChange {

	/**
	 * Created by init only in the main process; any message it handles resumes the popup queue.
	 */
	private Handler mainHandler = null;

	/**
	 * Started on the first finished download that gets queued in the main process, and quit by
	 * stopAll.
	 */
	private DoneQueueThread doneQueue;
	/**
	 * Name of the last finished file, taken from the last segment of the task's path.
	 */
	private String lastFileName;

	/**
	 * Shows completion popups one at a time: after showing the head item it pauses itself and
	 * stays paused until resumeQueue runs, so each popup waits for a scheduleMessage delay before
	 * the next one appears.
	 */
	class DoneQueueThread extends Thread {
		/**
		 * Added to and removed from under this thread's monitor; the head item is the next popup
		 * to show.
		 */
		private List<PendingDoneItem> queue = new ArrayList<>();
		private boolean stopped = false;
		private boolean paused = false;

		private DoneQueueThread() {
		}

		/**
		 * Wakes a waiting run loop, though the item is still held back while the queue is paused.
		 */
		public synchronized void enqueue(PendingDoneItem item) {
			queue.add(item);
			notify();
		}

		public synchronized void pause() {
			paused = true;
		}

		/**
		 * Called from mainHandler; clears the pause and wakes the loop so the next item can be
		 * shown.
		 */
		public synchronized void resumeQueue() {
			paused = false;
			notify();
		}

		/**
		 * Sets stopped and interrupts, so a thread blocked in waitForWork leaves wait with an
		 * InterruptedException, which is logged, and run then sees stopped and exits.
		 */
		public synchronized void quit() {
			try {
				//END the wait
				this.notify();
				this.setStopped(true);
				this.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void waitForWork() {
			try {
				synchronized (this) {
					// Checked under the lock enqueue and resumeQueue notify under, so their wake-up
					// can't come between the check in run and this wait and be lost.
					if (queue.isEmpty() || paused) {
						this.wait();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

		@Override
		public void run() {
			while (true) {
				if (stopped || isInterrupted()) {
					break;
				}

				if (queue.size() > 0 && !paused) {
					PendingDoneItem item = queue.get(0);
					// An item with an empty file name is not shown; it is moved behind the others
					// so the rest can still be shown.
					if (item != null && !item.fileName.isEmpty()) {
						DownloadDoneView downloadDoneView = BrowserActivity.getInstance().getMainController().getDownloadDoneView();
						downloadDoneView.setDownloadId(item.id);
                        downloadDoneView.setFileName(item.fileName);
                        downloadDoneView.setDownloadTask(item.task);
                        downloadDoneView.sendVisibilityMessage(true);

						DownloadPopupStat.reportDownloadPopup(DownloadPopupStat.ACTION_DEFAULT, false, true, false, item.fileName);
						// Pausing before the head is removed means the next item waits for
						// resumeQueue, which mainHandler calls.
						pause();
						synchronized (this) {
							queue.remove(0);
						}
					} else {
						// Move the unusable item to the end of the queue.
						synchronized (this) {
							PendingDoneItem flipItem = queue.remove(0);
							queue.add(flipItem);
						}
					}
				} else {
					waitForWork();
				}
			}
		}
	}

	public DownloadManagerImp() {
		// pollIntervalMillis is final, so 2000 ms, set here, is its only value.
		pollIntervalMillis = 2000L;
	}

	// Stores the new status, then reports its group and reason code.
	@Override
	public void onStatusChanged(final long taskId, final int status) {
		// The callback runs on the worker handler. The status the provider returns, not the one
		// passed in, is copied to the cached task and split into group and code, so
		// onTaskStatusChanged receives the group as its status.
		provider.updateStatusAsync(taskId, status, new DownloadProvider.UpdateDownloadStatusCallback() {
			@Override
			public void onStatusUpdated(boolean result, long id, int returStatus) {
				ensureWorkerThread();
				DownloadTask task = tasks.get(id);
				if (task != null) {
					task.status = returStatus;
				}

				int errorGroup = DownloadErrorCodes.toErrorGroup(returStatus);
				int errorReason = DownloadErrorCodes.toErrorCode(returStatus);
				onTaskStatusChanged(id, errorGroup, errorReason);
			}
		}, workerHandler());
	}

	@Override
	public void onContinuingStatusChange(long fileId, int remindType) {
		ensureCallbackThread();
		observer.onContinuingStatusChange(fileId, remindType);
	}

	@Override
	public void onProgressChanged(long taskId, long downloadedBytes, long totalBytes, long speed) {
		ensureCallbackThread();
		onTaskProgress(taskId, downloadedBytes, totalBytes, speed);
	}

	@Override
	public void onTaskStatusChanged(final long id, final int status, final int errorCode) {
		ensureCallbackThread();

		if (observer == null) {
			return;
		}

		// The observer is told first; the local handling below, for finished files and analytics,
		// happens after it.
		observer.onTaskStatusChanged(id, status, errorCode);
		DownloadTask task = tasks.get(id);

		// In the main process, a task missing from the map is asked of the observer and may still be
		// null.
		if (NetworkUtils.isMainProcess() && task == null) {
			task = observer.getTaskInfo(id);
		}

		// Group 8 with isWifiOnly set runs handleFinished. In the main process, a task with a path
		// is also queued for a completion popup, and the queue thread is started on first use.
		if (status == 8 && isWifiOnly()) {
			handleFinished(task);

			if (NetworkUtils.isMainProcess() && task != null && task.filePath != null && !task.filePath.isEmpty()) {
				if (doneQueue == null) {
					doneQueue = new DoneQueueThread();
					doneQueue.start();
				}
				lastFileName = new File(task.filePath).getName();
				doneQueue.enqueue(new PendingDoneItem(id, lastFileName, task));
			}
		}

		// Runs for group 8 in the main process whether or not isWifiOnly holds, clearing the
		// reserved entry for the file name.
		if (NetworkUtils.isMainProcess()
				&& status == 8
				&& task != null
				&& task.filePath != null
				&& !task.filePath.isEmpty()) {
			lastFileName = new File(task.filePath).getName();

			if (DebugLog.debugEnabled) {
				DebugLog.log("FIVE_STAR", "xiutan dl done " + lastFileName);
			}
			BrowserSettings.getInstance().resetReserved(lastFileName);
		}

		// Analytics run only in the service process, and only for status 8 (result "1") or 16 (result
		// "2"). Other statuses are not reported.
		if (!NetworkUtils.isMainProcess() && task != null) {
			String resultType = null;
			switch (status) {
				case 8:
					resultType = "1";
					break;
				case 16:
					resultType = "2";
					break;
			}
			if (resultType != null) {
				// Only a task with a path is reported; the host of its URL, or "unknown" when
				// there is no URL, goes in the url field.
				if (task.filePath != null && !task.filePath.isEmpty()) {
					HashMap<String, String> map = new HashMap<>();
					map.put("types", fileTypeCode(new File(task.filePath)));
					map.put("name", FileTypeUtils.getExtension(task.filePath).toUpperCase());
					map.put("result", resultType);
					map.put("url", task.url != null ? Uri.parse(task.url).getHost() : "unknown");
					Analytics.report("xpdownloader_downloading_download", map);

					// Example: group 16 with the cached raw status 490 gives type 3; group 16 with
					// any other raw status gives 2; group 8 always gives 1.
					int type = 0;
					if (status == 8) {
						type = 1;
					} else if (task.status == 490) {
						type = 3;
					} else {
						type = 2;
					}
					DownloadRateStat.reportDownloadRate(type, task.downloadTime, task.totalBytes, task.filePath);
				}
			}
		}
	}

	/**
	 * Checks run in order and the first match wins; a file that does not exist, or matches none of
	 * them, gives "7". The result is sent as the "types" analytics value.
	 */
	private String fileTypeCode(File file) {
		if (file.exists()) {
			if (FileTypeUtils.isImage(file)) {
				return "1";    //图片
			} else if (FileTypeUtils.isVideo(file)) {
				return "2";    //视频
			} else if (FileTypeUtils.isAudio(file)) {
				return "3";    //音乐
			} else if (FileTypeUtils.isApk(file)) {
				return "4";    //APK
			} else if (FileTypeUtils.isArchive(file)) {
				return "5";    //压缩包
			} else if (FileTypeUtils.isDocument(file)) {
				return "6";    //文档
			}
		}
		return "7";    //其他
	}

	@Override
	public void onTaskProgress(long fileId, long downloadedBytes, long totalBytes, long speed) {
		ensureCallbackThread();
		if (observer == null) {
			return;
		}
		observer.onTaskProgress(fileId, downloadedBytes, totalBytes, speed);
	}

	@Override
	public void onTaskListUpdated(ArrayList<DownloadInfo> entries) {
		ensureCallbackThread();
		observer.onTaskListUpdated(entries);
	}

	@Override
	public void onTaskCompleted(boolean success, long fileId, DownloadInfo info) {
		ensureCallbackThread();
		observer.onTaskCompleted(success, fileId, info);
	}

	@Override
	public void onTasksRemoved(boolean success, long[] taskIds) {
		ensureCallbackThread();
		observer.onTasksRemoved(success, taskIds);
	}

	/**
	 * One popup to show: the task id, the file name displayed, and the task handed to the popup
	 * view.
	 */
	class PendingDoneItem {
		public long id;
		public String fileName;
		public DownloadTask task;

		public PendingDoneItem(long id, String fileName, DownloadTask task) {
			this.id = id;
			this.fileName = fileName;
			this.task = task;
		}
	}

	@Override
	public void onFinished() {
		observer.onFinished();
	}

	/**
	 * Removing the pending message first means only the latest delay counts. Outside the main process
	 * mainHandler is null and this does nothing.
	 */
	public void scheduleMessage(long time) {
		if (mainHandler != null) {
			mainHandler.removeMessages(0);
			mainHandler.sendEmptyMessageDelayed(0, time);
		}
	}

	// Observer.
	private IInnDownloadObserver observer;
	/**
	 * Passed to every DownloadTask this class creates.
	 */
	private ConnectivityHelper storage;

	private DownloadProvider provider;
	private DownloadDatabase database;

	/**
	 * Cached tasks by id. Entries are added and removed only inside runnables posted to the
	 * worker, and in the main process a lookup may miss.
	 */
	private Map<Long, DownloadTask> tasks = Maps.newHashMap();
	private Context context;
	/**
	 * Read by autoStartList to decide whether interrupted downloads are started again.
	 */
	private boolean autoResume;

	/**
	 * The initial list load is posted to the worker after provider.init, so it finds the provider
	 * initialized.
	 */
	public void init(final Context context, IInnDownloadObserver obsv, boolean autoResume) {
		this.context = context;
		observer = obsv;

		storage = new ConnectivityHelper(context);
		database = new DownloadDatabase(context);
		provider = DownloadProvider.getInstance();
		provider.init(context);

		this.autoResume = autoResume;

		postToWorker(new Runnable() {
			@Override
			public void run() {
				loadOnStart();
			}
		});

		if (NetworkUtils.isMainProcess()) {
			// Exists only in the main process. Any message it receives resumes the popup queue.
			mainHandler = new Handler(context.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (doneQueue != null) {
						doneQueue.resumeQueue();
					}
				}
			};
		}
	}

	/**
	 * Shuts down the shared download threads, releases the provider and stops the popup thread;
	 * the cached tasks map is left as it is.
	 */
	public void stopAll() {
		// Stop all task for the thread.
		DownloadThreadConfig.getInstance().shutdown();
		provider.uninit();
		if (doneQueue != null) {
			doneQueue.quit();
		}
	}

	/**
	 * Starts every stored download with status 4 and reason 12 or 13 whose URL is in names.
	 * A null names matches all of them.
	 */
	public void resumeByNames(final List<String> names) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				queryAndPauseByNames(names);
			}
		});
	}

	/**
	 * Starts the same paused downloads that resumeByNames would. Every download with status 2 is
	 * cancelled, whatever its URL (a task that may use the current network goes on).
	 */
	public void pauseByNames(final List<String> names) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				queryAndRemoveByNames(names);
			}
		});
	}

	/**
	 * Like the other public commands it only posts the work and always returns true, so the return
	 * value says nothing about the outcome.
	 */
	public boolean startAll() {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				queryAllDownloads();
			}
		});
		return true;
	}

	public boolean addDownload(final Request request) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				insertDownload(request);
			}
		});
		return true;
	}

	public boolean removeTasks(final long[] ids, final boolean isDelFile) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				removeTasksInternal(ids, isDelFile);
			}
		});
		return true;
	}

	public boolean startTask(final long id) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				startTaskInternal(id);
			}
		});
		return true;
	}

	public boolean cancelTask(final long id) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				cancelTaskInternal(id);
			}
		});
		return true;
	}

	public boolean pauseAllTasks() {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				pauseAllInternal();
			}
		});
		return true;
	}

	public boolean pauseTask(final long id) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				pauseTaskInternal(id);
			}
		});
		return true;
	}

	public boolean restartTask(final long id) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				restartTaskInternal(id);
			}
		});
		return true;
	}

	public boolean renameTask(final long id, final String fileName) {
		postToWorker(new Runnable() {
			@Override
			public void run() {
				ensureWorkerThread();
				provider.setTaskName(id, fileName);
			}
		});
		return true;
	}

	public interface IGetRunningCount {
		void onRunningCount(long count);
	}

	/**
	 * The count is taken, and the callback called, on the worker thread rather than the caller's
	 * thread.
	 */
	public void getRunningCount(final IGetRunningCount callback) {
		postToWorker( new Runnable() {
			@Override
			public void run() {
				long count = 0;
				for (Iterator<DownloadTask> itr = tasks.values().iterator(); itr.hasNext();) {
					DownloadTask task = itr.next();
					if (task.isRunning()) {
						count += 1;
					}
				}
				callback.onRunningCount(count);
			}
		});
	}

	@Override
	public DownloadTask getTaskInfo(long id) {
		return null;
	}

	/**
	 * Returns quietly before init, while provider is null, and swallows exceptions. The list
	 * reaches the observer through onTaskListUpdated on the worker handler.
	 */
	private void queryAllDownloads() {
		ensureWorkerThread();
		try {
			if (provider == null) {
				return;
			}

			provider.queryDownloadLists(new DownloadProvider.QueryDownloadListsCallback() {
				@Override
				public void onQueried(ArrayList<DownloadInfo> list) {
					ensureWorkerThread();
					onTaskListUpdated(list);
				}
			}, workerHandler());
		} catch (Exception e) {
		}
	}

	/**
	 * The request decides the stored values; a Base64ImageRequest, for example, is stored already
	 * finished. The new id is then registered with canceled set, so onTaskCompleted announces it.
	 */
	private void insertDownload(Request request) {
		ensureWorkerThread();
		provider.insertDownload(request.toContentValues(), new DownloadProvider.InsertDownloadCallback() {
			@Override
			public void onInserted(long taskId) {
				ensureMainThread();
				addTaskFromInsert(taskId);
			}
		});
	}

	/**
	 * Ids missing from the map get a temporary task holding only the id, so their records can
	 * still be deleted. Known tasks are paused first, but only in the service process.
	 */
	private void removeTasksInternal(long[] ids, final boolean changeTask) {
		ensureWorkerThread();
		final ArrayList<DownloadTask> taskList = new ArrayList<>();
		for (int i = 0; i < ids.length; ++i) {
			DownloadTask task = tasks.get(ids[i]);
			if (tasks.containsKey(ids[i])) {
				if (!NetworkUtils.isMainProcess()) {
					task = tasks.get(ids[i]);
					task.pause();
				}
			} else {
				// Temp task.
				task = new DownloadTask(context, storage, database, this, this, this);
				task.taskId = ids[i];
			}

			taskList.add(task);
		}

		// For each task, when changeTask is set, the path is reported first, through
		// updateLastOpened in the main process or broadcastDestPath in the service. The file and
		// temp file are deleted next, and the record is deleted last.
		provider.updateTasks(new Runnable() {
			@Override
			public void run() {
				ensureMainThread();
				for (int i = 0; i < taskList.size(); ++i) {
					DownloadTask task = taskList.get(i);
					provider.updateTask(task.taskId, task);
					if (changeTask) {
						if (NetworkUtils.isMainProcess()) {
							DownloadManagerImp.updateLastOpened(task.filePath);
						} else {
							KBrowserService.getInstance().broadcastDestPath(task.filePath);
						}
						deleteFile(task.filePath);
						deleteFile(task.tempPath);
					}
					provider.deleteRecord(task.taskId);

				}

				// Event 2 is posted only when files were deleted.
				if (changeTask) {
					RxBus.getInstance().post(new Event(2));
				}

				// Map entries are dropped back on the worker, keeping map changes there, and
				// onTasksRemoved fires only after they are gone.
				postToWorker(new Runnable() {
					@Override
					public void run() {
						ensureWorkerThread();
						for (int i = 0; i < ids.length; ++i) {
							tasks.remove(ids[i]);
						}
						self().onTasksRemoved(true, ids);
					}
				});
				AlbumDataManager.getInstance().reset();
			}
		});
	}

	/**
	 * An id not in the map gets a new task holding only the id. registerTask runs with canceled
	 * false, so no onTaskCompleted is sent.
	 */
	private void startTaskInternal(long id) {
		ensureWorkerThread();
		DownloadTask task = tasks.get(id);
		final DownloadTask realTask;
		if (tasks.containsKey(id)) {
			realTask = tasks.get(id);
		} else {
			realTask = new DownloadTask(context, storage, database, this, this, this);
			realTask.taskId = id;
		}
		final long taskId = id;

		provider.updateTasks(new Runnable() {
			@Override
			public void run() {
				registerTask(taskId, realTask, false);
			}
		});
	}

	// Use the same task id.
	private void restartTaskInternal(final long id) {
		ensureWorkerThread();
		// Byte counts, failure count and time are reset and total_bytes set to -1 along with
		// status 189; once stored, control is cleared and startTask queues the usual start path.
		ContentValues values = new ContentValues();
		values.put("current_bytes", 0);
		values.put("total_bytes", -1);
		values.put("control", 0);
		values.put("status", 189);
		values.put("numfailed", 0);
		values.put("download_time", 0);
		// Before init the restart is dropped without any callback.
		if (provider != null) {
			provider.updateDownload(id, values, new DownloadProvider.UpdateDownloadCallback() {
				@Override
				public void onUpdated(boolean result, long id) {
					provider.clearTaskControl(id);
					startTask(id);
				}
			});
		}
	}

	private void addTaskFromInsert(long taskId) {
		ensureMainThread();
		DownloadTask task = new DownloadTask(context, storage, database, this, this, this);
		task.taskId = taskId;
		registerTask(taskId, task, true);
	}

	/**
	 * Status 189 and control 0 are written both to the database and to the task object, so the two
	 * agree before the task runs. An id of -1 skips every database step, and with canceled set
	 * onTaskCompleted then reports false. The task is put in the map under its id, -1 included.
	 */
	private void registerTask(final long taskId, DownloadTask task, final boolean canceled) {
		ensureMainThread();
		if (taskId != -1) {
			provider.updateTask(taskId, task);
			ensureFileExists(task.filePath);

			ContentValues values = new ContentValues();
			values.put("control", 0);
			values.put("status", 189);
			provider.updateValues(taskId, values);

			task.status = 189;
			task.control = 0;
			task.resetState();
		}

		final DownloadTask realTask = task;
		postToWorker(new Runnable() {
			@Override
			public void run() {
				ensureWorkerThread();
				tasks.put(taskId, realTask);
				if (canceled) {
					self().onTaskCompleted(taskId != -1, taskId, realTask.toDownloadInfo());
				}

				// Started after it is announced, so the observers know the task before it reports.
				if (!NetworkUtils.isMainProcess()) {
					realTask.setThreadConfig(DownloadThreadConfig.getInstance());
				}
			}
		});
	}

	/**
	 * Creates an empty file so the path exists; null or empty paths and existing files are left
	 * alone. A missing parent directory makes createNewFile throw, which is only logged.
	 */
	private void ensureFileExists(String path) {
		if (path == null || path.isEmpty()) {
			return;
		}

		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void ensureCallbackThread() {
	}

	private void ensureMainThread() {
		checkThread(TaskExecutor.getHandler(1).getLooper().getThread().getId() == Thread.currentThread().getId());
	}

	private void ensureWorkerThread() {
		// In the main process the check is not even evaluated.
		if (!NetworkUtils.isMainProcess()) {
			checkThread(TaskExecutor.getHandler(3).getLooper().getThread().getId() == Thread.currentThread().getId());
		}
	}

	// Thread checks are disabled.
	private void checkThread(boolean condition) {
	}

	/**
	 * Only tasks reporting isRunning are paused; null entries are skipped.
	 */
	private void pauseAllInternal() {
		ensureWorkerThread();
		for (Long id : tasks.keySet()) {
			DownloadTask task = tasks.get(id);
			if (task == null) {
				checkThread(true);
				continue;
			}
			if (task.isRunning()) {
				task.pause();
			}
		}
	}

	/**
	 * An id not in the map is ignored.
	 */
	private void pauseTaskInternal(long id) {
		ensureWorkerThread();
		DownloadTask task = tasks.get(id);
		if (task == null) {
			checkThread(true);
		} else {
			task.pause();
		}
	}

	/**
	 * An id not in the map is ignored; a known task is cancelled with code 197.
	 */
	private void cancelTaskInternal(long id) {
		ensureWorkerThread();
		DownloadTask task = tasks.get(id);
		if (task == null) {
			checkThread(true);
		} else {
			task.cancel(197);
		}
	}

	/**
	 * Null or empty paths and missing files are skipped; a failed delete is not reported.
	 */
	private void deleteFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	private void queryAndPauseByNames(final List<String> names) {
		ensureWorkerThread();
		provider.queryDownloadLists(new DownloadProvider.QueryDownloadListsCallback() {
			@Override
			public void onQueried(ArrayList<DownloadInfo> list) {
				pauseMatchingList(list, names);
			}
		});
	}

	private void queryAndRemoveByNames(final List<String> names) {
		ensureWorkerThread();
		provider.queryDownloadLists(new DownloadProvider.QueryDownloadListsCallback() {
			@Override
			public void onQueried(ArrayList<DownloadInfo> list) {
				removeMatchingList(list, names);
			}
		});
	}

	/**
	 * A null names matches every URL. Example: names ["a"] and an entry with url "a", status 4 and
	 * reason 13 gets startTask; the same entry with reason 5 is left alone. startTask posts again,
	 * so the starts run after this loop.
	 */
	private void pauseMatchingList(ArrayList<DownloadInfo> list, List<String> names) {
		ensureCallbackThread();
		for (DownloadInfo info : list) {
			if (info.status == 4
					&& (info.reason == 12 || info.reason == 13)
					&& (names != null && names.contains(info.url) || names == null)) {
				self().startTask(info.id);
			}
		}
	}
	
	/**
	 * Each entry is checked for a start first, so an entry with status 4 never reaches the cancel
	 * branch.
	 */
	private void removeMatchingList(ArrayList<DownloadInfo> list, List<String> names) {
		ensureCallbackThread();
		for (DownloadInfo info : list) {
			if (info.status == 4
					&& (info.reason == 12 || info.reason == 13)) {
				if (names != null && names.contains(info.url) || names == null) {
					self().startTask(info.id);
				}
			} else if (info.status == 2) {
				self().cancelTask(info.id);
			}
		}
	}

	/**
	 * Runs once, from init. The observer always receives the full list; only the service process
	 * then starts or resets entries.
	 */
	private void loadOnStart() {
		ensureWorkerThread();
		provider.queryDownloadLists(new DownloadProvider.QueryDownloadListsCallback() {
			@Override
			public void onQueried(ArrayList<DownloadInfo> list) {
				onTaskListUpdated(list);
				if (!NetworkUtils.isMainProcess()) {
					autoStartList(list);
				}
			}
		});
	}

	/**
	 * With autoResume set, entries with status 1 or 2, or status 4 with reason 12 or 13, are
	 * started; any other entry with status 1, 2 or 4 is stored as 194. Example: autoResume false
	 * and status 2 gives 194; autoResume true and status 4 with reason 7 also gives 194.
	 */
	private void autoStartList(ArrayList<DownloadInfo> list) {
		ensureCallbackThread();
		boolean first = true;
		for (DownloadInfo info : list) {
			if ((info.status == 2 || info.status == 1 || (info.status == 4 && (info.reason == 12 || info.reason == 13))) && isAutoResume()) {
				if (NetworkUtils.isMainProcess()) {
					if (first) {
						onFinished();
						first = false;
					}
				}
				if (!NetworkUtils.isMainProcess()) {
					self().startTask(info.id);
				}
			} else if (info.status == 1 || info.status == 2 || info.status == 4) {
				provider.updateStatus(info.id, 194);
			}
		}
	}

	private boolean isAutoResume() {
		return autoResume;
	}

	private boolean isWifiOnly() {
		return BrowserSettings.getInstance().isBrowserFlag();
	}

	/**
	 * A task with no path is ignored. In the main process the file is scanned on a background
	 * thread, and its type from FileTypeUtil picks which latest-download setting stores the path
	 * and which toolbar reminder showFinishedHint sets. Pic and video have their own, and every
	 * other type falls to the file entry.
	 */
	private void handleFinished(DownloadTask task) {
		ensureWorkerThread();
		if (task == null || task.filePath == null || task.filePath.isEmpty()) {
			return;
		}

		checkApk(task);

		if (NetworkUtils.isMainProcess()) {
			BackgroundTasks.execute(new Runnable() {
				@Override
				public void run() {
					DownloadDirectory.scanFile(context, task.filePath);
				}
			});
		}

		String type = FileTypeUtil.getFileType(task.filePath);
		boolean networkConnected = NetworkUtils.isMainProcess();
		boolean isCustomRom = NetworkUtils.isMainProcess();
		if (isCustomRom) {
            if ("pic".equals(type)) {
                BrowserSettings.getInstance().setLatestDownloadImageName(task.filePath);
            } else if ("video".equals(type)) {
                BrowserSettings.getInstance().setLatestDownloadVideoName(task.filePath);
            } else {
                BrowserSettings.getInstance().setLatestDownloadFileName(task.filePath);
            }
		}
		// In the service process, the file is recorded with KBrowserService.
		if (networkConnected && isCustomRom) {
			showFinishedHint(type);
		} else if (!networkConnected && !isCustomRom) {
			KBrowserService.getInstance().addItemType(task.filePath);
			if ("pic".equals(type)) {
				KBrowserService.getInstance().setLatestImage(task.filePath);
			} else if ("video".equals(type)) {
				KBrowserService.getInstance().setLatestVideo(task.filePath);
			} else {
				KBrowserService.getInstance().setLatestOtherFile(task.filePath);
			}
		}
	}

	/**
	 * Same check as for a task, for a file opened from a notification.
	 */
	@SuppressLint("DefaultLocale")
	public static void checkApk(String filePath) {
		if (filePath != null && !filePath.isEmpty()) {
			filePath.toLowerCase().endsWith(".apk");
		}
	}

	/**
	 * Lets the media store know a file the service process finished.
	 */
	public static void scanFile(String filePath) {
		if (filePath != null && !filePath.isEmpty()) {
			DownloadDirectory.scanFile(KApplication.getInstance(), filePath);
		}
	}

	@SuppressLint("DefaultLocale")
	private void checkApk(DownloadTask task) {
		if (task.filePath != null && !task.filePath.isEmpty()) {
			task.filePath.toLowerCase().endsWith(".apk");
		}
	}

	/**
	 * A reminder is skipped only when the top activity is one of the two named screens and shows
	 * the matching media type (1 for pic, 2 for video, 3 for others). Example: a video finishing
	 * while that screen has type 2 sets no video reminder; with any other top activity inWhich
	 * stays 0 and the reminder is set.
	 */
	public static void showFinishedHint(String type) {
		Activity top_activity = KApplication.getInstance().getTopActivity();

		int inWhich = 0;
		if (top_activity != null) {
			String local_name = top_activity.getLocalClassName();
			if (local_name.equals("com.galvano.browser.privatealbum.AlbumActivity") || local_name.equals("com.galvano.toolkit.download.DownloadActivity")) {
				inWhich = AlbumActivity.getMediaType();
			}
		}
		if (type.equals("pic")) {
			if (inWhich != 1) {
				BrowserSettings.getInstance().setToolbarImageRemind(true);
			}
		} else if (type.equals("video")) {
			if (inWhich != 2) {
				BrowserSettings.getInstance().setToolbarVideoRemind(true);
			}
		} else {
			if (inWhich != 3) {
				BrowserSettings.getInstance().setToolbarDownloadRemind(true);
			}
		}
	}

	public static void updateLastOpened(String filePath) {
		if (filePath != null && !filePath.isEmpty()
				&& (BrowserSettings.getInstance().getLatestDownloadImageName() == null
						|| !filePath.equals(BrowserSettings.getInstance().getLatestDownloadImageName()))
				&& (BrowserSettings.getInstance().getLatestDownloadVideoName() == null
						|| !filePath.equals(BrowserSettings.getInstance().getLatestDownloadVideoName()))
				&& BrowserSettings.getInstance().getLatestDownloadFileName() != null) {
			filePath.equals(BrowserSettings.getInstance().getLatestDownloadFileName());
		}
	}

	// Simple response handler, use IDownload instead.
	private DownloadManagerImp self() {
		return this;
	}

	/**
	 * Posts to TaskExecutor queue 3, the same index workerHandler and ensureWorkerThread use.
	 */
	public void postToWorker(Runnable runner) {
		TaskExecutor.post(3, runner);
	}

	public final long pollIntervalMillis;

	private Handler workerHandler() {
		return TaskExecutor.getHandler(3);
	}
}
