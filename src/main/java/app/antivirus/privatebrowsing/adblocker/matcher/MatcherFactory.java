package app.antivirus.privatebrowsing.adblocker.matcher;

import java.security.InvalidParameterException;
import java.util.regex.Pattern;

import kk.cc.antivirus.privatebrowsing.adblocker.AdblockConfig.RuleType;

/**
 * One process-wide instance per RuleType, each with its own CompositeMatcher. getDefault returns
 * the one chosen by setType, TYPE_FULL at first.
 */
public class MatcherFactory {
    /**
     * Regular expression to extract tokens from filters and URLs. Tokens are simply sequences
     * of 3 or more characters that match the regular expression [a-z0-9%]. Instead, the token
     * consisting of pure alphanumeric characters should be surrounded by characters that are
     * not part of a token, that is [^a-z0-9%]. This ensures that the found token in the filters
     * would also be found when checking the URL.
     * We are ignoring the placholder character '*' here.
     */
    public static final Pattern tokenBoundaryPattern = Pattern.compile("[^a-z0-9%*][a-z0-9%]{3,}(?=[^a-z0-9%*])");

    /**
     * Regular expression to extract all tokens from URLs.
     */
    public static final Pattern tokenPattern = Pattern.compile("[a-z0-9%]{3,}");

    private final IMatcher matcher;

    public MatcherFactory() {
        matcher = new CompositeMatcher();
    }

    public static void setType(final RuleType type) {
        // Holder.full serves as the lock for both type switching and lookup.
        synchronized (Holder.full) {
            Holder.currentType = type;
        }
    }

    public static MatcherFactory getDefault() {
        return getInstance(Holder.currentType);
    }

    public static MatcherFactory getInstance(RuleType _type) {
        synchronized (Holder.full) {
            if (RuleType.TYPE_FAKE == _type) {
                return Holder.fake;
            } else if (RuleType.TYPE_LOCAL == _type) {
                return Holder.local;
            } else if (RuleType.TYPE_FULL == _type) {
                return Holder.full;
            } else {
                // Any other value, null included, throws.
                throw new InvalidParameterException("No instance for rule type:" + _type);
            }
        }
    }

    public IMatcher getMatcher() {
        return matcher;
    }

    /**
     * All three instances are created together, by class initialization, when Holder is first
     * used.
     */
    private static class Holder {
        private static final MatcherFactory fake = new MatcherFactory();
        private static final MatcherFactory local = new MatcherFactory();
        private static final MatcherFactory full = new MatcherFactory();

        private static volatile RuleType currentType = RuleType.TYPE_FULL;
    }
}
