package com.galvano.browser.model.impl.manager;

/**
 * The update check of the start. The data manager asks the update server for each data type's new
 * version itself, once a start, after it has loaded the stored versions (DataManager's startup
 * dispatch), so this check posts no second round.
 */
public class UpdateManagerNew {

    public static void check() {
    }
}
