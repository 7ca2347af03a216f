package com.galvano.browser.tabswitch.gl_draw.glview;

import com.galvano.browser.tabswitch.gl_draw.data.TextureData;

/**
 * An icon drawn over a part of a picture: points give that part's corners and projection maps it
 * onto the view.
 */
public class GLTipIcon extends GLView {
    private float[] projection;
    private float[] points;

    public void setData(TextureData data, float[] projection, float[] points, boolean freeOld) {
        this.projection = projection;
        this.points = points;
        setTexture(data, freeOld);
    }

    public float[] getPoints() {
        return points;
    }

    public float[] getProjection() {
        return projection;
    }

    public void setIconAlpha(float alpha) {
        setAlpha(alpha);
    }
}
