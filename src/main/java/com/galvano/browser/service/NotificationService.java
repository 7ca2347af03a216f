package com.galvano.browser.service;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process message bus. post calls every listener of the id at once, on the posting thread, so
 * a listener reads the state the poster has just written.
 */
public class NotificationService {
    /** A setting changed: param1 is the key, param2 the new value. The three names are one message. */
    public static final int TYPE_SETTINGS = 1;
    public static final int SETTING_CHANGED = TYPE_SETTINGS;
    public static final int TYPE_SETTING_CHANGED = TYPE_SETTINGS;
    /** Night mode switched: param1 is the new state as a Boolean. */
    public static final int TYPE_NIGHT_MODE = 2;
    public static final int NOTIFY_NIGHT_MODE = TYPE_NIGHT_MODE;

    public interface Listener {
        void notify(int id, Object param1, Object param2);
    }

    private static NotificationService instance;

    private final SparseArray<List<Listener>> listeners = new SparseArray<>();

    public static synchronized NotificationService getInstance() {
        if (instance == null) {
            instance = new NotificationService();
        }
        return instance;
    }

    public synchronized void addListener(int id, Listener listener) {
        if (listener == null) {
            return;
        }
        List<Listener> list = listeners.get(id);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(id, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(int id, Listener listener) {
        List<Listener> list = listeners.get(id);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void post(int id, Object param1, Object param2) {
        List<Listener> copy;
        synchronized (this) {
            List<Listener> list = listeners.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        for (Listener listener : copy) {
            listener.notify(id, param1, param2);
        }
    }
}
