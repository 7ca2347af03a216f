package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.os.Build;

/**
 * Settings of the GL tab switcher: which GL version to use, checks and debugging.
 */
public class GLConfig {
    private static GLConfig instance;

    public static synchronized GLConfig getInstance() {
        if (instance == null) {
            instance = new GLConfig();
        }
        return instance;
    }

    /**
     * Every supported Android version has OpenGL ES 2.0.
     */
    public boolean isGLES20Supported() {
        return Build.VERSION.SDK_INT >= 8;
    }

    public boolean useGLES20() {
        return isGLES20Supported();
    }

    public boolean isThreadCheckEnabled() {
        return false;
    }

    /**
     * GL calls are logged.
     */
    public boolean getDebugFlags() {
        return false;
    }

    /**
     * GL errors are checked after each call.
     */
    public boolean getDebugLog() {
        return false;
    }

    public boolean shouldReleaseHiddenTextures() {
        return true;
    }
}
