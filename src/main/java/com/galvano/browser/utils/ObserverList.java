package com.galvano.browser.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A list of observers that may be changed while it is iterated. Between beginIteration and
 * endIteration a removed observer leaves a null in its place, which iterators skip; the nulls are
 * dropped when the last iteration ends. Observers added meanwhile are seen by running iterators.
 */
public class ObserverList<E> implements Iterable<E> {
    private final List<E> observers = new ArrayList<>();
    private int iterationDepth = 0;

    public boolean add(E observer) {
        if (observer == null || observers.contains(observer)) {
            return false;
        }
        return observers.add(observer);
    }

    public boolean remove(E observer) {
        int index = observers.indexOf(observer);
        if (observer == null || index == -1) {
            return false;
        }
        if (iterationDepth == 0) {
            observers.remove(index);
        } else {
            observers.set(index, null);
        }
        return true;
    }

    public void beginIteration() {
        iterationDepth++;
    }

    public void endIteration() {
        iterationDepth--;
        if (iterationDepth <= 0) {
            iterationDepth = 0;
            for (int i = observers.size() - 1; i >= 0; i--) {
                if (observers.get(i) == null) {
                    observers.remove(i);
                }
            }
        }
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private int index = 0;

            private void skipNulls() {
                while (index < observers.size() && observers.get(index) == null) {
                    index++;
                }
            }

            @Override
            public boolean hasNext() {
                skipNulls();
                return index < observers.size();
            }

            @Override
            public E next() {
                skipNulls();
                if (index >= observers.size()) {
                    throw new NoSuchElementException();
                }
                return observers.get(index++);
            }
        };
    }
}
