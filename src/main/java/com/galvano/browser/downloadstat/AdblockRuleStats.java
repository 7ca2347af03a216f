/*
 * Sends one analytics event per matched ad-block rule, carrying the rule hash, the rule type, the
 * ad's host, the referring page and the local rule version read from the ad-block downloader.
 */
package com.galvano.browser.downloadstat;

import android.net.Uri;

import com.galvano.browser.Analytics;

import java.util.HashMap;

import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig;
import kk.cc.antivirus.privatebrowsing.adblocker.task.AdblockFileDownloader;

public class AdblockRuleStats {

    /**
     * The version is looked up again on every call, so each event carries the rule version that is
     * current when it fires.
     */
    private static int getAdblockRuleVersion() {

        int version = AdblockFileDownloader.getInstance().getRuleVersion(AdblockConfig.RuleType.TYPE_LOCAL);

        return version;

    }

    public static void logMatchedRule(String rulemd5, int ruletype, String adhost, String referer) {

        int adblockruleVersion = getAdblockRuleVersion();
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("rulemd5", rulemd5);
        settings.put("ruletype", Integer.toString(ruletype));

        if (adhost != null) {
            Uri uri = Uri.parse(adhost);
            settings.put("adhost", uri.getHost());
        } else {
            settings.put("adhost", "");
        }

        if (referer != null) {
            settings.put("referer", referer);
        } else {
            settings.put("referer", "");
        }

        settings.put("rule_version", Integer.toString(adblockruleVersion));

        Analytics.report("xpbrowser_adblock_matched_rule", settings);

    }

}
