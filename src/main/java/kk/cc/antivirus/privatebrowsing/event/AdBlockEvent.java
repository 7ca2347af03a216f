package kk.cc.antivirus.privatebrowsing.event;

import app.antivirus.privatebrowsing.adblocker.filter.Filter;

/**
 * A request that was blocked: its URL, the page that made it, and the rule that matched.
 */
public class AdBlockEvent {
    public final String url;
    public final String pageUrl;
    public final Filter filter;

    public AdBlockEvent(String url, String pageUrl, Filter filter) {
        this.url = url;
        this.pageUrl = pageUrl;
        this.filter = filter;
    }
}
