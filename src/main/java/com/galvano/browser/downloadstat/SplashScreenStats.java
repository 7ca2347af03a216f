/*
 * Tracks splash-screen timing across calls in static state. Action 1 starts the clock and records
 * whether this is a cold start. Action 7 and the first action 6 after each start report elapsed
 * milliseconds. Every event that is sent carries source 1 for a cold start and 2 otherwise.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

// 启动页统计
public class SplashScreenStats {
    private static long startTime = 0L;
    private static long stopTime = 0L;
    private static boolean coldStart = false;
    private static boolean reportedFinish = false;

    public static void logSplashScreen(int action, boolean cs) {
        // Actions 6 and 7 are dropped until an action 1 has set startTime.
        if(startTime==0L && (action==6||action==7)){
            //未记录开始时间时不上报
            return;
        }
        String reserve1 = "";
        String reserve2 = "";
        // 开始时记录
        if(action==1){
            startTime = System.currentTimeMillis();
            reportedFinish = false;
            coldStart = cs;
        }else if(action==6){
            //过滤回传两次的问题
            if (reportedFinish)return;
            else reportedFinish = true;
            // reserve1 is milliseconds since action 1 and reserve2 is milliseconds since the last
            // action 7. For example, a start at 1000, an action 7 at 1500 and an action 6 at 1800
            // give 800 and 300.
            reserve1 = String.valueOf(System.currentTimeMillis()-startTime);
            reserve2 = String.valueOf(System.currentTimeMillis()-stopTime);
        }else if(action==7){
            reserve1 = String.valueOf(System.currentTimeMillis()-startTime);
            // stopTime is stored after reserve1 is computed, so a later action 6 measures reserve2
            // from this point.
            stopTime = System.currentTimeMillis();
        }

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("action", String.valueOf(action));
        // coldStart keeps the flag from the most recent action 1, and the cs argument is ignored
        // for all other actions.
        settings.put("source", coldStart?"1":"2");
        settings.put("method", "");
        settings.put("reserve1", reserve1);
        settings.put("reserve2", reserve2);
        settings.put("version", "1");

        Analytics.report("xpbrowser_splashscreen", settings);
    }
}
