/*
 * Lowercases only the ASCII letters A to Z and leaves every other char unchanged. The same
 * instance is returned when no such letter occurs.
 */
package com.google.common.base;

import com.google.common.annotations.GwtCompatible;

@GwtCompatible
public final class b {
    public static String a(String string) {
        int length = string.length();
        for (int i = 0; i < length; i++) {
            if (a(string.charAt(i))) {
                char[] chars = string.toCharArray();
                // The scan resumes at the first uppercase char, because the earlier chars are
                // already known to need no change.
                while (i < length) {
                    char c = chars[i];
                    if (a(c)) {
                        // XOR with 32 clears bit 0x20's opposite: 'A' (65) becomes 'a' (97).
                        chars[i] = (char) (c ^ 32);
                    }
                    i++;
                }
                return String.valueOf(chars);
            }
        }
        return string;
    }

    public static boolean a(char c) {
        return c >= 'A' && c <= 'Z';
    }
}
