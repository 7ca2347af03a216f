package com.galvano.browser;

import com.galvano.browser.model.impl.manager.UpdateManagerNew;

/**
 * The update check the browser runs after its start.
 */
public class UpdateChecker {

    public static void check() {
        UpdateManagerNew.check();
    }
}
