package kk.cc.antivirus.privatebrowsing.event;

/**
 * Ad blocking was switched on or off in its settings screen.
 */
public class AdBlockStateEvent {
    public final boolean enabled;

    public AdBlockStateEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
