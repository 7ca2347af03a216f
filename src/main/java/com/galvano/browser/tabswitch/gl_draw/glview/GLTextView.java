package com.galvano.browser.tabswitch.gl_draw.glview;

/**
 * A label of text; it measures as its text.
 */
public class GLTextView extends GLLabel {

    @Override
    public float[] measure() {
        int[] size = getContentSize();
        return new float[] {size[0], size[1]};
    }
}
