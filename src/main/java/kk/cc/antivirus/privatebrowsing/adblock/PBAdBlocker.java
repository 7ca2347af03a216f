package kk.cc.antivirus.privatebrowsing.adblock;

import com.galvano.browser.MainController;
import com.galvano.browser.downloadstat.AdblockRuleStats;
import com.galvano.browser.event.AdBlockEventRelay;
import com.galvano.browser.event.WebViewTab;
import com.galvano.browser.model.impl.BrowserSettings;

import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig.RuleType;
import kk.cc.antivirus.privatebrowsing.adblocker.task.AdblockFileDownloader;
import kk.cc.antivirus.privatebrowsing.engine.PrivateBrowsingEngine;
import kk.cc.antivirus.privatebrowsing.event.AdBlockEvent;
import kk.cc.antivirus.privatebrowsing.event.AdBlockStateEvent;
import kk.cc.antivirus.privatebrowsing.event.AdBlockUpdateEvent;
import kk.cc.antivirus.utils.Md5Utils;

/**
 * The browser's ad blocking: loads the rules into the engine, keeps its AdBlocker on or off, and
 * takes the ad-block events of the controller's event bus (through AdBlockEventRelay).
 * MainController.getModule(1) hands it to the web engine, which asks getAdBlocker() about each
 * request.
 */
public class PBAdBlocker {
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_READY = 2;

    private final MainController controller;
    private final PrivateBrowsingEngine engine;
    private final AdBlocker adBlocker;
    private volatile int state = STATE_IDLE;
    private boolean enabled = false;

    public PBAdBlocker(MainController controller) {
        this.controller = controller;
        this.engine = controller.getPrivateBrowsingEngine();
        this.adBlocker = engine.getAdBlocker();
        adBlocker.setEventBus(controller.getEventBus());
        controller.getEventBus().register(new AdBlockEventRelay(this));
    }

    public int getState() {
        return state;
    }

    public AdBlocker getAdBlocker() {
        return adBlocker;
    }

    /**
     * Blocking also needs the switch of the settings screen on. The first switching on loads the
     * rules (the server's list if one is stored, else the shipped one), then asks the rules server
     * for a newer list.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        adBlocker.setEnabled(enabled && BrowserSettings.getInstance().isAdblockOpen());
        if (enabled && state == STATE_IDLE) {
            state = STATE_LOADING;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!engine.loadRules(RuleType.TYPE_FULL)) {
                        engine.loadRules(RuleType.TYPE_LOCAL);
                    }
                    state = STATE_READY;
                    if (AdblockFileDownloader.getInstance().update(RuleType.TYPE_FULL)) {
                        controller.getEventBus().post(new AdBlockUpdateEvent(RuleType.TYPE_FULL));
                    }
                }
            }, "AdblockRules").start();
        }
    }

    public void onEventMainThread(AdBlockEvent event) {
        AdblockRuleStats.logMatchedRule(Md5Utils.md5(event.filter.getText()), engine.getRuleType().ordinal(),
                event.url, event.pageUrl);
    }

    public void onEventMainThread(final AdBlockUpdateEvent event) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                engine.loadRules(event.type);
            }
        }, "AdblockRules").start();
    }

    /**
     * A tab's page has loaded: a page with blocked requests counts in the ad-block total.
     */
    public void onEventMainThread(WebViewTab tab) {
        AdBlocker blocker = tab.getAdBlocker() != null ? tab.getAdBlocker() : adBlocker;
        if (blocker.takeBlockedCount(tab.getTag()) > 0) {
            BrowserSettings.getInstance().addAdblockTotal(1);
        }
    }

    public void onEventMainThread(AdBlockStateEvent event) {
        adBlocker.setEnabled(enabled && event.enabled);
    }
}
