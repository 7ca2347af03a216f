package com.galvano.browser.entity;

import java.util.regex.Pattern;

public class UrlPatterns {
    /** Pages the browser serves itself: about:, javascript:, and the app's assets and resources. */
    public static final Pattern INTERNAL_URL = Pattern.compile(
            "(?i)(about:|javascript:|assets://|file:///android_asset/|file:///android_res/).*");
}
