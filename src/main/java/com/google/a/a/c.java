package com.google.a.a;

import com.google.common.annotations.GwtCompatible;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.thirdparty.publicsuffix.PublicSuffixType;

import java.util.List;

@GwtCompatible
final class c {
    private static final Joiner a;

    static {
        a = Joiner.on("");
    }

    static ImmutableMap<String, PublicSuffixType> a(CharSequence str) {
        ImmutableMap.Builder<String, PublicSuffixType> builder = ImmutableMap.builder();
        int startIndex = 0;
        int length = str.length();
        while (startIndex < length) {
            startIndex += a(Lists.newLinkedList(), str.subSequence(startIndex, length), builder);
        }
        return builder.build();
    }

    // Parses one node of the encoded trie; returns the number of characters consumed
    private static int a(List<CharSequence> path, CharSequence str, ImmutableMap.Builder<String, PublicSuffixType> result) {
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
            String key = a.join(path);
            if (key.length() > 0) {
                result.put(key, ch == ':' || ch == ',' ? PublicSuffixType.PRIVATE : PublicSuffixType.REGISTRY);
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
