/*
 * Shows the download prompts for resuming, continuing over mobile data, restarting, redownloading,
 * an unusable URL and an unavailable save folder, and routes the chosen button to DownloadService
 * or a new screen. The five SmartDialog prompts first check NetworkUtils.isMainProcess(): in the
 * main process they build a dialog with one message and two labelled buttons and act on button
 * index 0, otherwise they pass the download to a KBrowserService method instead. The two
 * mobile-data prompts also log the shown dialog, each button and a cancel through
 * DownloadingWindowStats. The two inner dialogs extend BaseDialog and take their context from
 * initContext() or from the caller.
 */
package com.galvano.toolkit.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.downloadstat.DownloadingWindowStats;
import com.galvano.browser.privatealbum.LocationSelectionActivity;
import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist;
import com.galvano.download_refactor.notification.BaseDialog;
import com.galvano.toolkit.ToolkitActivity;

import kk.cc.antivirus.common.utils.NetworkUtils;

/**
 * Used as a process-wide singleton through getInstance(); apart from the context field, the dialog
 * methods keep no state between calls.
 */
public class DownloadDialogs {

    /**
     * Set only by initContext() and read only by showInvalidUrlDialog(); the other methods take
     * their own context parameter, which hides this field.
     */
    private Context context;

    private static DownloadDialogs instance;

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static DownloadDialogs getInstance() {
        if(instance == null){
            instance = new DownloadDialogs();
        }
        return instance;
    }

    public void initContext() {
        // The top context is read from KApplication at call time, so a dialog built from it
        // belongs to whichever screen is current then.
        context = KApplication.getInstance().getTopContext();
    }

    public void showResumeDialog(Context context, final DownloadInfo info) {
        if (NetworkUtils.isMainProcess()) {
            SmartDialog dialog = new SmartDialog(context);
            dialog.showByType(1, context.getResources().getString(R.string.s_download_text_resuming_tips), null, new String[]{context.getResources().getString(R.string.s_download_lable_pause), context.getResources().getString(R.string.s_dialog_cancel)});
            dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {

                @Override
                public void onButtonResult(int which, boolean[] check) {
                    // Index 0 is the pause button and pauses the download by id; cancel and any
                    // other result only close the dialog.
                    if(which == 0) {
                        DownloadService.getInstance().pauseDownload(info.id);
                    }
                }

            });
            dialog.safeShow();
        } else {
            // Outside the main process no dialog is shown; the item goes to
            // KBrowserService.openDownloadItem instead.
            KBrowserService.getInstance().openDownloadItem(info);
        }
    }

    public void showMobileContinueDialog(final Context context, final DownloadInfo info) {
        if(NetworkUtils.isMainProcess()) {
            SmartDialog dialog = new SmartDialog(context);
            dialog.showByType(1, context.getResources().getString(R.string.s_download_hint_mobile), null, new String[]{context.getResources().getString(R.string.s_download_lable_continue), context.getResources().getString(R.string.s_download_lable_pause)});
            dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {

                @Override
                public void onButtonResult(int which, boolean[] check) {
                    // Continue first whitelists the URL for mobile data through MobileUrlWhitelist
                    // and then branches on isTaskComplete: false leads to resumeOrPause(), which
                    // checks again and either resumes or shows the restart prompt, while true
                    // resumes the download directly.
                    if(which == 0) {
                        MobileUrlWhitelist.getInstance().addUrl(context, info.url);
                        if(!DownloadService.getInstance().isTaskComplete(info.id)) {
                            resumeOrPause(context, info);
                        } else {
                            DownloadService.getInstance().resumeDownload(info.id);
                        }
                        // Each handled button logs its own code; results other than 0, 1 and 3 log
                        // nothing.
                        DownloadingWindowStats.logDownloadingWindow(5, 4, 5);
                    } else if(which == 1){
                        DownloadingWindowStats.logDownloadingWindow(5, 3, 5);
                    } else if(which == 3) {
                        DownloadingWindowStats.logDownloadingWindow(5, 9, 5);
                    }
                }

            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog without pressing a button logs a separate cancel code.
                    DownloadingWindowStats.logDownloadingWindow(5, 8, 5);
                }

            });
            dialog.safeShow();
            // The shown event is logged right after safeShow(), whichever button is chosen later.
            DownloadingWindowStats.logDownloadingWindow(5, 1, 5);
        } else {
            KBrowserService.getInstance().openDownloadItemInfo(info);
        }
    }

    public void showRestartDialog(final Context context, final long downloadId) {
        if(NetworkUtils.isMainProcess()) {
            SmartDialog dialog = new SmartDialog(context);
            dialog.showByType(1, context.getResources().getString(R.string.download_dialog_url_cant_continue), null, new String[]{context.getResources().getString(R.string.s_download_lable_redownload), context.getResources().getString(R.string.s_dialog_cancel)});
            dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
                @Override
                public void onButtonResult(int which, boolean[] check) {
                    if (which == 0) {
                        // Restart is requested through an explicit service intent: action
                        // "RESTART_DOWNLOAD" sent to KBrowserService, with the id in the extra
                        // "xpdownloader_id", rather than through a direct DownloadService call.
                        Intent itt = new Intent("RESTART_DOWNLOAD");
                        itt.setComponent(new ComponentName(context, KBrowserService.class));
                        itt.putExtra("xpdownloader_id", downloadId);
                        context.startService(itt);
                    }
                }
            });
            dialog.show();
        } else {
            // Outside the main process only the id is available, so it is passed to
            // KBrowserService.openDownloadById.
            KBrowserService.getInstance().openDownloadById(downloadId);
        }
    }

    public void showRedownloadDialog(final Context context, final DownloadInfo info) {
        if(NetworkUtils.isMainProcess()) {
            SmartDialog dialog = new SmartDialog(context);
            dialog.showByType(1, context.getResources().getString(R.string.download_dialog_url_cant_continue), null, new String[]{context.getResources().getString(R.string.s_download_lable_redownload), context.getResources().getString(R.string.s_dialog_cancel)});
            dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
                @Override
                public void onButtonResult(int which, boolean[] check) {
                    if (which == 0) {
                        // Redownload restarts the same id through DownloadService.restartDownload.
                        DownloadService.getInstance().restartDownload(info.id);
                    }
                }
            });
            dialog.show();
        } else {
            KBrowserService.getInstance().openDownloadItemFolder(info);
        }
    }

    public void showMobileRestartDialog(final Context context, final DownloadInfo info) {
        if(NetworkUtils.isMainProcess()) {
            SmartDialog dialog = new SmartDialog(context);
            dialog.showByType(1, context.getResources().getString(R.string.s_download_hint_mobile), null, new String[]{context.getResources().getString(R.string.s_download_lable_continue), context.getResources().getString(R.string.s_download_lable_pause)});
            dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {

                @Override
                public void onButtonResult(int which, boolean[] check) {
                    if(which == 0) {
                        MobileUrlWhitelist.getInstance().addUrl(context, info.url);
                        // After the URL is whitelisted, continuing does not restart at once but
                        // chains into showRedownloadDialog(), so the user confirms a second time.
                        showRedownloadDialog(context, info);
                        DownloadingWindowStats.logDownloadingWindow(5, 4, 5);
                    } else if(which == 1){
                        DownloadingWindowStats.logDownloadingWindow(5, 3, 5);
                    } else if(which == 3) {
                        DownloadingWindowStats.logDownloadingWindow(5, 9, 5);
                    }
                }

            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    DownloadingWindowStats.logDownloadingWindow(5, 8, 5);
                }

            });
            dialog.safeShow();
            DownloadingWindowStats.logDownloadingWindow(5, 1, 5);
        } else {
            KBrowserService.getInstance().openDownloadItemDetail(info);
        }
    }


    /**
     * Resumes the task directly or, failing that, asks the user to restart it.
     */
    public void resumeOrPause(final Context context, final DownloadInfo info) {
        // The choice rests on isTaskComplete alone: true resumes by id, false opens the restart
        // prompt for the same id.
        if(DownloadService.getInstance().isTaskComplete(info.id)) {
            DownloadService.getInstance().resumeDownload(info.id);
        } else {
            showRestartDialog(context, info.id);
        }
    }

    public void showSaveDirError(final Context context) {
        // A new SaveDirDialog is built on each call; nothing is cached.
        new SaveDirDialog(context).showDialog();
    }


    /**
     * Asks whether to open the page of a download whose URL can no longer be used.
     */
    public void showInvalidUrlDialog(long xpId, String url) {
        // initContext() must run first, because InvalidUrlDialog receives the context field rather
        // than a parameter.
        this.initContext();
        new InvalidUrlDialog(xpId, url, context).showDialog();
    }

    /**
     * Non-static inner dialog whose message and two buttons, open and cancel, are fixed in the
     * constructor.
     */
    public class InvalidUrlDialog extends BaseDialog {
        final String url;
        final long downloadId;

        /**
         * The id is a boxed Long unboxed into downloadId, so a null id throws NullPointerException
         * here; showInvalidUrlDialog passes a primitive, which autoboxes.
         */
        private InvalidUrlDialog(Long id, String url, Context context) {
            super();
            // The context is assigned before the getString calls that build the message and button
            // labels.
            this.context = context;
            this.url = url;
            downloadId = id;
            type = 1;
            message = getString(R.string.download_dialog_url_invalid);
            title = null;
            buttons = new String[]{getString(R.string.download_btn_access), getString(R.string.btn_download_cancel)};
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }

        @Override
        public void onInputResult(int which, String input) {

        }

        @Override
        public void onButtonResult(int which, boolean[] check) {
            if (which == 0) {
                String pageUrl = url;
                // Deletes the download record and then loads its page URL in the browser; the URL
                // comes from the final field, so the deletion does not change it.
                DownloadService.getInstance().deleteDownloads(new long[]{downloadId}, true);
                ClipboardUtil.loadUrl(context, pageUrl, "_load_url_from_kbrowser_download_");
            }
        }

        @Override
        public void onShow() {

        }
    }

    /**
     * Offers to pick another save folder; only button index 0 does anything.
     */
    public class SaveDirDialog extends BaseDialog {

        public SaveDirDialog(Context context) {
            super();
            this.context = context;
            type = 1;
            message = getString(R.string.download_save_dir_unavailable);
            title = null;
            buttons = new String[]{getString(R.string.btn_download_change), getString(R.string.btn_download_cancel)};
        }

        @Override
        public void onCancel(DialogInterface dialog) {

        }

        @Override
        public void onInputResult(int which, String input) {

        }

        @Override
        public void onButtonResult(int which, boolean[] check) {
            if (which == 0) {
                // With a storage root available, the download location settings open inside
                // ToolkitActivity; otherwise LocationSelectionActivity is started on the dialog's
                // context.
                if (StorageHelper.hasStorageRoot()) {
                    ToolkitActivity.start(context, R.layout.setting_download_location_activity);
                } else {
                    Intent intent = new Intent(context, LocationSelectionActivity.class);
                    context.startActivity(intent);
                }
            }
        }

        @Override
        public void onShow() {

        }
    }

}
