/*
 * Provides a base iterator whose subclass produces elements one at a time through a() and signals
 * the end by calling b(). hasNext computes one element ahead and caches it, and next hands it out
 * and clears it. A four-state field governs the calls.
 */
package com.google.common.base;

import com.google.common.annotations.GwtCompatible;
import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

@GwtCompatible
abstract class a_2<T> implements Iterator<T> {
    private T b;
    private a a_4;

    private enum a {
        READY,
        NOT_READY,
        DONE,
        FAILED
    }

    /**
     * Returns the next element, or returns b() to mark the end.
     */
    protected abstract T a();

    protected a_2() {
        this.a_4 = a.NOT_READY;
    }

    @Nullable
    @CanIgnoreReturnValue
    protected final T b() {
        this.a_4 = a.DONE;
        return null;
    }

    @Override
    public final boolean hasNext() {
        Preconditions.checkState(this.a_4 != a.FAILED);
        switch (this.a_4) {
            case READY:
                return true;
            case DONE:
                return false;
            default:
                return c();
        }
    }

    private boolean c() {
        // FAILED is set before a() runs, so if a() throws, every later hasNext fails its state
        // check instead of retrying.
        this.a_4 = a.FAILED;
        this.b = a();
        // When a() calls b(), the state becomes DONE, and its null return is discarded rather than
        // treated as an element.
        if (this.a_4 == a.DONE) {
            return false;
        }
        this.a_4 = a.READY;
        return true;
    }

    @Override
    public final T next() {
        if (hasNext()) {
            this.a_4 = a.NOT_READY;
            T result = this.b;
            // Clearing the cached element drops the iterator's reference to it once it has been
            // handed out.
            this.b = null;
            return result;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
