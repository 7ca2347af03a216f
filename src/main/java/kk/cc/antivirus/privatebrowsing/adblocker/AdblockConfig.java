package kk.cc.antivirus.privatebrowsing.adblocker;

import android.content.Context;

/**
 * Where the rule lists come from. The rules server is a setting (key "rule_server" of the
 * preferences "adblock_config"), by default this machine.
 */
public class AdblockConfig {

    /**
     * FAKE: an empty list. LOCAL: the list shipped in the assets. FULL: the list from the rules
     * server.
     */
    public enum RuleType {
        TYPE_FAKE, TYPE_LOCAL, TYPE_FULL
    }

    public static final String PREFS_NAME = "adblock_config";
    public static final String KEY_RULE_SERVER = "rule_server";
    public static final String DEFAULT_RULE_SERVER = "http://127.0.0.1:8080/adblock/";
    public static final String LOCAL_RULE_ASSET = "adblock_rules.txt";

    public static String getRuleServer(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_RULE_SERVER, DEFAULT_RULE_SERVER);
    }

    /**
     * The name of the list on the rules server and in the files directory.
     */
    public static String getRuleFileName(RuleType type) {
        return type == RuleType.TYPE_FULL ? "adblock_full.txt" : "adblock_local.txt";
    }
}
