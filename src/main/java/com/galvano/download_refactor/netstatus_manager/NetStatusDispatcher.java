/*
 * Keeps one process-wide dispatcher that fans network-status download events out to every
 * registered delegate. init creates a NetStatusManager, hands it a ManagerUIHandler on the
 * download handler's looper with this dispatcher as its delegate, and starts it. Messages that
 * manager sends therefore reach the onDownload methods here, which forward them to all delegates.
 * The wifi and connectivity queries ask the same manager and report false until init has run.
 * release stops that manager.
 */
package com.galvano.download_refactor.netstatus_manager;

import android.content.Context;
import android.os.Handler;

import com.galvano.browser.utils.ObserverList;

import java.util.Iterator;

/**
 * 把网络状态事件分发给所有已注册的代理
 */
public class NetStatusDispatcher implements ManagerUIHandler.IDelegate {
    /**
     * Created lazily by the first getInstance call and then reused.
     */
    private static NetStatusDispatcher instance;
    private ObserverList<ManagerUIHandler.IDelegate> delegates = new ObserverList<>();
    /**
     * Null until init runs, and the network queries treat that state as offline.
     */
    private NetStatusManager manager;

    public static NetStatusDispatcher getInstance() {
        if (instance == null) {
            instance = new NetStatusDispatcher();
        }

        return instance;
    }

    /**
     * The handler's looper runs the ManagerUIHandler, so the callbacks below fire on that thread.
     * Each call builds and starts a new manager and replaces the field.
     */
    public void init(Context context, Handler downloadHandler) {
        manager = new NetStatusManager(context, new ManagerUIHandler(downloadHandler.getLooper(), context, this));
        manager.start();
    }

    /**
     * Unregisters the current manager's network receiver; the service calls this when it is
     * destroyed.
     */
    public void release() {
        // Before init there is no manager, so release does nothing.
        if (manager != null) {
            manager.stop();
        }
    }

    public void addDelegate(ManagerUIHandler.IDelegate delegate) {
        // Null delegates are ignored here, and the loops also skip null entries.
        if (delegate == null) {
            return;
        }
        delegates.add(delegate);
    }

    public boolean isOnWifi() {
        if (manager == null) {
            return false;
        }

        return manager.isOnWifi();
    }

    /**
     * 是否已联网，
     * 区别于isOnWifi，它还算上移动数据
     */
    public boolean isConnected() {
        // Before init this reports false, like isOnWifi.
        if (manager == null) {
            return false;
        }

        // Mobile data counts as connected here but not in isOnWifi.
        return manager.isOnWifi() || manager.isOnMobileData();
    }

    @Override
    public void onDownloadStart() {
        // Every fan-out method has this shape: beginIteration, visit each non-null delegate, then
        // endIteration in finally, so the pair stays matched even when a delegate throws.
        delegates.beginIteration();
        try {
            Iterator<ManagerUIHandler.IDelegate> iter = delegates.iterator();
            while (iter.hasNext()) {
                ManagerUIHandler.IDelegate delegate = iter.next();
                if (delegate != null) {
                    delegate.onDownloadStart();
                }
            }
        } finally {
            delegates.endIteration();
        }
    }

    @Override
    public void onDownloadPause() {
        // Same pattern as onDownloadStart, forwarding pause.
        delegates.beginIteration();
        try {
            Iterator<ManagerUIHandler.IDelegate> iter = delegates.iterator();
            while (iter.hasNext()) {
                ManagerUIHandler.IDelegate delegate = iter.next();
                if (delegate != null) {
                    delegate.onDownloadPause();
                }
            }
        } finally {
            delegates.endIteration();
        }
    }

    @Override
    public void onDownloadStop() {
        // Same pattern, forwarding stop.
        delegates.beginIteration();
        try {
            Iterator<ManagerUIHandler.IDelegate> iter = delegates.iterator();
            while (iter.hasNext()) {
                ManagerUIHandler.IDelegate delegate = iter.next();
                if (delegate != null) {
                    delegate.onDownloadStop();
                }
            }
        } finally {
            delegates.endIteration();
        }
    }

    @Override
    public void onDownloadFinish() {
        // Same pattern, forwarding finish.
        delegates.beginIteration();
        try {
            Iterator<ManagerUIHandler.IDelegate> iter = delegates.iterator();
            while (iter.hasNext()) {
                ManagerUIHandler.IDelegate delegate = iter.next();
                if (delegate != null) {
                    delegate.onDownloadFinish();
                }
            }
        } finally {
            delegates.endIteration();
        }
    }

    @Override
    public void onDownloadError() {
        // Same pattern, forwarding error.
        delegates.beginIteration();
        try {
            Iterator<ManagerUIHandler.IDelegate> iter = delegates.iterator();
            while (iter.hasNext()) {
                ManagerUIHandler.IDelegate delegate = iter.next();
                if (delegate != null) {
                    delegate.onDownloadError();
                }
            }
        } finally {
            delegates.endIteration();
        }
    }
}
