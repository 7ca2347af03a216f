package com.galvano.browser.tabswitch;

import com.galvano.browser.tabswitch.gl_draw.gl_base.GLTimer;

/**
 * The switcher's state: what it is doing (entering or leaving, opening a tab, switching incognito
 * mode) and the animation that goes with it, told to one listener.
 */
public class MultiWindowStateManager implements GLTimer.OnAnimatListener {

    public enum State {
        Init, Createing, IncognitoModeSwitch
    }

    public enum SubState {
        None, Entering, Exiting, SwitchModeOut, SwitchModeIn
    }

    public interface OnAnimatListener {
        void onStateAnimStart(float percent);

        void onStateAnimUpdate(float percent, float secPercent);

        void onStateAnimEnd(float percent);
    }

    private static final long DURATION = 300;

    private State state = State.Init;
    private SubState subState = SubState.None;
    private OnAnimatListener listener;
    private GLTimer timer;

    public void setOnAnimatListener(OnAnimatListener listener) {
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    public SubState getSubState() {
        return subState;
    }

    /**
     * Moves to the state and runs its animation on the render thread.
     */
    public void setState(State state, SubState subState) {
        this.state = state;
        this.subState = subState;
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
        timer = GLTimer.create(0f, 1f, DURATION, this);
        timer.start();
    }

    @Override
    public void onUpdate(float lastProgress, float progress) {
        if (listener != null) {
            listener.onStateAnimUpdate(lastProgress, progress);
        }
    }

    @Override
    public void onStart(float progress) {
        if (listener != null) {
            listener.onStateAnimStart(progress);
        }
    }

    @Override
    public void onEnd(float progress) {
        if (listener != null) {
            listener.onStateAnimEnd(progress);
        }
    }
}
