/*
 * Wraps the GL object from GLSurfaceView with Android's GLDebugHelper for error checking, call
 * logging or both, as chosen at construction. When both are off, the original GL object is
 * returned unchanged. Logged calls go through the inner LogWriter, which splits the helper's text
 * output into lines and sends each line to the verbose log.
 */
package com.galvano.browser.tabswitch.gl_draw.gl_base;

import android.opengl.GLDebugHelper;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.io.Writer;

import javax.microedition.khronos.opengles.GL;

public class GLDebugWrapper implements GLSurfaceView.GLWrapper {
    private boolean logCalls = false;
    private boolean checkErrors = false;

    public GLDebugWrapper(boolean logCalls, boolean checkErrors) {
        this.logCalls = logCalls;
        this.checkErrors = checkErrors;
    }

    @Override
    public GL wrap(GL gl) {
        if (!logCalls && !checkErrors) {
            return gl;
        }
        int flags = 0;
        if (checkErrors) {
            flags |= 28679;
        }
        Writer log = null;
        if (logCalls) {
            log = new LogWriter();

        }
        return GLDebugHelper.wrap(gl, flags, log);
    }

    /**
     * Characters build up in lineBuffer until a newline. Each complete non-empty line becomes one
     * Log.v entry tagged GLSurfaceView, and flush or close emits any partial line.
     */
    class LogWriter extends Writer {

        private StringBuilder lineBuffer = new StringBuilder();

        @Override
        public void close() {
            flushLine();
        }

        @Override
        public void flush() {
            flushLine();
        }

        @Override
        public void write(char[] buf, int offset, int count) {

            for (int i = 0; i < count; ++i) {
                char c = buf[offset + i];
                if (c == '\n') {
                    flushLine();
                } else {
                    lineBuffer.append(c);
                }
            }

        }

        private void flushLine() {

            // Skips empty lines, such as the one between two consecutive newlines.
            if (lineBuffer.length() > 0) {

                Log.v("GLSurfaceView", lineBuffer.toString());
                lineBuffer.delete(0, lineBuffer.length());

            }

        }

    }

}
