package app.antivirus.privatebrowsing.adblocker.filter;

/**
 * Filter for a rule that blocks what it matches.
 */
public class BlockingFilter extends PatternFilter {
    protected Boolean collapse;

    public BlockingFilter(String text, String filterText, Integer typeMask, Boolean matchCase, String domains, Boolean thirdParty, String siteKey, Boolean collapse) {
        super(text, filterText, typeMask, matchCase, domains, thirdParty, siteKey);
        this.collapse = collapse;
    }
}
