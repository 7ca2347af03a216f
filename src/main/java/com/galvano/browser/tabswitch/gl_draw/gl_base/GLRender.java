/*
 * Drives an IScene from GLSurfaceView's renderer callbacks and exposes the live renderer through
 * static helpers. onSurfaceCreated publishes this object as the static instance and records the
 * render thread. Before that, and again after release, the static helpers return early or answer
 * null or false. Each frame first runs the registered IRenderFrame callbacks, such as running
 * timers, then draws the scene and checks for GL errors. Pause requests reach the IRenderMsg
 * listener on the main thread through the main-looper Handler.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.galvano.browser.tabswitch.gl_draw.util.GLErrorChecker;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.IScene;
import com.galvano.browser.tabswitch.gl_draw.igl_draw.ITouchEvent;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRender implements GLSurfaceView.Renderer {
    private IScene scene = null;
    /**
     * Set only in onSurfaceChanged, so getGL returns null between surface creation and the first
     * size change.
     */
    private GL10 gl = null;
    private Handler handler = null;
    private IRenderMsg renderMsg = null;
    private ITouchEvent touchEvent = null;
    private static GLRender instance = null;
    private Thread renderThread = null;
    /**
     * Copy-on-write, so a callback can remove itself while onDrawFrame is iterating; a finishing
     * timer does this.
     */
    private CopyOnWriteArrayList<IRenderFrame> frames = null;

    public interface IRenderFrame {
        public void drawFrame(GL10 gl);
    }

    public interface IRenderMsg {
        void onSizeChanged(int width, int height);
        void onPauseChanged(boolean pause);
        void onSurfaceReady();
    }

    public ITouchEvent getTouchEvent() {
        return touchEvent;
    }

    public static boolean isActive() {
        return instance != null;
    }

    public static void addFrame(IRenderFrame frame) {
        if(!isActive()){
            return;
        }
        // Duplicates are ignored, so a callback runs at most once per frame.
        if(instance.frames.contains(frame)) {
            return;
        }
        instance.frames.add(frame);
    }

    public static void removeFrame(IRenderFrame frame) {
        if(!isActive()){
            return;
        }
        if(!instance.frames.contains(frame)) {
            return;
        }
        instance.frames.remove(frame);
    }
    public static void postPaused(final boolean pause) {
        if(!isActive()){
            return;
        }
        // Runs later on the main looper. The instance is checked again inside because release may
        // clear it in the meantime.
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                boolean p = pause;
                if(instance == null){
                    return;
                }
                // keep rendering while frame callbacks are registered
                if (p && !instance.frames.isEmpty()) {
                    p = false;
                }
                instance.renderMsg.onPauseChanged(p);

            }
        });
    }

    public static GL10 getGL() {
        if(!isActive()){
            return null;
        }
        return instance.gl;
    }

    public static boolean isRenderThread() {
        if (!isActive()){
            return false;
        }
        return Thread.currentThread() == instance.renderThread;
    }

    public static void checkRenderThread(){
        if(!GLConfig.getInstance().isThreadCheckEnabled()){
            return;
        }
        if(!isRenderThread()){
            // Enforced only when GLConfig enables thread checks; otherwise calls from any thread
            // pass.
            throw new RuntimeException();
        }
    }
    public static void setScenePaused(boolean pause){
        if(!isActive()){
            return;
        }
        instance.scene.setPaused(pause);
    }

    public GLRender(IRenderMsg renderMsg, IScene scene) {
        this.scene = scene;
        this.touchEvent = scene.getTouchEvent();
        handler = new Handler(Looper.getMainLooper());
        this.renderMsg = renderMsg;
        frames = new CopyOnWriteArrayList<IRenderFrame>();
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Published here rather than in the constructor, so addFrame and the other static helpers
        // do nothing until a GL surface exists.
        instance = this;
        scene.onSurfaceCreated(gl10);
        renderThread = Thread.currentThread();
        renderMsg.onSurfaceReady();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        gl = gl10;
        scene.onSurfaceChanged(gl10, w, h);
        renderMsg.onSizeChanged(w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // Frame callbacks run before the scene draws, so values they update, such as animation
        // steps, appear in this same frame.
        for (IRenderFrame f : frames) {
            f.drawFrame(gl10);
        }
        scene.onDrawFrame(gl10);
        GLErrorChecker.check(gl10);
    }
    /**
     * Clears the static instance so the static helpers stop acting. The scene is released first,
     * and registered callbacks are dropped without being notified.
     */
    public void release() {
        scene.release();
        frames.clear();
        instance = null;
        renderThread = null;
    }
}
