/*
 * Builds GLES 2.0 programs in steps: read a shader's text from a raw resource, compile it, then
 * link a vertex and a fragment shader into a program with attribute locations bound first.
 * Failures are logged and returned as null or 0 instead of being thrown, so callers must check
 * each result before the next step.
 */
package com.galvano.browser.tabswitch.gl_draw.util;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    public static String readShaderSource(Resources res, int rawId) {
        InputStream in = res.openRawResource(rawId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The whole text is decoded at once, so a multi-byte UTF-8 character split across two
            // 1024-byte chunks stays intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "readShaderSource", e);
            return null;
        } finally {
            // The stream is closed on both the success and the failure path, and a failure to
            // close is ignored.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns 0 when the shader does not compile.
     */
    public static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compileShader: " + GLES20.glGetShaderInfoLog(shader));
            // The failed shader object is deleted here, so a 0 result leaves nothing for the
            // caller to free.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * The attributes are bound to locations 0, 1, 2... in the order given. Returns 0 when the
     * program does not link.
     */
    public static int createProgram(int vertexShader, int fragmentShader, String[] attributes) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // Locations take effect only at link time, so they must be bound before glLinkProgram; a
        // null array binds nothing.
        for (int i = 0; attributes != null && i < attributes.length; i++) {
            GLES20.glBindAttribLocation(program, i, attributes[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "createProgram: " + GLES20.glGetProgramInfoLog(program));
            // Only the program is deleted; the two shaders passed in are left to the caller on
            // either path.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
