package com.galvano.browser.tabswitch.gl_draw.gl_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A switcher animation's timer, advanced frame by frame as the render thread does: each frame
 * reports the value at the last frame and now; at the end it reports the end value and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class GLTimerTest {

    @Test
    public void framesGiveTheValuesOfTheElapsedTime() {
        final List<String> events = new ArrayList<String>();
        GLTimer timer = GLTimer.create(0f, 100f, 200, new GLTimer.OnAnimatListener() {
            public void onUpdate(float lastProgress, float progress) {
                events.add(lastProgress + ">" + progress);
            }

            public void onStart(float progress) {
                events.add("start " + progress);
            }

            public void onEnd(float progress) {
                events.add("end " + progress);
            }
        });
        timer.start();
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        timer.drawFrame(null);
        assertEquals(25f, timer.getValue(), 0.001f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        timer.drawFrame(null);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        timer.drawFrame(null);
        assertEquals("[start 0.0, 0.0>25.0, 25.0>50.0, 100.0>100.0, end 100.0]", events.toString());
        assertFalse(timer.isRunning());
    }
}
