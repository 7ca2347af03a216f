/*
 * Opens a finished download for the user and reports failures through dialogs or toasts. The
 * startDownload variants first record the path as last opened, directly through DownloadManagerImp
 * in the main process or through KBrowserService elsewhere, then fall into openDownloadInViewer.
 * Outside the main process that method hands the whole open to KBrowserService. In the main
 * process it checks the storage location, offers to restart a missing download, and otherwise
 * starts AlbumActivity in image, video or generic mode. openFileAtPath repeats the same checks for
 * a bare path and opens the file through FileTypeUtil instead.
 */
package com.galvano.browser.screen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.BrowserApp;
import com.galvano.browser.KApplication;
import com.galvano.browser.KBrowserService;
import com.galvano.browser.model.impl.FileNameGenerator;
import com.galvano.browser.privatealbum.AlbumActivity;
import com.galvano.browser.privatealbum.utils.FileTypeUtils;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadManagerImp;
import com.galvano.download_refactor.DownloadService;
import kk.cc.antivirus.common.utils.NetworkUtils;

import java.io.File;

public class DownloadOpenHelper {
    /**
     * Uses the application context, so no caller Context is needed; info must be non-null because
     * its path is read directly.
     */
    public static boolean isInSdcard(DownloadInfo info) {
        return FileNameGenerator.isOnSdcard(BrowserApp.getAppContext(), info.path);
    }

    public static boolean isPathInSdcard(String path) {
        return FileNameGenerator.isOnSdcard(BrowserApp.getAppContext(), path);
    }

    /**
     * Neither notified nor from a toast. Shares the path and return-free behaviour of startDownload.
     */
    public static void startDownloadDefault(Context context, final DownloadInfo info) {
        startDownloadForced(context, false, info);
    }

    /**
     * Passes fromToast as false, so the caller chooses only the notification flag.
     */
    public static void startDownloadForced(Context context, boolean fromNotify, DownloadInfo info) {
        startDownload(context, fromNotify, info, false);
    }

    public static void startDownload(Context context, boolean fromNotify, DownloadInfo info, boolean fromToast) {
        if (info == null) {
            return;
        }

        // Only the main process updates the last-opened record itself; other processes send the
        // path to KBrowserService, and the open below happens in both cases.
        if (NetworkUtils.isMainProcess()) {
            DownloadManagerImp.updateLastOpened(info.path);
        } else {
            KBrowserService.getInstance().broadcastDestPath(info.path);
        }
        openDownloadInViewer(context, fromNotify, info, fromToast);
    }

    /**
     * Performs the same open as startDownload but skips the last-opened bookkeeping and returns
     * the result to the caller.
     */
    public static boolean openDownloadedFile(Context context, boolean fromNotify, DownloadInfo info) {
        return openDownloadInViewer(context, fromNotify, info, false);
    }

    /**
     * Returns true when the viewer activity was started, or when the request was handed to
     * KBrowserService from another process without waiting for the outcome. Returns false after
     * any dialog or toast.
     */
    public static boolean openDownloadInViewer(Context context, boolean fromNotify, final DownloadInfo info, boolean fromToast) {

        if (!NetworkUtils.isMainProcess()) {
            KBrowserService.getInstance().openFileFromNotify(fromNotify, info);
            return true;
        }

        boolean isSuccess = false;
        // A path that FileNameGenerator.isOnSdcard rejects gets a single-button notice and a false
        // result, and the file is never touched.
        if (!isInSdcard(info)) {
            SmartDialog dialog = new SmartDialog(context);
            final String[] items = {context.getResources().getString(R.string.s_general_ok)};
            dialog.showByType(0, context.getResources().getString(R.string.s_download_op_sdcard_faild),
                    null, items);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            dialog.safeShow();
        } else {
            try {
                File to = new File(info.path);
                if (to == null || !to.exists()) {
                    String title = context.getResources().getString(R.string.s_download_alert_no_file);
                    SmartDialog dialog = new SmartDialog(context);
                    // Button index 0 is the first label, OK, which restarts the download by its
                    // id; Cancel and dismissal leave the download as it is.
                    dialog.showByType(1, title,
                            new String[]{}, new String[]{context.getResources().getString(R.string.s_general_ok), context.getResources().getString(R.string.s_general_cancel)});
                    dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
                        @Override
                        public void onButtonResult(int buttonId, boolean[] checkbox) {
                            switch (buttonId) {
                                case 0:
                                    DownloadService.getInstance().restartDownload(info.id);
                                    break;
                            }
                        }
                    });
                    dialog.safeShow();
                } else {
                    Intent intent = new Intent(context, AlbumActivity.class);
                    intent.putExtra("EXTRA_OPEN_FILE_FROM_NOTIFY", fromNotify);
                    intent.putExtra("EXTRA_OPEN_FILE_FROM_TOAST", fromToast);
                    // Images are checked first on the File, then videos by the type string from
                    // the path, so a file that matches both opens as an image. Everything else
                    // goes to the generic mode, which receives the File object itself.
                    if (FileTypeUtils.isImage(to)) {
                        // The media type is a static setting on AlbumActivity, so it must be set
                        // before startActivity for the new activity to read the right mode.
                        AlbumActivity.setMediaType(1);
                        intent.putExtra("EXTRA_VIEW_SINGLE_IMAGE", true);
                        intent.putExtra("EXTRA_IMAGE_PATH", info.path);
                    } else if ("video".equals(FileTypeUtil.getFileType(info.path))) {
                        AlbumActivity.setMediaType(2);
                        intent.putExtra("EXTRA_VIEW_SINGLE_VIDEO", true);
                        intent.putExtra("EXTRA_VIDEO_PATH", info.path);
                    } else {
                        intent.putExtra("EXTRA_VIEW_SINGLE_3RD", true);
                        intent.putExtra("EXTRA_3RD_FILE", to);
                    }
                    context.startActivity(intent);
                    isSuccess = true;
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
            } catch (SecurityException e) {
                Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
            }
        }
        return isSuccess;
    }

    public static boolean openFileAtPath(String path, int type) {

        Context context = KApplication.getInstance().getTopContext();
        boolean isSuccess = false;
        if (!isPathInSdcard(path)) {
            SmartDialog dialog = new SmartDialog(context);
            final String[] items = {context.getResources().getString(R.string.s_general_ok)};
            dialog.showByType(0, context.getResources().getString(R.string.s_download_op_sdcard_faild),
                    null, items);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
            dialog.safeShow();
        } else {
            try {
                File to = new File(path);
                if (to == null || !to.exists()) {
                    String title = context.getResources().getString(R.string.s_download_alert_no_file);
                    SmartDialog dialog = new SmartDialog(context);
                    dialog.showByType(1, title,
                            new String[]{}, new String[]{context.getResources().getString(R.string.s_general_ok), context.getResources().getString(R.string.s_general_cancel)});
                    // Neither button acts here, because only a path is known and there is no
                    // download id to restart.
                    dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
                        @Override
                        public void onButtonResult(int buttonId, boolean[] checkbox) {
                        }
                    });
                    dialog.safeShow();
                } else {
                    // A non-zero result from FileTypeUtil.openFile shows a toast, but isSuccess
                    // still becomes true, so the return value only says that the file existed and
                    // an open was attempted.
                    if (FileTypeUtil.openFile(context, to, type) != 0) {
                        Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
                    }
                    isSuccess = true;
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
            } catch (SecurityException e) {
                Toast.makeText(context, context.getResources().getString(R.string.s_download_not_acceptable), Toast.LENGTH_SHORT).show();
            }
        }
        return isSuccess;
    }
}
