/*
 * Contract for adding filters, clearing them, and finding the filter that matches one request.
 */
package app.antivirus.privatebrowsing.adblocker.matcher;

import app.antivirus.privatebrowsing.adblocker.filter.Filter;

public interface IMatcher {
    void add(Filter filter);

    void clear();

    Filter matchFilter(String url, String typeName, String documentHost, Boolean thirdParty, String sitekey);
}
