package kk.cc.antivirus.privatebrowsing.adblock;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig.RuleType;
import kk.cc.antivirus.privatebrowsing.adblocker.task.AdblockFileDownloader;
import kk.cc.antivirus.privatebrowsing.engine.PrivateBrowsingEngine;

/**
 * Rules loaded from a rule file by the engine decide which requests the AdBlocker blocks: the ABP syntax
 * the matcher must get right.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {

    private static AdBlocker load(String rules) throws Exception {
        File file = AdblockFileDownloader.getInstance().getRuleFile(RuleType.TYPE_FULL);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(rules.getBytes("UTF-8"));
        }
        PrivateBrowsingEngine engine = new PrivateBrowsingEngine();
        assertTrue(engine.loadRules(RuleType.TYPE_FULL));
        engine.getAdBlocker().setEnabled(true);
        return engine.getAdBlocker();
    }

    private static boolean blocked(AdBlocker blocker, String url, String page) {
        return blocker.shouldInterceptRequest(url, page) != null;
    }

    @Test
    public void ruleAnchorsExceptionsOptionsAndRegex() throws Exception {
        AdBlocker blocker = load("! Version: 3\n"
                + "||ads.example.com^\n"
                + "@@||ads.example.com/allowed/*\n"
                + "||tracker.net^$third-party\n"
                + "||social.org^$domain=news.com|~sports.news.com\n"
                + "/banner[0-9]+\\.gif/\n"
                + "||BigAds.COM^\n"
                + "-ad-\n");
        String page = "https://www.news.com/";
        // "||" anchors at the host
        assertTrue(blocked(blocker, "https://ads.example.com/x.js", page));
        assertTrue(blocked(blocker, "https://cdn.ads.example.com/x.js", page));
        assertTrue(!blocked(blocker, "https://example.com/x.js", page));
        assertTrue(!blocked(blocker, "https://news.com/ads.example.com.html", page));
        // @@ wins over the block rule
        assertTrue(!blocked(blocker, "https://ads.example.com/allowed/x.js", page));
        // $third-party: only from another site
        assertTrue(blocked(blocker, "https://cdn.tracker.net/t.js", page));
        assertTrue(!blocked(blocker, "https://cdn.tracker.net/t.js", "https://www.tracker.net/"));
        // $domain=: only on the listed domain and its sub-domains, not on the excluded one
        assertTrue(blocked(blocker, "https://social.org/w.js", "https://m.news.com/"));
        assertTrue(!blocked(blocker, "https://social.org/w.js", "https://sports.news.com/"));
        assertTrue(!blocked(blocker, "https://social.org/w.js", "https://other.com/"));
        // /regex/ rules (no token)
        assertTrue(blocked(blocker, "https://cdn.site.com/img/banner42.gif", page));
        assertTrue(!blocked(blocker, "https://cdn.site.com/img/banner.gif", page));
        // rule text in capitals, and a rule too short for a token
        assertTrue(blocked(blocker, "https://bigads.com/a.js", page));
        assertTrue(blocked(blocker, "https://x.com/p-ad-1.js", page));
    }
}
