/*
 * Receives a download request in its launch intent and passes it to the browser's main controller.
 * onCreate resets the static downloadStarted flag and sets the layout. It logs a notification
 * action when the intent came from a download notification, then starts the download from the
 * intent extras. A receiver for "ACTION_FINISH_ACTIVITY" closes the activity; it is registered in
 * onCreate and unregistered in onDestroy. A granted storage permission resumes whichever deferred
 * action RequestPermission recorded.
 */
package com.galvano.toolkit.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.NotificationBarStats;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.toolkit.RequestPermission;
import com.galvano.toolkit.ToolkitActivity;

public class DownloadActivity extends ToolkitActivity {
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Static, so it is shared by every instance and readable from other classes. It is reset on
     * each onCreate and set only after startDownloadFromIntent hands a request off.
     */
    public static boolean downloadStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        downloadStarted = false;
        try {
            // Any RuntimeException from the parent onCreate is caught, and the finally block still
            // sets the layout.
            super.onCreate(savedInstanceState);
        }catch (RuntimeException ex){

        }finally {
            setContentView(R.layout.downloads_files_view);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The default of -1 marks the extra as absent; any other value means the launch came
            // from a download notification.
            if (intent.getIntExtra("download_notification_key_id", -1) != -1) {
                NotificationBarStats.logNotificationAction(9);
            }

            startDownloadFromIntent(intent);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FINISH_ACTIVITY");
        // On API 33 and later the receiver is registered as not exported, so only broadcasts from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so each instance removes the receiver it added.
        unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void startDownloadFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Missing extras, or an empty url or type, return early with downloadStarted still false.
        if (bundle == null) return;

        String url = bundle.getString("url");
        if (url == null || url.isEmpty()) {
            return;
        }
        String type = bundle.getString("type");
        if (type == null || type.isEmpty()) {
            return;
        }

        String cookies = bundle.getString("cookies");
        String mimeType = bundle.getString("mime");
        String userAgent = bundle.getString("userAgent");
        String auditReferer = bundle.getString("referer");
        String contentDisposition = bundle.getString("disposition");
        // Bundle.getLong yields 0 when "size" is absent, so contentLength is never null here.
        Long contentLength = bundle.getLong("size");


        // Base64 images take the image path, which needs only the url, user agent and referer;
        // every other type passes the full set of request fields.
        if (type.equals("base64_image")) {
            BrowserActivity.getInstance().getMainController().requestImageDownload(this, url, userAgent, auditReferer);
        } else {
            BrowserActivity.getInstance().getMainController().requestDownload(this, type, cookies, url, userAgent, mimeType,
                    contentDisposition, contentLength, auditReferer);
        }
        downloadStarted = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled. A denied or cancelled request changes nothing, and
        // a granted one resumes the action matching RequestPermission.pendingRequestCode.
        if (requestCode == RequestPermission.storageRequestCode) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (RequestPermission.pendingRequestCode == RequestPermission.expandStatusRequestCode) {
                    BrowserActivity.getInstance().getMainController().startPendingDownload();
                } else if (RequestPermission.pendingRequestCode == RequestPermission.readRequestCode) {
                    BrowserActivity.getInstance().getMainController().startImageDownload();
                } else if(RequestPermission.pendingRequestCode == RequestPermission.installRequestCode) {
                    BrowserActivity.getInstance().openDownloadActivity();
                }
            }
        }
    }
}
