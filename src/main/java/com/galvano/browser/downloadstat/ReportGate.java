/*
 * Passes search engine failure reports on to SearchEngineStats. Codes 24 and 16 get through only
 * once per process, while every other code passes each time.
 */
package com.galvano.browser.downloadstat;

/**
 * 搜索引擎错误汇报，24 和 16 只需启动时汇报一次即可
 */
public class ReportGate {

    private static boolean sentFlag24 = false;
    private static boolean sentFlag16 = false;

    /**
     * The flag is set when the first report passes, so later calls with the same code return false
     * for the rest of the process. The flags are plain statics with no locking.
     */
    private static boolean shouldReport(byte reportcode) {
        if (reportcode == 24) {
            if (sentFlag24) {
                return false;
            }
            sentFlag24 = true;
            return true;
        } else if (reportcode == 16) {
            if (sentFlag16) {
                return false;
            }
            sentFlag16 = true;
            return true;
        }
        return true;
    }

    public static void report(byte reportcode, String info) {
        if (!shouldReport(reportcode)) {
            return;
        }
        SearchEngineStats.logSearchEngineFailure(reportcode, info);
    }
}
