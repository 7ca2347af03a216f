/*
 * Reads one type's rule list through AdblockFileDownloader.openRules, turns each usable line into
 * a Filter, and swaps the whole set into the matcher that MatcherFactory keeps for that type. It
 * then makes that type the active one. The AdBlocker is created once here and handed out by
 * getAdBlocker. ruleType stays TYPE_FAKE until a load succeeds. Parsing is serialized across all
 * instances by a lock on the class. The clear-and-refill of a matcher runs under a lock on that
 * matcher.
 */
package kk.cc.antivirus.privatebrowsing.engine;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.antivirus.privatebrowsing.adblocker.filter.Filter;
import app.antivirus.privatebrowsing.adblocker.filter.PatternFilter;
import app.antivirus.privatebrowsing.adblocker.matcher.IMatcher;
import app.antivirus.privatebrowsing.adblocker.matcher.MatcherFactory;
import kk.cc.antivirus.privatebrowsing.adblock.AdBlocker;
import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig.RuleType;
import kk.cc.antivirus.privatebrowsing.adblocker.task.AdblockFileDownloader;

/**
 * Holds the ad blocker and loads the rule lists into the matchers.
 */
public class PrivateBrowsingEngine {
    private final AdBlocker adBlocker = new AdBlocker();
    /**
     * loadRules runs on worker threads while getRuleType is read from main-thread event handlers;
     * volatile makes the newly set type visible to those readers.
     */
    private volatile RuleType ruleType = RuleType.TYPE_FAKE;

    public AdBlocker getAdBlocker() {
        return adBlocker;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    /**
     * Loads the type's list into its matcher and puts it in use. Element-hiding rules ("##") are
     * skipped. Returns false when there is no list of that type.
     */
    public boolean loadRules(RuleType type) {
        // Filters are gathered before the matcher is touched, so a read that fails part way
        // returns false and leaves the old matcher contents and ruleType in place.
        List<Filter> filters = new ArrayList<Filter>();
        try {
            // For TYPE_LOCAL this opens the asset; other types open a file in the files directory.
            // A missing file throws FileNotFoundException, an IOException, so loadRules returns
            // false.
            InputStream in = AdblockFileDownloader.getInstance().openRules(type);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                // PatternFilter.parse shares its matchers, so one list is parsed at a time.
                synchronized (PrivateBrowsingEngine.class) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // Drops blank lines, "!" comments, "[" header lines, and element-hiding
                        // rules and their "#@#" exceptions. A line such as "||ads^" reaches
                        // PatternFilter.parse.
                        if (line.length() == 0 || line.startsWith("!") || line.startsWith("[")
                                || line.contains("##") || line.contains("#@#")) {
                            continue;
                        }
                        Filter filter = PatternFilter.parse(line);
                        // parse yields null for lines it cannot turn into a filter; those are
                        // skipped without error.
                        if (filter != null) {
                            filters.add(filter);
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w("PrivateBrowsingEngine", "no rules of " + type + ": " + e);
            return false;
        }
        IMatcher matcher = MatcherFactory.getInstance(type).getMatcher();
        // The clear and all the adds happen under the matcher's own lock, so code that also locks
        // it sees the old list or the complete new one, never an empty or half-filled matcher.
        synchronized (matcher) {
            matcher.clear();
            for (Filter filter : filters) {
                matcher.add(filter);
            }
        }
        // Switching the type only after the matcher is full keeps an empty matcher from being put
        // in use.
        MatcherFactory.setType(type);
        ruleType = type;
        return true;
    }
}
