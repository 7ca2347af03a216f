package com.galvano.browser.env;

public class AppEnvConstants {
    /** The package whose store page the rate prompt opens. */
    public static final String RATE_TARGET = "com.privacy.fast.xpdownloader";
    /** The package whose store page "Rate us" in the settings opens. */
    public static final String RATE_PAGE = RATE_TARGET;
}
