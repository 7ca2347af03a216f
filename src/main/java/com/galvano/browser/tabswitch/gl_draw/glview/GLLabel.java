package com.galvano.browser.tabswitch.gl_draw.glview;

import com.galvano.browser.tabswitch.gl_draw.data.TextureData;

/**
 * A view showing one picture, text or image.
 */
public class GLLabel extends GLView {

    /**
     * FitXY stretches the picture over the bounds.
     */
    public enum ScaleType {
        FitXY, Center
    }

    private ScaleType scaleType = ScaleType.FitXY;

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setData(TextureData data, boolean freeOld) {
        setTexture(data, freeOld);
    }

    public TextureData getData() {
        return getTexture();
    }

    /**
     * The picture's width and height in pixels; 0, 0 without one.
     */
    public int[] getContentSize() {
        TextureData data = getTexture();
        return data == null ? new int[] {0, 0} : new int[] {data.getWidth(), data.getHeight()};
    }

    public void setLabelAlpha(float alpha) {
        setAlpha(alpha);
    }
}
