package com.galvano.browser.env;

/**
 * Build configuration switch read when the settings get their defaults. No build of this tree
 * turns it on.
 */
public class EnvConfig {
    private static final boolean ENABLED = false;

    public static boolean isEnabled() {
        return ENABLED;
    }
}
