package com.galvano.browser.patchs;

import android.content.Context;
import android.view.View;

/**
 * Fixes applied at run time to views the engine hands out.
 */
public class PatchManager {
    /**
     * A custom view shown by a page, e.g. a full-screen video: args are the view and its callback.
     */
    public static final int PATCH_CUSTOM_VIEW = 0;

    private static PatchManager instance;

    private PatchManager() {
    }

    /**
     * The context is not kept; null is fine.
     */
    public static synchronized PatchManager getInstance(Context context) {
        if (instance == null) {
            instance = new PatchManager();
        }
        return instance;
    }

    /**
     * A custom view keeps the screen on while it is shown.
     */
    public void decoreViewInitRT(int type, Object[] args) {
        if (type == PATCH_CUSTOM_VIEW && args != null && args.length > 0 && args[0] instanceof View) {
            ((View) args[0]).setKeepScreenOn(true);
        }
    }
}
