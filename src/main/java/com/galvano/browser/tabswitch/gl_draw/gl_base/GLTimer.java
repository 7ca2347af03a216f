/*
 * Animates a float from startValue to endValue over duration milliseconds, driven by the render
 * loop. start registers the timer as an IRenderFrame with GLRender and asks rendering to resume.
 * Each drawFrame maps elapsed time through the interpolator and passes the previous and current
 * values to the listener. Once the duration has passed, it reports the end value and stops, which
 * unregisters it. A static count of running timers with listeners lets the last one to stop ask
 * rendering to pause.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.animation.TimeInterpolator;
import android.os.SystemClock;
import android.view.animation.LinearInterpolator;

import javax.microedition.khronos.opengles.GL10;

public class GLTimer extends GLComponent implements GLRender.IRenderFrame{
    /**
     * Shared by every timer, and counts only timers started with a listener.
     */
    private static int activeCount = 0;
    public interface OnAnimatListener{
        void onUpdate(float lastProgress, float progress);
        void onStart(float progress);
        void onEnd(float progress);
    }
    private boolean running = false;
    private long startTime = 0;
    private long duration = 0;
    private long lastTime = 0;
    private OnAnimatListener listener = null;
    private float startValue = 0;
    private float endValue = 0;
    private TimeInterpolator interpolator = null;

    public static GLTimer create(float startValue, float endValue, long duration, OnAnimatListener listener){
        GLTimer instance = new GLTimer();
        // A zero duration becomes 1 ms so the progress calculation never divides by zero.
        if(duration == 0){
            duration = 1;
        }
        instance.startValue = startValue;
        instance.endValue = endValue;
        instance.duration = duration;
        instance.listener = listener;
        // Null selects LinearInterpolator; this call also runs the render-thread check, so create
        // is subject to it.
        instance.setInterpolator((TimeInterpolator) null);
        return instance;
    }
    public boolean isRunning(){
        return running;
    }
    public float getProgress(){
        if(!running){
            return 0;
        }
        // Uses the last frame's time, not the current time. For example, a start at 1000, a last
        // frame at 1050 and a duration of 200 with the linear default give 0.25.
        return interpolator.getInterpolation((float)(lastTime - startTime)/(float)duration);
    }
    public float getValue(){
        if(!running){
            return 0;
        }
        // With startValue 10 and endValue 30, a progress of 0.25 gives 10 + 20*0.25 = 15.
        return startValue + (endValue - startValue)*getProgress();
    }
    public void setInterpolator(TimeInterpolator value){
        GLRender.checkRenderThread();
        if(value != null){
            interpolator = value;
        }
        else{
            interpolator = new LinearInterpolator();
        }
    }
    public void start(){
        beginCall();
        running = true;
        startTime = SystemClock.uptimeMillis();
        lastTime = startTime;
        // Without a listener the timer is marked running but never registered, so drawFrame never
        // advances it.
        if(listener != null){
            listener.onStart(startValue);
            activeCount++;
            GLRender.addFrame(this);
            GLRender.postPaused(false);
        }
        endCall();
    }
    public void stop(){
        beginCall();
        // wasActive records whether start counted this timer. After the first stop, running is
        // false, so a second stop does not decrement activeCount again.
        boolean wasActive = running && listener != null;
        if(listener != null){
            running = false;
            listener.onEnd(endValue);
            GLRender.removeFrame(this);
        }
        // rendering may pause once the last running timer stops
        if(wasActive && activeCount--==1){
            // The decrement happens after the comparison. With one timer running, the count goes
            // from 1 to 0 and a pause is posted; with two, it goes from 2 to 1 and a resume is
            // posted instead.
            GLRender.postPaused(true);
        }
        else if(wasActive){
            GLRender.postPaused(false);
        }
        endCall();
    }
    @Override
    public void drawFrame(GL10 gl) {
        if(!running || listener == null){
            return;
        }
        beginCall();
        long time;
        float lastProgress;
        float progress;
        float lastValue;
        float value;
        time = SystemClock.uptimeMillis();
        // Past the end, the listener gets endValue for both arguments so the final step lands
        // exactly on the target. Then stop reports onEnd and unregisters the timer.
        if(time >= startTime + duration){
            lastTime = startTime + duration;
            listener.onUpdate(endValue,endValue);
            stop();
        }
        else{
            // Each update spans from the previous frame's time to now, so a listener can apply the
            // difference between the two values.
            lastProgress = interpolator.getInterpolation((float)(lastTime - startTime)/(float)duration);
            progress = interpolator.getInterpolation((float)(time - startTime)/(float)duration);
            lastValue = startValue + (endValue - startValue)*lastProgress;
            value = startValue + (endValue - startValue)*progress;
            listener.onUpdate(lastValue, value);
        }
        lastTime = time;
        endCall();
    }
}
