/*
 * A single JUnit check: the one input string must yield exactly this two-entry ImmutableMap, one
 * label REGISTRY and one PRIVATE.
 */
package com.google.a.a;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.google.thirdparty.publicsuffix.PublicSuffixType;

import org.junit.Test;

public class TrieParserTest {
    @Test
    public void parsesReversedLabelsWithTheirTypes() {
        assertEquals(ImmutableMap.of("com", PublicSuffixType.REGISTRY, "biz", PublicSuffixType.PRIVATE),
                c.a("moc?zib,"));
    }
}
