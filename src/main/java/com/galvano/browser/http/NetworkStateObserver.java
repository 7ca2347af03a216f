/*
 * Turns connectivity broadcasts into calls on a static list of NetworkStateListeners. register()
 * creates one receiver and reports the active network each time a broadcast arrives. unregister()
 * removes it. The listener list is separate from the receiver: listeners can be added before
 * register(), and they stay after unregister() until release() clears them. The class lock guards
 * the receiver field, and the list's own lock guards the listener list.
 */
package com.galvano.browser.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for connectivity broadcasts while registered and tells its listeners the active network.
 */
public class NetworkStateObserver {

    public interface NetworkStateListener {
        void onNetworkStateChanged(NetworkInfo info);
    }

    private static final List<NetworkStateListener> listeners = new ArrayList<NetworkStateListener>();

    private static BroadcastReceiver receiver;

    public static synchronized void register(Context context) {
        // A second register() does nothing while a receiver exists, so listeners are not called
        // twice for one broadcast.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The value is null when there is no active network; listeners must handle null,
                // which isConnected(null) does by returning false.
                NetworkInfo info = getActiveNetworkInfo(context);
                List<NetworkStateListener> copy;
                synchronized (listeners) {
                    // Listeners run from a copy taken outside the lock, so a listener may add or
                    // remove listeners during its callback.
                    copy = new ArrayList<NetworkStateListener>(listeners);
                }
                for (NetworkStateListener listener : copy) {
                    listener.onNetworkStateChanged(info);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // API level 33 and later requires the flag variant of registerReceiver for a receiver
        // registered at runtime; earlier levels use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static synchronized void unregister(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
            }
            receiver = null;
        }
    }

    public static void release() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public static void addListener(NetworkStateListener listener) {
        synchronized (listeners) {
            // Null and duplicate listeners are ignored, so each listener is called at most once
            // per broadcast.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(NetworkStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(getActiveNetworkInfo(context));
    }

    public static boolean isConnected(NetworkInfo info) {
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
