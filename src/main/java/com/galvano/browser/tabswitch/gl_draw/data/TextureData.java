/*
 * Holds the bitmap that a GLView uploads as its texture: either one handed in, or one drawn from a
 * string. GLView reads it through getBitmap, getWidth and getHeight. setBitmap clears the text,
 * while the text setters replace the bitmap with a newly drawn one.
 */
package com.galvano.browser.tabswitch.gl_draw.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The picture of a texture: a bitmap given, or text drawn into one.
 */
public class TextureData {
    private Bitmap bitmap;
    private String text;

    public TextureData() {
    }

    public TextureData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.text = null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getText() {
        return text;
    }

    public void setText(String text, int color, float textSize) {
        setTextWithHeight(text, color, textSize, 0);
    }

    /**
     * A maxHeight above 0 cuts the picture to that height.
     */
    public void setTextWithHeight(String text, int color, float textSize, float maxHeight) {
        // Null text becomes empty, which still gives a 1 px wide bitmap.
        this.text = text == null ? "" : text;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // At least 1 px each way, because Bitmap.createBitmap rejects a width or height of 0.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(this.text)));
        // The height runs from ascent to descent: an ascent of -38.5 and a descent of 10.2 give
        // ceil(48.7) = 49.
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        if (maxHeight > 0 && height > maxHeight) {
            // With maxHeight 30 a height of 49 becomes 30, cutting off the bottom of the glyphs.
            height = (int) maxHeight;
        }
        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A baseline at -ascent puts the tops of the tallest glyphs at y 0.
        new Canvas(textBitmap).drawText(this.text, 0, -metrics.ascent, paint);
        bitmap = textBitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    public void recycle() {
        // Only drops the reference; getWidth and getHeight then return 0, and GLView's drawContent
        // draws nothing.
        bitmap = null;
    }
}
