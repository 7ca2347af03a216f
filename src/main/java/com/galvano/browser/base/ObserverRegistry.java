/*
 * Singleton registry that maps each ISubject to its list of IObservers and delivers a Message to
 * every non-null observer of a subject. Delivery either calls onMessage on the caller's thread, or
 * wraps the observer and message in an Object array and posts it to a Handler bound to the main
 * looper. That Handler's handleMessage unpacks the pair and calls onMessage there.
 */
package com.galvano.browser.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 观察者种类,观察者布置器.
 * 
 */
public class ObserverRegistry {
    
    /** 在调用线程直接分发 */
    public static final int IN_MAIN_THREAD   = 0;
    private static ObserverRegistry instance = new ObserverRegistry();
    /**
     * Bound to the main looper, so queued deliveries run on the main thread whatever thread called
     * dispatch.
     */
    private ObserverHandler handler = new ObserverHandler(Looper.getMainLooper());
    // 存放各种Observer的容器
    private HashMap<ISubject, ArrayList<IObserver>> observers;
    private class ObserverHandler extends Handler {
        public ObserverHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            Object[] p = (Object[]) msg.obj;
            ((IObserver)p[0]).onMessage((Message)p[1]);
        }
    }
    private ObserverRegistry() {
        observers = new HashMap<ISubject, ArrayList<IObserver>>();
    }
    public static ObserverRegistry getInstance() {
        if (instance == null) {
            instance = new ObserverRegistry();
        }
        return instance;
    }
    
    /**
     * 发送更新消息.
     * @param subject
     * @param msg
     * @param type
     */
    public void dispatch(ISubject subject, Message msg, int type) {

        ArrayList<IObserver> obs = observers.get(subject);

        if (obs == null) {
            return;
        }

        // The same Message instance is handed to every observer in the list.
        for (int i = 0;i < obs.size(); i++) {
            IObserver observer = obs.get(i);
            if (observer == null) {
                continue;
            }
            if (type == IN_MAIN_THREAD) {
                observer.onMessage(msg);
            } else {
                // 投递到主线程处理
                Object[] objs = new Object[] {observer, msg};
                handler.sendMessage(handler.obtainMessage(0, objs));
            }
        }    
    } 
}
