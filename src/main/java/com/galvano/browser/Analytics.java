package com.galvano.browser;

import android.content.Context;

import com.dralelix.agent.AgentFacade;
import com.dralelix.agent.DeviceConfig;

import java.util.HashMap;

/**
 * Event reporting: the front of the reporting library (AgentFacade). A process that reports before
 * init (the service process never calls it) starts the library with the application context.
 */
public class Analytics {
    private static volatile boolean inited = false;

    public static synchronized void init(Context context) {
        if (!inited) {
            AgentFacade.init(new DeviceConfig(context));
            inited = true;
        }
    }

    public static void report(String event, HashMap<String, String> data) {
        report(event, data, false);
    }

    /**
     * instantly skips the sampling and sends over any network, not only wifi.
     */
    public static void report(String event, HashMap<String, String> data, boolean instantly) {
        if (!inited) {
            init(KApplication.getInstance());
        }
        AgentFacade.log(event, data, instantly);
    }
}
