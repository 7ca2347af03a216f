package com.galvano.browser.utils;

import android.net.Uri;
import android.text.TextUtils;

public class DomainUtil {

    /**
     * The host of the url without a leading "www.", e.g. "https://www.example.com/a" gives
     * "example.com"; "" when there is none.
     */
    public static String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        if (host == null) {
            return "";
        }
        host = host.toLowerCase();
        return host.startsWith("www.") ? host.substring(4) : host;
    }
}
