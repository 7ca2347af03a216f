package com.galvano.browser.tabswitch.gl_draw.igl_draw;

import javax.microedition.khronos.opengles.GL10;

/**
 * What the renderer draws: set up with the surface, drawn each frame, released with the view.
 */
public interface IScene {
    void onSurfaceCreated(GL10 gl);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    void release();

    void setPaused(boolean paused);

    ITouchEvent getTouchEvent();
}
