package kk.cc.antivirus.privatebrowsing.event;

import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig.RuleType;

/**
 * A new rule list of this type has been stored.
 */
public class AdBlockUpdateEvent {
    public final RuleType type;

    public AdBlockUpdateEvent(RuleType type) {
        this.type = type;
    }
}
