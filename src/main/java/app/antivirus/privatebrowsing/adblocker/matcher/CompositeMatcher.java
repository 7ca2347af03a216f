/*
 * Finds the filter for a request by keeping exception rules (getType() == 2) and block rules in
 * separate TokenMatchers. An exception match is returned in preference to any block match.
 * matchFilter memoises each answer in two LRU caches, one for hits and one for misses, keyed by
 * all five arguments.
 */
package app.antivirus.privatebrowsing.adblocker.matcher;

import android.support.v4.util.LruCache;

import java.util.regex.Matcher;

import app.antivirus.privatebrowsing.adblocker.filter.Filter;

public class CompositeMatcher implements IMatcher {
    private final TokenMatcher blockMatcher;
    private final TokenMatcher exceptionMatcher;
    private final LruCache<String, Filter> filterCache;
    /**
     * Misses need their own cache because LruCache does not accept null values.
     */
    private final LruCache<String, Boolean> missCache;

    public CompositeMatcher() {
        blockMatcher = new TokenMatcher();
        exceptionMatcher = new TokenMatcher();
        filterCache = new LruCache(1000);
        missCache = new LruCache(500);
    }

    @Override
    public void clear() {
        this.blockMatcher.clear();
        this.exceptionMatcher.clear();
        // Cached answers depend on the filter set, so clear empties both caches. add does not, so
        // answers cached earlier remain until clear.
        this.filterCache.evictAll();
        this.missCache.evictAll();
    }

    @Override
    public void add(Filter filter) {
        if (filter.getType() == 2)
            this.exceptionMatcher.add(filter);
        else
            this.blockMatcher.add(filter);
    }

    public Filter findFilter(String url, String typeName, String documentHost, Boolean thirdParty, String sitekey) {
        Matcher match = MatcherFactory.tokenPattern.matcher(url.toLowerCase());
        Filter blockFilter = null;
        String token = null;
        Matcher matcher = match;
        while (matcher.find()) {
            token = matcher.group();

            Filter f;
            f = exceptionMatcher.findMatch(token, url, typeName, documentHost, thirdParty, sitekey);

            if (f != null) {
                // If we have an exception rule, the site is on the whitelist
                // and should not be blocked.
                return f;
            } else if (blockFilter == null) {
                blockFilter = blockMatcher.findMatch(token, url, typeName, documentHost, thirdParty, sitekey);
            }
        }
        // Then the filters stored without a token, under "".
        Filter f = exceptionMatcher.findMatch("", url, typeName, documentHost, thirdParty, sitekey);
        if (f != null)
            return f;
        if (blockFilter == null)
            blockFilter = blockMatcher.findMatch("", url, typeName, documentHost, thirdParty, sitekey);
        return blockFilter;
    }

    @Override
    public Filter matchFilter(String url, String typeName, String documentHost, Boolean thirdParty, String sitekey) {
        // The five values are joined by spaces, and null arguments appear as "null".
        String key = new StringBuilder().append(url).append(" ").append(typeName).append(" ").append(documentHost).append(" ").append(thirdParty).append(" ").append(sitekey).toString();
        Filter filter = filterCache.get(key);
        if (filter != null)
            return filter;
        else if (missCache.get(key) != null)
            return null;

        filter = findFilter(url, typeName, documentHost, thirdParty, sitekey);
        if (filter != null)
            filterCache.put(key, filter);
        else
            missCache.put(key, true);

        return filter;
    }
}
