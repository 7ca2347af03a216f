package com.galvano.browser.tabswitch.gl_draw.glview;

import com.galvano.browser.tabswitch.gl_draw.data.TextureData;

/**
 * A label whose picture can be replaced while the previous one is kept as the back picture.
 */
public class GLImageView extends GLLabel {
    private TextureData backTexture = new TextureData();

    /**
     * With keepOld false the current picture becomes the back one.
     */
    @Override
    public void setData(TextureData data, boolean freeOld) {
        TextureData old = getTexture();
        if (!freeOld && old != null) {
            backTexture = old;
        }
        super.setData(data, freeOld);
    }

    public TextureData getFrontTexture() {
        TextureData front = getTexture();
        return front != null ? front : new TextureData();
    }

    public TextureData getBackTexture() {
        return backTexture;
    }
}
