/*
 * Classifies a process name into a numeric type by the suffix it contains.
 */
package com.galvano.browser;

public class ProcessNameUtil {

    /*
     * 0: main process
     * 1: ":kbrowser_service" process
     * 2: ":gcm_service" process
     */
    public static int getProcessType(String word) {
        // A match at index zero does not count; kbrowser_service wins if both appear.
        return word.indexOf(":kbrowser_service") > 0 ? 1 : (word.indexOf(":gcm_service") > 0 ? 2 : 0);
    }
}
