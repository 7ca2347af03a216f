package app.antivirus.privatebrowsing.adblocker.filter;

/**
 * One rule of a filter list. Its text is the rule as written; getType is 2 for an exception
 * ("@@") rule and 1 for any other.
 */
public abstract class Filter {
    private final String text;
    private String cachedToken;

    protected Filter(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return 1;
    }

    public String getCachedToken() {
        return cachedToken;
    }

    public void setCachedToken(String token) {
        this.cachedToken = token;
    }

    public abstract boolean matches(String url, String typeName, String documentHost, Boolean thirdParty, String sitekey);

    /**
     * Turns an Adblock Plus pattern into a regular expression: "*" is any text, "^" a separator
     * character or the end, "||" the start of the host or of one of its sub-domains, and "|" at
     * the start or end anchors there.
     */
    public static String toRegexSource(String filterText) {
        String text = filterText.replaceAll("\\*+", "*");
        text = text.replaceAll("\\^\\|$", "^");
        text = text.replaceAll("^(\\|\\|?)?\\*", "");
        text = text.replaceAll("\\*\\|?$", "");
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int end = text.length();
        if (text.startsWith("||")) {
            sb.append("^[\\w\\-]+:/+(?!/)(?:[^/]+\\.)?");
            start = 2;
        } else if (text.startsWith("|")) {
            sb.append('^');
            start = 1;
        }
        boolean anchorEnd = end > start && text.endsWith("|");
        if (anchorEnd) {
            end--;
        }
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '*') {
                sb.append(".*");
            } else if (c == '^') {
                sb.append("(?:[\\x00-\\x24\\x26-\\x2C\\x2F\\x3A-\\x40\\x5B-\\x5E\\x60\\x7B-\\x7F]|$)");
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                sb.append(c);
            } else {
                sb.append('\\').append(c);
            }
        }
        if (anchorEnd) {
            sb.append('$');
        }
        return sb.toString();
    }
}
