package com.galvano.browser.launch;

import android.os.SystemClock;

import com.galvano.browser.utils.Logger;

/**
 * Start-up timing. start() marks the process start; the other calls log how long after it each
 * step came, under the tag "LaunchState". begin/end bracket a numbered phase.
 */
public class LaunchState {
    private static final String TAG = "LaunchState";

    private static long startTime;
    private static long lastBegin;
    private static int initState;
    private static int backgroundType;

    public static void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    private static long sinceStart() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    public static void onCreate() {
        Logger.debug(TAG, "activity onCreate at %d ms", sinceStart());
    }

    public static void onResume() {
        Logger.debug(TAG, "activity onResume at %d ms", sinceStart());
    }

    public static void begin(int phase) {
        lastBegin = SystemClock.elapsedRealtime();
        Logger.debug(TAG, "phase %d begins at %d ms", phase, sinceStart());
    }

    /**
     * Logs the time since the latest begin.
     */
    public static void end(int phase) {
        Logger.debug(TAG, "phase %d ends at %d ms, %d ms after the last begin", phase, sinceStart(),
                SystemClock.elapsedRealtime() - lastBegin);
    }

    public static void record(String step, int phase) {
        Logger.debug(TAG, "%s (phase %d) at %d ms", step, phase, sinceStart());
    }

    public static void setInitState(int state) {
        initState = state;
        Logger.debug(TAG, "init state %d, background %d", initState, backgroundType);
    }

    public static void setBackgroundType(int type) {
        backgroundType = type;
        Logger.debug(TAG, "init state %d, background %d", initState, backgroundType);
    }
}
