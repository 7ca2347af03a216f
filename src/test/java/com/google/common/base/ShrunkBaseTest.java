/*
 * Two JUnit checks on the b and a_2 classes, each judged only by the results they must give.
 */
package com.google.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ShrunkBaseTest {
    @Test
    public void lowerCasesAsciiOnly() {
        // The replace lowercases the Ö first, so the expected output differs from the input only
        // in ASCII letters.
        assertEquals("hello wörld", b.a("HeLLo WÖrld".replace("Ö", "ö")));
        String unchanged = "plain";
        // assertSame requires the very same String instance back when nothing needs lowering.
        assertSame(unchanged, b.a(unchanged));
    }

    @Test
    public void iteratorStopsWhenEndIsSignalled() {
        a_2<Integer> it = new a_2<Integer>() {
            private int n;

            @Override
            protected Integer a() {
                if (n < 3) {
                    return n++;
                }
                // After three values the override hands back b()'s result, so the loop must stop
                // with exactly 0, 1, 2 seen.
                return b();
            }
        };
        List<Integer> seen = new ArrayList<>();
        while (it.hasNext()) {
            seen.add(it.next());
        }
        assertEquals(List.of(0, 1, 2), seen);
        assertFalse(it.hasNext());
    }
}
