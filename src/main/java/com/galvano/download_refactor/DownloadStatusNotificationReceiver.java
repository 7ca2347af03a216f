/*
 * Receives two broadcast actions: a click on a download notification and a request to open the
 * browser home. A click looks up the task by id in DownloadService and branches on its status and
 * reason. Depending on the branch, the task is paused, resumed, or retried, or the user is shown a
 * dialog from DownloadDialogs. checkSavePath, continueDownload, resumeOrRestart and redownload
 * make that choice using the save directory, the Wi-Fi state, the wifi-only setting and
 * MobileUrlWhitelist. register must be called before unregister, because unregistering a receiver
 * that is not registered throws IllegalArgumentException.
 */
package com.galvano.download_refactor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.galvano.browser.KApplication;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.downloadstat.DownloadNotificationStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.DownloadOpenHelper;
import com.galvano.browser.utils.NetworkUtil;
import com.galvano.browser.utils.PathUtils;
import com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist;
import com.galvano.download_refactor.notification.DownloadNotifier;
import com.galvano.toolkit.download.DownloadDialogs;

import java.io.File;

public class DownloadStatusNotificationReceiver extends BroadcastReceiver {
	
	public void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galvano.intent.action.download_nofity_onclick");
		filter.addAction("com.galvano.intent.action.open_download_activity");
		// RECEIVER_NOT_EXPORTED is only available from API 33, so the flag is passed only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this, filter);
		}
	}
	
	public void unregister(Context context) {
		context.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( "com.galvano.intent.action.download_nofity_onclick".equals(action) ) {
			if ( intent.hasExtra("download_notification_status_key_id") ) {
				// The id is read as an int extra. A missing value, or one stored as a different
				// type, yields -1, and the click is then ignored.
				long id = intent.getIntExtra("download_notification_status_key_id", -1);
				if ( id == -1 )
					return;
				handleDownload(context, id);
			}
		}
		else if ( "com.galvano.intent.action.open_download_activity".equals(action) ) {
			DownloadInitializer.init(context);
			KBrowserService.getInstance().openBrowserHome();
		}
	}
	
	public void handleDownload(Context context, long id) {
		// An unknown id does nothing.
		DownloadInfo info = DownloadService.getInstance().getTask(id);
		if (info == null)
			return;
		
		// This result decides, for statuses 1 and 2, whether a click pauses the task or shows the
		// resume dialog. It also decides the outcome of resumeOrRestart.
		boolean isTaskCompleting = DownloadService.getInstance().isTaskComplete(id);
		switch (info.status) {
		case 4:
			// For status 4, reasons 11, 12 and 13 only pause the task and log nothing. Any other
			// reason logs stat 4 and must pass checkSavePath before the task can be resumed.
			if (info.reason == 12 || info.reason == 11 || info.reason == 13) {
				// 暂停
				DownloadService.getInstance().pauseDownload(info.id);
				break;
			}
			DownloadNotificationStats.logDownloadNotification(4);
			if (!checkSavePath(context, info)) {
				break;
			}
			// Without a network connection the task is resumed directly. With a connection it goes
			// through continueDownload's Wi-Fi checks.
			if (!NetworkUtil.isNetworkConnected(context)) {
				DownloadService.getInstance().resumeDownload(info.id);
			} else {
				continueDownload(info);
			}
			break;
		case 1:
			if (!isTaskCompleting) {
				DownloadDialogs.getInstance().showResumeDialog(
						KBrowserService.getInstance().getApplicationContext(), info);
			} else {
				// 暂停
				DownloadService.getInstance().pauseDownload(info.id);
			}
			break;
		case 2:
			// Reason 3 under status 2 is ignored entirely, and no stat is logged.
			if (info.reason == 3) {
				break;
			}
			if (!isTaskCompleting) {
				DownloadDialogs.getInstance().showResumeDialog(
						KBrowserService.getInstance().getApplicationContext(), info);
			} else {
				// 暂停
				DownloadService.getInstance().pauseDownload(info.id);
			}
			DownloadNotificationStats.logDownloadNotification(3);
			break;
		case 16:
			if (!checkSavePath(context, info)) {
				break;
			}
			// Reason 1008 is never resumed directly. Offline it shows the redownload dialog;
			// online it goes through redownload.
			if (info.reason == 1008) {
				if (!NetworkUtil.isNetworkConnected(context)) {
					DownloadDialogs.getInstance().showRedownloadDialog(
							KBrowserService.getInstance().getApplicationContext(), info);
				} else {
					redownload(info);
				}
			} else {
				if (!NetworkUtil.isNetworkConnected(context)) {
					DownloadService.getInstance().resumeDownload(info.id);
				} else {
					// Reason 1003 with a non-empty URL shows the invalid-URL dialog. With an
					// empty URL it falls through to a retry.
					if (info.reason == 1003) {
						String disposition = info.url;
						if ( ! PathUtils.isEmpty(disposition) ) {
							DownloadDialogs.getInstance().showInvalidUrlDialog(info.id, disposition);
							break;
						}
					}
					// Reason 1001 goes through redownload, which always ends in a dialog. Every
					// other reason takes the continue path.
					if (info.reason == 1001) {
						redownload(info);
					} else {
						continueDownload(info);
					}
				}
			}
			break;
		case 8:
			// The notification is cancelled and the download module initialized before the task is
			// handed to DownloadOpenHelper; stat 5 is then logged.
			DownloadNotifier.cancelNotification(id);
			DownloadInitializer.init(context);
			DownloadOpenHelper.startDownloadForced(context, true, info);
			DownloadNotificationStats.logDownloadNotification(5);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks the parent directory of info.path: for "/a/b/f.apk" that is "/a/b". If the parent is
	 * not writable, it checks the directory from BrowserSettings instead. An empty path returns
	 * false without a dialog. An unwritable fallback, or a DownloadException, shows the
	 * save-directory error dialog and returns false.
	 */
	private boolean checkSavePath(Context context, DownloadInfo info) {
		if ( PathUtils.isEmpty(info.path) ) {
			return false;
		}
		String dir = new File(info.path).getParent();
		try {
			if ( ! StorageChecker.checkWritable(dir, null, true) ) {
				dir = BrowserSettings.getInstance().getSystemStringValue();
				// Only writability is tested. info.path is not changed to the fallback directory.
				if ( dir != null && StorageChecker.checkWritable(dir, null, true) ) {
					return true;
				}
			} else {
				return true;
			}
		} catch (DownloadException e) {
			e.printStackTrace();
		}
		DownloadDialogs.getInstance().showSaveDirError(context);
		return false;
	}
	
	public void continueDownload(DownloadInfo info) {
		Context context = KApplication.getInstance().getApplicationContext();
		// The connectivity check uses the application context, while dialogs use the
		// KBrowserService context. The download proceeds to resumeOrRestart unless the device is
		// off Wi-Fi, wifi-only is set, and the URL is not whitelisted; in that case the mobile
		// continue dialog is shown instead.
		if (!NetworkUtil.isWifiConnected(context)) {
			if ( BrowserSettings.getInstance().isWifiDownloadOnly()
					&& !MobileUrlWhitelist.getInstance().contains(info.url) ) {
				DownloadDialogs.getInstance().showMobileContinueDialog(
						KBrowserService.getInstance().getApplicationContext(), info);
			} else {
				resumeOrRestart(info);
			}
		} else {
			resumeOrRestart(info);
		}
	}
	
	public void resumeOrRestart(DownloadInfo info) {
		// Resumes directly only when isTaskComplete is true. Otherwise it shows the restart dialog
		// for the task id.
		if (DownloadService.getInstance().isTaskComplete(info.id)) {
			DownloadService.getInstance().resumeDownload(info.id);
		} else {
			DownloadDialogs.getInstance().showRestartDialog(
					KBrowserService.getInstance().getApplicationContext(), info.id);
		}
	}
	
	public void redownload(DownloadInfo info) {
		Context context = KApplication.getInstance().getApplicationContext();
		// Never restarts a task directly. Off Wi-Fi, with wifi-only set and the URL not
		// whitelisted, it shows the mobile restart dialog; in every other case it shows the plain
		// redownload dialog.
		if (!NetworkUtil.isWifiConnected(context)) {
			if ( BrowserSettings.getInstance().isWifiDownloadOnly() 
					&& !MobileUrlWhitelist.getInstance().contains(info.url) ) {
				DownloadDialogs.getInstance().showMobileRestartDialog(
						KBrowserService.getInstance().getApplicationContext(), info);
			} else {
				DownloadDialogs.getInstance().showRedownloadDialog(
						KBrowserService.getInstance().getApplicationContext(), info);
			}
		} else {
			DownloadDialogs.getInstance().showRedownloadDialog(
					KBrowserService.getInstance().getApplicationContext(), info);
		}
	}
}
