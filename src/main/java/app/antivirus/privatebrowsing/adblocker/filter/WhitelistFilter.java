/*
 * Exception rule built like any PatternFilter; getType returns 2, which CompositeMatcher uses to
 * file it among exceptions that override block rules.
 */
package app.antivirus.privatebrowsing.adblocker.filter;

import java.nio.ByteBuffer;

public class WhitelistFilter extends PatternFilter {

    public WhitelistFilter(String text, String filterText, Integer typeMask, Boolean matchCase, String domains, Boolean thirdParty, String siteKey) {
        super(text, filterText, typeMask, matchCase, domains, thirdParty, siteKey);
    }

    public WhitelistFilter(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public int getType() {
        return 2;
    }

}
