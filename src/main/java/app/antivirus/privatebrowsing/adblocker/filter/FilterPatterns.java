package app.antivirus.privatebrowsing.adblocker.filter;

import java.util.regex.Pattern;

public class FilterPatterns {
    /**
     * The options at the end of a rule: group 1 is the list after the '$'.
     */
    public static final Pattern optionsPattern = Pattern.compile("\\$(~?[\\w-]+(?:=[^,\\s]+)?(?:,~?[\\w-]+(?:=[^,\\s]+)?)*)$");

    /**
     * Matches nothing; stands for a rule whose expression does not compile.
     */
    public static final Pattern fallbackPattern = Pattern.compile("(?!)");

    /**
     * Rules no token can be taken from: regular expressions, "/.../" with or without options.
     */
    public static final Pattern skipTokenPattern = Pattern.compile("^(?:@@)?/.*/(?:\\$~?[\\w-]+(?:=[^,\\s]+)?(?:,~?[\\w-]+(?:=[^,\\s]+)?)*)?$");
}
