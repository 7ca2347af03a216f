/*
 * Drains the GL error queue after GL calls and logs each pending code in hex; a null GL is
 * ignored.
 */
package com.galvano.browser.tabswitch.gl_draw.util;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public class GLErrorChecker {

    /**
     * Logs and clears every pending GL error.
     */
    public static void check(GL10 gl) {
        if (gl == null) {
            return;
        }
        int error;
        // Each glGetError call returns one error, so the loop repeats until GL_NO_ERROR.
        while ((error = gl.glGetError()) != GL10.GL_NO_ERROR) {
            Log.e("GLErrorChecker", "GL error 0x" + Integer.toHexString(error));
        }
    }
}
