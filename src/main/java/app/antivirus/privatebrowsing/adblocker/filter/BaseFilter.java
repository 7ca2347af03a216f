package app.antivirus.privatebrowsing.adblocker.filter;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * A filter that may be limited to some domains ("$domain=a.com|~b.a.com"): active on a listed
 * domain and its sub-domains, inactive on a "~" one, and with only "~" entries active elsewhere.
 */
public abstract class BaseFilter extends Filter {
    protected boolean domainsUpperCase = false;
    protected String domainSeparator = ",";

    private String domainSource;
    private HashMap<String, Boolean> domains;

    public BaseFilter(String text, String domains) {
        super(text);
        this.domainSource = domains;
    }

    /**
     * Reads the text, then the domain list, which may be a slice of the text.
     */
    public BaseFilter(ByteBuffer buffer) {
        this(BufferReader.readString(buffer), buffer);
    }

    private BaseFilter(String text, ByteBuffer buffer) {
        super(text);
        this.domainSource = BufferReader.readStringWithBase(buffer, text);
    }

    /**
     * Parses the domain list with the separator and case the subclass has set.
     */
    protected void initialize() {
        if (domainSource == null || domainSource.length() == 0) {
            domains = null;
            return;
        }
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        boolean hasIncludes = false;
        String source = domainsUpperCase ? domainSource.toUpperCase() : domainSource;
        for (String domain : source.split(domainSeparator)) {
            if (domain.length() == 0) {
                continue;
            }
            if (domain.charAt(0) == '~') {
                map.put(domain.substring(1), false);
            } else {
                map.put(domain, true);
                hasIncludes = true;
            }
        }
        map.put("", !hasIncludes);
        domains = map;
    }

    public boolean isActiveFor(String documentHost, String sitekey) {
        if (domains == null && domainSource != null) {
            initialize();
        }
        if (domains == null) {
            return true;
        }
        if (documentHost == null || documentHost.length() == 0) {
            return domains.get("");
        }
        String host = domainsUpperCase ? documentHost.toUpperCase() : documentHost;
        if (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        while (true) {
            Boolean active = domains.get(host);
            if (active != null) {
                return active;
            }
            int index = host.indexOf('.');
            if (index < 0) {
                break;
            }
            host = host.substring(index + 1);
        }
        return domains.get("");
    }
}
