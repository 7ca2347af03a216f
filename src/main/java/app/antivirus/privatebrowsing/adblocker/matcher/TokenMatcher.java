/*
 * Indexes filters by one token taken from each filter's text, so a request tests only the filters
 * filed under tokens found in its URL. add picks the token through getToken, files the filter in
 * tokenIndex and records it by text in tokenNames. Filters with no usable token go under "".
 * findMatch tests one list in insertion order, and matchFilter walks the URL's tokens before the
 * "" list.
 */
package app.antivirus.privatebrowsing.adblocker.matcher;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import app.antivirus.privatebrowsing.adblocker.filter.Filter;
import app.antivirus.privatebrowsing.adblocker.filter.FilterPatterns;
import com.galvano.log.DebugLog;

public class TokenMatcher implements IMatcher {
    private static final String TAG = "b";

    private final Matcher tokenMatcher;
    private final Matcher skipMatcher;
    private final Matcher dollarMatcher;
    private final HashMap<String, List<Filter>> tokenIndex;
    /**
     * Maps filter text to its chosen token, and add ignores a second filter with the same text.
     */
    private final ArrayMap<String, String> tokenNames;

    public TokenMatcher() {
        this.tokenMatcher = MatcherFactory.tokenBoundaryPattern.matcher("");
        this.skipMatcher = FilterPatterns.skipTokenPattern.matcher("");
        this.dollarMatcher = FilterPatterns.optionsPattern.matcher("");
        this.tokenIndex = new HashMap<>(1 << 15);
        this.tokenNames = new ArrayMap<>(1 << 15);
        long startTime = System.currentTimeMillis();
        if (DebugLog.debugEnabled) {
            DebugLog.log(TAG, "Compile patterns spent: " + (System.currentTimeMillis() - startTime) + " ms");
        }
    }

    @Override
    public void add(Filter filter) {
        if (filter == null)
            return;
        if (tokenNames.containsKey(filter.getText())) {
            return;
        }
        String token = this.getToken(filter);
        List<Filter> list = tokenIndex.get(token);
        if (list == null)
            list = new ArrayList<>(4);
        list.add(filter);
        tokenIndex.put(token, list);
        tokenNames.put(filter.getText(), token);
    }

    @Override
    public void clear() {
        tokenIndex.clear();
        tokenNames.clear();
    }

    /**
     * Returns the token cached on the given filter, selecting and caching one first if the
     * filter has none yet.
     */
    public String getToken(Filter filter) {
        String result = "";
        if (filter.getCachedToken() != null) {
            return filter.getCachedToken();
        }

        // Selection depends on how full each token's list is right now, so a filter's token
        // depends on the filters added before it. Once cached, the token is not chosen again.
        result = this.selectToken(filter);
        filter.setCachedToken(result);
        return result;
    }

    public String selectToken(Filter filter) {
        String result = "";
        String str = filter.getText();

        // Filters whose whole text matches skipTokenPattern get "" and are tested against every
        // URL.
        if (skipMatcher.reset(str).matches()) {
            // do not search
            return "";
        }

        // remove options of filter
        int optionsStart = str.indexOf('$');
        if (optionsStart != -1) {
            str = str.substring(0, optionsStart);
        }

        // remove '@@'
        String prefix = "";
        if (str.length() >= 2)
            prefix = str.substring(0, 2);
        if ("@@".equals(prefix)) {
            str = str.substring(2);
        }

        // A token needs a delimiter before and after it. In "/banner/img" only "banner" is found;
        // substring(1) drops its leading '/'. Lower-cased, as the URL is where tokens are looked up.
        Matcher matcher = this.tokenMatcher.reset(str.toLowerCase());
        int oldTokenSize = Integer.MAX_VALUE;
        int oldTokenLength = 0;
        int newTokenSize = 0;
        // Picks the token with the fewest filters already indexed, and ties go to the longest. For
        // "||ads.example.com^" on an empty index, ads, example and com all score 0, so example
        // wins by length.
        while (matcher.find()) {
            String token = matcher.group().substring(1);
            if (this.tokenIndex.containsKey(token)) {
                newTokenSize = this.tokenIndex.get(token).size();
            } else {
                newTokenSize = 0;
            }

            // choose lowest matched filters map, will be better performance.
            if (newTokenSize < oldTokenSize) {
                result = token;
                oldTokenLength = token.length();
                oldTokenSize = newTokenSize;
            } else if (newTokenSize == oldTokenSize) {
                // choose longest
                if (token.length() > oldTokenLength) {
                    result = token;
                    oldTokenLength = token.length();
                    oldTokenSize = newTokenSize;
                }
            }
        }
        // The result is empty when no delimited token exists, e.g. when the only letter run begins
        // the text with nothing before it.
        return result;
    }

    public Filter findMatch(String token, String url, String typeName, String documentHost, Boolean thirdParty, String sitekey) {
        // A token with no list has nothing to test; otherwise the first filter whose matches
        // returns true wins.
        List<Filter> list = tokenIndex.get(token);
        if (list == null)
            return null;

        for (Filter f : list) {
            if (f.matches(url, typeName, documentHost, thirdParty, sitekey))
                return f;
        }

        return null;
    }

    @Override
    public Filter matchFilter(String url, String typeName, String documentHost, Boolean thirdParty, String sitekey) {
        // Returns the first match found, in the order tokens appear in the URL, then among the
        // filters without a token.
        Matcher match = MatcherFactory.tokenPattern.matcher(url.toLowerCase());

        while (match.find()) {
            String token = match.group();

            if (this.tokenIndex.containsKey(token)) {
                Filter f = findMatch(token, url, typeName, documentHost, thirdParty, sitekey);

                if (f != null) {
                    return f;
                }
            }
        }

        return findMatch("", url, typeName, documentHost, thirdParty, sitekey);
    }
}
