package com.galvano.browser.model.impl.manager;

import com.galvano.browser.data_manage.manager.update.UpdateManager;

/**
 * The update check of the start: asks the update server for each data type's new version.
 */
public class UpdateManagerNew {

    public static void check() {
        UpdateManager.getInstance().checkUpdates();
    }
}
