package com.galvano.browser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.task.TaskExecutor;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * The tests' wait for the program's background work: runs the main looper until done holds, for
 * at most 20 s.
 */
public final class Waiting {

    private Waiting() {
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /**
     * Starts the browser and lets the home data finish loading on its thread, so none of it
     * outlives the test.
     */
    public static BrowserActivity startBrowser() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(TaskExecutor.getHandler(2).getLooper()).idle();
        return activity;
    }
}
