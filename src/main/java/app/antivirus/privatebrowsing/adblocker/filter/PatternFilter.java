/*
 * Parses and matches URL-pattern filter rules. parse splits a rule into an optional "@@" prefix,
 * the pattern and "$" options, folds the options into a type bitmask, case flag, domains,
 * third-party flag and site key, and builds a BlockingFilter or WhitelistFilter. Filters can also
 * be restored from a ByteBuffer through BufferReader. matches tests the request type, third-party
 * flag and isActiveFor before running the pattern, which is compiled to a regex on first use and
 * then kept.
 */
package app.antivirus.privatebrowsing.adblocker.filter;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.galvano.log.DebugLog;

import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternFilter extends BaseFilter {
    public static final Pattern dashPattern = Pattern.compile("-");
    private static final Matcher optionsMatcher = FilterPatterns.optionsPattern.matcher("");
    private static final Matcher dashMatcher = dashPattern.matcher("");
    private static final int defaultTypes;
    private static final String TAG = "h";
    /**
     * Upper-case option names, dashes already turned into underscores, mapped to request-type
     * bits. OTHER, XBL, PING and DTD share bit 0x1, and BACKGROUND shares IMAGE's bit, so a mask
     * cannot tell those apart.
     */
    private static ArrayMap<String, Integer> typeMasks;

    static {
        typeMasks = new ArrayMap<String, Integer>();
        typeMasks.put("OTHER", 0x00000001);						// 0x00000001
        typeMasks.put("SCRIPT", 0x00000002);					// 0x00000002
        typeMasks.put("IMAGE", 0x00000004);						// 0x00000004
        typeMasks.put("STYLESHEET", 0x00000008);				// 0x00000008
        typeMasks.put("OBJECT", 0x00000010);					// 0x00000010
        typeMasks.put("SUBDOCUMENT", 0x00000020);				// 0x00000020
        typeMasks.put("DOCUMENT", 0x00000040);					// 0x00000040
        typeMasks.put("XBL", 0x00000001);						// 0x00000001
        typeMasks.put("PING", 0x00000001);						// 0x00000001
        typeMasks.put("XMLHTTPREQUEST", 0x00000800);			// 0x00000800
        typeMasks.put("OBJECT_SUBREQUEST", 0x00001000);			// 0x00001000
        typeMasks.put("DTD", 0x00000001);						// 0x00000001
        typeMasks.put("MEDIA", 0x00004000);						// 0x00004000
        typeMasks.put("FONT", 0x00008000);						// 0x00008000
        typeMasks.put("BACKGROUND", 0x00000004);				// = IMAGE
        typeMasks.put("POPUP", 0x10000000);
        typeMasks.put("ELEMHIDE", 0x40000000);

        // Every bit except DOCUMENT, ELEMHIDE and POPUP; a rule whose first type option is negated
        // starts from this set.
        defaultTypes = ~(typeMasks.get("DOCUMENT") | typeMasks.get("ELEMHIDE") | typeMasks.get("POPUP"));
    }

    protected final int weight = 1;

    /**
     * Integer.MAX_VALUE sets every bit but the sign bit, so a rule without type options accepts
     * every type in typeMasks.
     */
    protected int typeMask = Integer.MAX_VALUE;
    protected boolean matchCase = false;
    protected Boolean thirdParty = null;

    private String siteKey;
    private String text;
    private Pattern regexPattern;

    public PatternFilter(String filter, String filterText, Integer typeMask, Boolean matchCase, String domains, Boolean thirdParty, String siteKey) {
        super(filter, domains);
        // parse upper-cases the whole option list, so DOMAIN values arrive upper-cased with
        // domains separated by '|', given here as an escaped regex pipe.
        domainsUpperCase = true;
        domainSeparator = "\\|";

        if (typeMask != null)
            this.typeMask = typeMask;
        if (matchCase != null)
            this.matchCase = matchCase;
        if (thirdParty != null)
            this.thirdParty = thirdParty;
        if (siteKey != null)
            this.siteKey = siteKey;

        // Text wrapped in slashes, such as "/ad[0-9]+/", is a raw regex compiled now, and an
        // invalid one falls back to FilterPatterns.fallbackPattern. Other text is converted only
        // on first match.
        if (filterText.length() >= 2 && (filterText.charAt(0) == '/' && filterText.charAt(filterText.length() - 1) == '/')) {
            try {
                this.regexPattern = Pattern.compile(filterText.substring(1, filterText.length() - 1), this.matchCase ? 0 : Pattern.CASE_INSENSITIVE);
            } catch (Exception e) {
                if (DebugLog.debugEnabled) {
                    DebugLog.log(TAG, "Pattern compile fail, exception= " + e);
                }

                regexPattern = FilterPatterns.fallbackPattern;
            }
        } else {
            this.text = filterText;
        }

        initialize();
    }

    public PatternFilter(ByteBuffer buffer) {
        super(buffer);
        domainsUpperCase = true;
        domainSeparator = "\\|";

        // Read after the base-class fields in a fixed order: type mask, match-case byte,
        // third-party byte, then text, site key and regex source.
        this.typeMask = BufferReader.readInt(buffer);
        this.matchCase = (boolean) BufferReader.readBoolean(buffer);
        this.thirdParty = BufferReader.readBoolean(buffer);
        // getText() serves as the base, so each string may be stored as a slice of the filter's
        // text.
        this.text = BufferReader.readStringWithBase(buffer, getText());
        this.siteKey = BufferReader.readStringWithBase(buffer, getText());
        String regexSource = BufferReader.readStringWithBase(buffer, getText());
        // Without a stored regex source, compileRegex builds the pattern from text on first match.
        if (regexSource != null)
            this.regexPattern = Pattern.compile(regexSource, this.matchCase ? 0 : Pattern.CASE_INSENSITIVE);
        else
            this.regexPattern = null;
    }

    /**
     * The first successful call stores the Pattern and later calls reuse it. On a bad pattern the
     * fallback is stored first; with debug logging on, the exception is then rethrown, and the
     * next call returns the fallback.
     */
    private Pattern compileRegex() {
        if (this.regexPattern != null)
            return this.regexPattern;

        String pattern = Filter.toRegexSource(this.text);

        try {
            this.regexPattern = Pattern.compile(pattern, this.matchCase ? 0 : Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            this.regexPattern = FilterPatterns.fallbackPattern;
            if (DebugLog.debugEnabled) {
                DebugLog.log(TAG, "Pattern compile fail, exception= " + e);
                throw e;
            }
        }

        return this.regexPattern;
    }

    @Override
    public boolean matches(String url, String typeName, String documentHost, Boolean thirdParty, String sitekey) {
        // typeName must be a key of typeMasks, since an unknown name gives a null mask whose
        // unboxing throws. The bit and flag tests run before isActiveFor and before any regex
        // work.
        if ((typeMasks.get(typeName) & this.typeMask) != 0 &&
                (this.thirdParty == null || this.thirdParty.equals(thirdParty)) &&
                isActiveFor(documentHost, sitekey)) {
            Pattern pattern = this.compileRegex();
            // Anywhere in the URL, as the rule's own anchors ("|", "||") say where it must start.
            return pattern.matcher(url).find();
        }

        return false;
    }

    public static PatternFilter parse(String text) {
        // Determine the filter type
        boolean isBlockFilter = true;
        String filterText = text;
        // Only a leading "@@" marks an exception rule; the prefix is cut from the pattern, but the
        // full rule text, options included, still goes to the constructor.
        if (text.indexOf("@@") == 0) {
            isBlockFilter = false;
            filterText = text.substring(2);
        }

        // Split content into filter and options
        Matcher optionsMatch = filterText.contains("$") ? optionsMatcher.reset(filterText) : null;
        Integer typeMask = null;
        Boolean matchCase = null;
        String domains = null;
        String siteKey = null;
        Boolean thirdParty = null;
        Boolean collapse = null;

        // The static optionsMatcher is shared and reset per call; group(1) holds the option list,
        // and the pattern is cut where the whole match starts.
        if (optionsMatch != null && optionsMatch.find()) {
            String[] optionsArray = optionsMatch.group(1).toUpperCase().split(",");
            filterText = filterText.substring(0, optionsMatch.start(0));

            for (int i = 0; i < optionsArray.length; i++) {
                String value = null;
                String option = optionsArray[i];
                int index = optionsArray[i].indexOf("=");
                if (index >= 0) {
                    value = optionsArray[i].substring(index + 1);
                    option = option.substring(0, index);
                }

                // Only the first dash becomes an underscore, so "third-party" becomes THIRD_PARTY.
                option = dashMatcher.reset(option).replaceFirst("_");
                // Positive types start the mask from 0 and add bits, while a first negated type
                // starts it from defaultTypes and clears bits. Order matters: "script,~image"
                // gives 0x2 & ~0x4 = 0x2, but "~image,script" keeps every default bit except
                // IMAGE.
                if (typeMasks.containsKey(option)) {
                    if (typeMask == null)
                        typeMask = 0;
                    typeMask |= typeMasks.get(option);
                } else if (option.charAt(0) == '~' && typeMasks.containsKey(option.substring(1))) {
                    if (typeMask == null)
                        typeMask = defaultTypes;
                    typeMask &= ~typeMasks.get(option.substring(1));
                } else if (option.equals("MATCH_CASE")) {
                    matchCase = true;
                } else if (option.equals("~MATCH_CASE")) {
                    matchCase = false;
                } else if (option.equals("DOMAIN") && !TextUtils.isEmpty(value)) {
                    domains = value;
                } else if (option.equals("THIRD_PARTY")) {
                    thirdParty = true;
                } else if (option.equals("~THIRD_PARTY")) {
                    thirdParty = false;
                } else if (option.equals("COLLAPSE")) {
                    collapse = true;
                } else if (option.equals("~COLLAPSE")) {
                    collapse = false;
                } else if (option.equals("SITEKEY") && !TextUtils.isEmpty(value)) {
                    siteKey = value;
                } else {
                    if (DebugLog.debugEnabled) {
                        DebugLog.log(TAG, "Unknown option= " + option.toLowerCase());
                    }
                    // Any unrecognised option rejects the whole rule, so no filter is built.
                    return null;
                }
            }
        }

        // Create a filter for the given text
        if (isBlockFilter)
            return new BlockingFilter(text, filterText, typeMask, matchCase, domains, thirdParty, siteKey, collapse);
        else
            return new WhitelistFilter(text, filterText, typeMask, matchCase, domains, thirdParty, siteKey);
    }

}
