/*
 * Forwards four ad-block related event types to the same-named PBAdBlocker handler. Java picks the
 * overload from each event's static type, so PBAdBlocker must have a matching onEventMainThread
 * for every event, and adding an event type means adding an overload to both classes.
 */
package com.galvano.browser.event;

import kk.cc.antivirus.privatebrowsing.adblock.PBAdBlocker;
import kk.cc.antivirus.privatebrowsing.event.AdBlockEvent;
import kk.cc.antivirus.privatebrowsing.event.AdBlockStateEvent;
import kk.cc.antivirus.privatebrowsing.event.AdBlockUpdateEvent;

/**
 * 广告屏蔽事件转换.
 */

public class AdBlockEventRelay {

    private PBAdBlocker adBlocker;

    public AdBlockEventRelay(PBAdBlocker adBloker) {
        this.adBlocker = adBloker;
    }

    public void onEventMainThread(AdBlockEvent event) {
        adBlocker.onEventMainThread(event);
    }

    public void onEventMainThread(AdBlockUpdateEvent event) {
        adBlocker.onEventMainThread(event);
    }

    public void onEventMainThread(WebViewTab event) {
        adBlocker.onEventMainThread(event);
    }

    public void onEventMainThread(AdBlockStateEvent event) {
        adBlocker.onEventMainThread(event);
    }
}
