/*
 * Static checks on the current process, thread and network state. The process name is cached when
 * set, and isMainProcess falls back to a lookup when it is empty. The network checks read the
 * active connection from ConnectivityManager and treat any failure as no connection.
 */
package kk.cc.antivirus.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.galvano.browser.KApplication;
import com.galvano.browser.ProcessNameUtil;

/**
 * Process, thread and network checks. The process name is handed in by KApplication at start;
 * isMainProcess reads it through ProcessNameUtil, so ":kbrowser_service" and ":gcm_service" are
 * not main.
 */
public class NetworkUtils {
    /**
     * Null until setProcessName is called.
     */
    private static String processName;

    public static void setProcessName(String name) {
        processName = name;
    }

    public static boolean isMainProcess() {
        String name = processName;
        if (TextUtils.isEmpty(name)) {
            // Looks the name up when none was set or the one set is empty.
            name = com.galvano.browser.utils.ColorUtil.getProcessName();
        }
        // An empty name still counts as the main process, as does type 0.
        return TextUtils.isEmpty(name) || ProcessNameUtil.getProcessType(name) == 0;
    }

    public static boolean isUiThread() {
        // A thread without a looper gets null here, so it is not the UI thread.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True while the active connection is a mobile (cellular) one.
     */
    public static boolean isMobileDataEnabled() {
        KApplication app = KApplication.getInstance();
        if (app == null) {
            // Before the application instance exists, mobile data counts as off.
            return false;
        }
        NetworkInfo info = getActiveNetworkInfo(app);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
