/*
 * Tracks the connection as none, mobile or Wi-Fi from the system ConnectivityManager and sends a
 * message only when that state changes. start records the current state before registering, so the
 * receiver reacts only to real changes; stop unregisters it.
 */
package com.galvano.download_refactor.netstatus_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvano.browser.model.impl.BrowserSettings;

/**
 * Watches the connection and tells ManagerUIHandler when it changes: on Wi-Fi everything that
 * waited for the network goes on (104); on mobile data, with Wi-Fi-only set, only the allowed
 * downloads may run (100), else all go on (101).
 */
public class NetStatusManager {
    private static final int NONE = 0;
    private static final int MOBILE = 1;
    private static final int WIFI = 2;

    private Context context;
    private ManagerUIHandler handler;
    private int state = -1;
    private boolean registered;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Losing the connection updates state without a message, so reaching Wi-Fi again later
            // still sends 104; repeated broadcasts for the same state send nothing.
            int now = currentState();
            if (now == state) {
                return;
            }
            state = now;
            if (now == WIFI) {
                handler.sendEmptyMessage(104);
            } else if (now == MOBILE) {
                handler.sendEmptyMessage(BrowserSettings.getInstance().isWifiDownloadOnly() ? 100 : 101);
            }
        }
    };

    public NetStatusManager(Context context, ManagerUIHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void start() {
        // Read again on every start, even when already registered, so a restart compares against
        // the present connection instead of an old one.
        state = currentState();
        if (registered) {
            return;
        }
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public void stop() {
        if (!registered) {
            return;
        }
        context.unregisterReceiver(receiver);
        registered = false;
    }

    /**
     * Connected by Wi-Fi.
     */
    public boolean isOnWifi() {
        return currentState() == WIFI;
    }

    /**
     * Connected by another network, mobile data.
     */
    public boolean isOnMobileData() {
        return currentState() == MOBILE;
    }

    private int currentState() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No ConnectivityManager, no active network, or one not yet connected all count as NONE.
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        // Any connected network that is not Wi-Fi, such as Ethernet, counts as MOBILE here.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
    }
}
