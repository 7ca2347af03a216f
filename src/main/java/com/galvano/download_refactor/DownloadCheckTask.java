/*
 * Checks a pending download and then hands its Request to DownloadService. The constructor stores
 * the request details and fills in a file name and a default save path. checkAndDownload then
 * posts to the UI thread and runs, in order, the save-path, free-space and network checks before
 * either starting at once or showing a size dialog. startDownload shows a name dialog while
 * needConfirm is set; the dialogs clear that flag and call startDownload again, going through a
 * mobile-data dialog first when the Wi-Fi-only setting is on and Wi-Fi is off. The static
 * appContext and sizeText are shared by every instance and overwritten by each one.
 */
package com.galvano.download_refactor;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.BrowserApp;
import com.galvano.browser.MainController;
import com.galvano.browser.downloadstat.DownloadingWindowStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.FileNameGenerator;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.content.widget.filename.FileNameBuilder;
import com.galvano.browser.ui.widget.ToastHelper;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.utils.UrlUtils;
import com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist;
import com.galvano.download_refactor.netstatus_manager.NetStatusDispatcher;
import com.galvano.download_refactor.notification.BaseDialog;
import com.galvano.toolkit.download.DownloadDialogs;

import org.chromium.base.ThreadUtils;

public class DownloadCheckTask {
	/**
	 * Every constructor call replaces this value; the inner dialogs and the toasts all read it.
	 */
	private static Context appContext;
	static String sizeText;

	private Request request;
	private String url;
	String userAgent;
	String cookies;
	String contentDisposition;
	String fileName;
	String savePath;
	long totalSize;
	/**
	 * While true, startDownload shows SaveNameDialog instead of downloading; the save and continue
	 * paths clear it first.
	 */
	boolean needConfirm = false;
	/**
	 * Nothing here sets this to true; when it is true, startDownload calls setEnabled(false) on
	 * the request before downloading.
	 */
	boolean needStopOthers = false;
	private int dialogMode;
	/**
	 * Set only by the continue button of MobileDataDialog; doDownload then whitelists the url and
	 * passes -1 as the allowed network types instead of 6.
	 */
	boolean mobileConfirmed = false;
	private int tabId;

	public DownloadCheckTask(Context context, Request request, String url,
							 String userAgent, String contentDisposition, long totalSize,
							 String cookies, boolean needConfirm, int tabId, String fileName) {
		DownloadCheckTask.appContext = context;
		this.request = request;
		this.url = url;
		this.userAgent = userAgent;
		this.cookies = cookies;
		this.contentDisposition = contentDisposition;
		this.totalSize = totalSize;
		// generateFileName reads url, userAgent and contentDisposition, so those assignments must
		// stay above this line.
		this.fileName = fileName != null ? fileName : generateFileName();
		// Only a default; prepareSavePath resolves savePath again before it is used.
		this.savePath = FileNameGenerator.resolvePath("");
		this.needConfirm = needConfirm;
		this.tabId = tabId;
	}

	/**
	 * A checkLevel of 0 downloads straight after the checks, 1 shows SaveSizeDialog first, and any
	 * other value runs the checks and then does nothing.
	 */
	public void checkAndDownload(int checkLevel) {
		if (TextUtils.isEmpty(this.url)) {
			Logger.logError("DownloadManagerCheck",
					"params == null or url is empty!");
			return;
		}
		final int flag = checkLevel;
		ThreadUtils.postOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The path is prepared first because checkSpace queries the available space at
				// savePath.
				if (!prepareSavePath()) {
					return;
				}
				if (!DownloadCheckTask.checkSpace(appContext, savePath,
						totalSize)) {
					return;
				}
				if (!checkNetworkAgain()) {
					return;
				}
				if (flag == 0) {
					startDownload();
				}
				else if (flag == 1) {
					// A length of 0 or -1 means the size is unknown, so the unknown-size string is
					// shown instead of a formatted byte count.
					if (totalSize <= 0) {
						sizeText = BrowserApp.getInstance().getResources().getString(R.string.dialog_size_unknow);
					}
					else {
						sizeText = Formatter.formatFileSize(
								appContext, totalSize);
					}
					// needLog is false here, so dialogMode becomes 1, whereas the name dialog from
					// startDownload uses 4.
					new SaveSizeDialog(DownloadCheckTask.this,
							fileName, new String[] { sizeText },
							false).showDialog();
				}
			}
		});
	}

	private boolean checkNetworkAgain() {
		if (!checkNetwork()) {
			return false;
		}
		return true;
	}

	class SaveNameDialog extends BaseDialog {
		public SaveNameDialog(DownloadCheckTask checkTask, String fileName, String[] values,
				boolean needLog) {
			context = appContext;
			type = 12;
			message = fileName;
			messages = values;
			buttons = new String[] { getString(R.string.s_general_save),
					getString(R.string.cancel) };
			// This writes the outer task's dialogMode, which the stats calls in onInputResult and
			// onCancel later report.
			dialogMode = needLog ? 4 : 1;
		}

		@Override
		public void onInputResult(int which,
				String input) {
			// which 0 is the save button: the typed input replaces fileName, and needConfirm is
			// cleared so that startDownload downloads instead of showing this dialog again.
			if (0 == which) {
				needConfirm = false;
				fileName = input;
				if (isMobileBlocked()) {
					(new DownloadCheckTask.MobileDataDialog(DownloadCheckTask.this))
							.showDialog();
				}
				else {
					startDownload();
				}
			}
			else if (1 != which) {
				// The cancel button (1) logs nothing; only which 3 is logged.
				if (3 == which)
					DownloadingWindowStats.logDownloadingWindow(3, 9,
							dialogMode);
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			DownloadingWindowStats.logDownloadingWindow(3, 8, dialogMode);
		}

		@Override
		public void onButtonResult(int which, boolean[] checked) {

		}

		@Override
		public void onShow() {

		}
	}

	/**
	 * Blocked only when the Wi-Fi-only setting is on and NetStatusDispatcher reports no Wi-Fi.
	 */
	private boolean isMobileBlocked() {
		return (BrowserSettings.getInstance().isWifiDownloadOnly())
				&& (!NetStatusDispatcher.getInstance().isOnWifi());
	}

	/**
	 * Behaves like SaveNameDialog apart from type.
	 */
	class SaveSizeDialog extends DownloadCheckTask.SaveNameDialog {
		public SaveSizeDialog(DownloadCheckTask checkTask, String fileName, String[] values,
				boolean value) {
			super(checkTask, fileName, values, value);
			type = 11;
		}
	}

	class MobileDataDialog extends BaseDialog {
		DownloadCheckTask owner;

		public MobileDataDialog(DownloadCheckTask checkTask) {
			this.owner = checkTask;
			context = appContext;
			type = 1;
			message = getString(R.string.s_download_hint_mobile);
			messages = null;
			String[] labels = new String[2];
			labels[0] = getString(R.string.s_download_lable_continue);
			labels[1] = getString(R.string.cancel);
			buttons = labels;
		}

		@Override
		public void onButtonResult(int which,
				boolean[] checked) {
			if (0 == which) {
				// This replaces the tab id that startDownload later passes to onDownloadStarted.
				DownloadCheckTask.this.tabId = MainController.stateSecond;
				DownloadCheckTask.this.needStopOthers = false;
				DownloadCheckTask.this.mobileConfirmed = true;
				continueAfterConfirm();
				DownloadingWindowStats.logDownloadingWindow(5, 4, 5);
			}
			else if (1 == which) {
				DownloadingWindowStats.logDownloadingWindow(5, 3, 5);
			}
			else if (3 == which) {
				DownloadingWindowStats.logDownloadingWindow(5, 9, 5);
			}
		}

		@Override
		public void onCancel(
				DialogInterface dialog) {
			DownloadingWindowStats.logDownloadingWindow(5, 8, 5);
		}

		@Override
		public void onInputResult(int which,
				String input) {
		}

		@Override
		public void onShow() {
			DownloadingWindowStats.logDownloadingWindow(5, 1, 5);
		}

		private void continueAfterConfirm() {
			ThreadUtils.postOnUiThread(new Runnable() {
				private DownloadCheckTask dialogOwner = owner;

				@Override
				public void run() {
					needConfirm = false;
					startDownload();
				}
			});
		}
	}

	/**
	 * This is called twice for a confirmed download: once to show the name dialog, and again from
	 * a dialog after needConfirm is cleared.
	 */
	private void startDownload() {
		if (needConfirm) {
			if (totalSize <= 0) {
				sizeText = BrowserApp.getInstance().getResources().getString(R.string.dialog_size_unknow);
			}
			else {
				sizeText = Formatter.formatFileSize(appContext,
						totalSize);
			}
			new SaveNameDialog(this, fileName, new String[] { sizeText },
					true).showDialog();
		}
		else {
			// The network is checked again because time can pass while a dialog is open;
			// checkNetwork shows the toast itself.
			if (!checkNetwork()) {
				return;
			}

			if (needStopOthers) {
				request.setEnabled(false);
			}
			// With no activity instance the start notice is skipped, but the download still
			// proceeds.
			if(BrowserActivity.getInstance() != null) {
				BrowserActivity.getInstance().getMainController().onDownloadStarted(tabId);
			}
			doDownload();
		}
	}

	/**
	 * The network check passes only when isConnected returns true. On failure this method already shows
	 * the error toast.
	 */
	private boolean checkNetwork() {
		if (!NetStatusDispatcher.getInstance().isConnected()) {
			ToastHelper.showToast(appContext, R.string.download_detail_network_error);
			return false;
		}
		return true;
	}

	/**
	 * Callers pass the download length as freeSpace. For example, 0 returns true without a query,
	 * 500 with 1000 bytes available returns true, and 1000 with 1000 available shows the dialog
	 * and returns false, because the comparison is strict.
	 */
	public static boolean checkSpace(Context context, String path, long freeSpace) {
		if (freeSpace <= 0) {
			return true;
		}
		if (freeSpace < DownloadDirectory.getAvailableSpace(path)) {
			return true;
		}
		new NoSpaceDialog(context).showDialog();
		return false;
	}

	/**
	 * Shows one return button; its callbacks do nothing.
	 */
	static class NoSpaceDialog extends BaseDialog {

		public NoSpaceDialog() {
			setupNoSpace();
		}
		public NoSpaceDialog(Context context) {
			super(context);
			setupNoSpace();
		}

		@Override
		public void onCancel(DialogInterface dialog) {

		}

		@Override
		public void onButtonResult(int which, boolean[] isChecked) {

		}

		@Override
		public void onInputResult(int which, String item) {

		}

		@Override
		public void onShow() {
			dismissNoSpace();
		}

		private void dismissNoSpace() {
        	
        }

		public void setupNoSpace() {
			type = 0;
			message = getString(R.string.s_download_hint_sd_card_no_space);
			messages = null;

			buttons = new String[1];
			buttons[0] = getString(R.string.btn_download_return);
		}
	}

	private boolean prepareSavePath() {
		// The resolved path is stored back, so checkSpace and doDownload use it. A
		// DownloadException is handled like an unwritable directory: the error dialog is shown and
		// false is returned.
		savePath = FileNameGenerator.resolvePath(savePath);
		final String dir = savePath;
		try {
			if (StorageChecker.checkWritable(dir, null, true)) {
				return true;
			}
		} catch (DownloadException e) {
			e.printStackTrace();
		}
		DownloadDialogs.getInstance().showSaveDirError(appContext);
		return false;
	}

	private void doDownload() {
		if (mobileConfirmed) {
			MobileUrlWhitelist.getInstance().addUrl(appContext, url);
		}
		request.setAllowedNetworkTypes(mobileConfirmed ? -1 : 6);
		// Only the destination gets the name from getUniqueFileName; the fileName field keeps the
		// chosen name.
		String name = FileNameGenerator.getUniqueFileName(fileName, savePath);
		try {
			request.setDestinationInExternalDir(savePath, name);
		} catch (IllegalStateException e) {
			Toast.makeText(appContext, "USB storage unavailable", Toast.LENGTH_SHORT).show();
			return;
		}
		DownloadService.getInstance().startDownload(request);
	}

	/**
	 * The name is guessed from the Content-Disposition and the URL's file name, then passed
	 * through FileNameBuilder together with the url and user agent.
	 */
	private String generateFileName() {
		String fileName = UrlUtils.guessFileName(contentDisposition,
				UrlUtils.getUrlFileName(url), false);

		return FileNameBuilder.build(url, fileName, userAgent, true);
	}

}
