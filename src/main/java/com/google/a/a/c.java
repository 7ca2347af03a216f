package com.google.a.a;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.f;
import com.google.common.collect.s;
import com.google.common.collect.z;

import java.util.List;

@GwtCompatible
final class c {
    private static final f a;

    static {
        a = f.a("");
    }

    static s<String, b> a(CharSequence str) {
        s.a<String, b> builder = s.f();
        int startIndex = 0;
        int length = str.length();
        while (startIndex < length) {
            startIndex += a(z.a(), str.subSequence(startIndex, length), builder);
        }
        return builder.b();
    }

    // Parses one node of the encoded trie; returns the number of characters consumed
    private static int a(List<CharSequence> path, CharSequence str, s.a<String, b> result) {
        int length = str.length();
        int lastIndex = 0;
        char ch = '\u0000';
        while (lastIndex < length) {
            ch = str.charAt(lastIndex);
            if (ch == '&' || ch == '?' || ch == '!' || ch == ':' || ch == ',') {
                break;
            }
            lastIndex++;
        }
        path.add(0, b(str.subSequence(0, lastIndex)));
        if (ch == '!' || ch == '?' || ch == ':' || ch == ',') {
            String key = a.a(path);
            if (key.length() > 0) {
                result.b(key, b.a(ch));
            }
        }
        lastIndex++;
        if (!(ch == '?' || ch == ',')) {
            while (lastIndex < length) {
                lastIndex += a(path, str.subSequence(lastIndex, length), result);
                if (str.charAt(lastIndex) == '?' || str.charAt(lastIndex) == ',') {
                    lastIndex++;
                    break;
                }
            }
        }
        path.remove(0);
        return lastIndex;
    }

    private static CharSequence b(CharSequence input) {
        return new StringBuilder(input).reverse();
    }
}
