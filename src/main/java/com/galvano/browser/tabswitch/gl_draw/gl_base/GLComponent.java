package com.galvano.browser.tabswitch.gl_draw.gl_base;

/**
 * Base of the GL helpers: calls between beginCall and endCall must come from the render thread
 * (checked when GLConfig turns thread checks on); nested calls are checked once.
 */
public class GLComponent {
    private int callDepth = 0;

    protected void beginCall() {
        if (callDepth++ == 0) {
            GLRender.checkRenderThread();
        }
    }

    protected void endCall() {
        if (callDepth > 0) {
            callDepth--;
        }
    }

    public void release() {
        callDepth = 0;
    }
}
