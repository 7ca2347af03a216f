/*
 * Asks EGL for one config with 8 bits each of red, green, blue and alpha, renderable with ES 2
 * when GLConfig selects it, and returns the first match.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA 8888 configuration, so the translucent surface has an alpha channel.
 */
public class GLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL's renderable-type bit for OpenGL ES 2, which EGL10 does not define; the 1 below is the
     * ES 1 bit.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int renderable = GLConfig.getInstance().useGLES20() ? EGL_OPENGL_ES2_BIT : 1;
        int[] attributes = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, renderable, EGL10.EGL_NONE
        };
        int[] count = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one config; a count of 0 means nothing matched, and the exception stops
        // surface creation.
        if (!egl.eglChooseConfig(display, attributes, configs, 1, count) || count[0] == 0) {
            throw new IllegalArgumentException("no RGBA8888 EGL config");
        }
        return configs[0];
    }
}
