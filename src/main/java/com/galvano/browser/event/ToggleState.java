/*
 * Immutable value holding an enabled flag and an index; the fields are public and also exposed
 * through getters.
 */
package com.galvano.browser.event;

/**
 * 切换状态.
 */
public class ToggleState {

    public final boolean enabled;
    public final int index;

    public ToggleState(boolean enabled, int index) {
        this.enabled = enabled;
        this.index = index;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getIndex() {
        return index;
    }
}
