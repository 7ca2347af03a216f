package com.galvano.browser.tabswitch.gl_draw.data;

import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

/**
 * The alpha the views draw with: each push multiplies it, each pop takes the push back.
 */
public class AlphaManager {
    private static AlphaManager instance;
    private final Stack<Float> stack = new Stack<Float>();
    private float alpha = 1.0F;

    public static synchronized AlphaManager getInstance() {
        if (instance == null) {
            instance = new AlphaManager();
        }
        return instance;
    }

    public void pushAlpha(GL10 gl, float value) {
        stack.push(alpha);
        alpha *= value;
    }

    public void popAlpha(GL10 gl) {
        if (!stack.isEmpty()) {
            alpha = stack.pop();
        }
    }

    public float getAlpha() {
        return alpha;
    }
}
