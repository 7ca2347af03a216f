/*
 * Observer contract: ObserverRegistry.dispatch hands each Message to onMessage.
 */
package com.galvano.browser.base;

import android.os.Message;

/**
 * 观察者应该实现的接口.
 * 
 */
public interface IObserver {

    public boolean onMessage(Message msg);
}
