/*
 * Holds the bitmaps that the switcher's overlays draw, in one process-wide instance with
 * synchronized methods, so one thread can set the page picture while another reads it. The fade-in
 * and zoom overlays both get the same page bitmap. The new-tab icon is drawn once on first request
 * and then reused.
 */
package com.galvano.browser.tabswitch.gl_draw.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The pictures of the switcher's overlays: the current page for the fade-in and zoom views, and
 * the new-tab button's icon.
 */
public class BitmapCache {
    /**
     * The side in pixels of both the drawn icon and the grey fallback picture.
     */
    private static final int ICON_SIZE = 96;
    private static BitmapCache instance;
    /**
     * Replaced only by a later setPageBitmap or by the fallback below.
     */
    private Bitmap pageBitmap;
    private Bitmap newTabBitmap;

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public synchronized void setPageBitmap(Bitmap bitmap) {
        pageBitmap = bitmap;
    }

    public synchronized Bitmap getFadeInBitmap() {
        return getPageBitmap();
    }

    public synchronized Bitmap getZoomBitmap() {
        return getPageBitmap();
    }

    /**
     * A white plus on a round blue button.
     */
    public synchronized Bitmap getNewTabBitmap() {
        if (newTabBitmap == null) {
            newTabBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newTabBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
            // Circle of radius 48 centred in the 96 px square; the white bars run from 24 to 72 px
            // with a stroke of 8 (96 / 12).
            canvas.drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(ICON_SIZE / 12f);
            canvas.drawLine(ICON_SIZE / 4f, ICON_SIZE / 2f, ICON_SIZE * 3 / 4f, ICON_SIZE / 2f, paint);
            canvas.drawLine(ICON_SIZE / 2f, ICON_SIZE / 4f, ICON_SIZE / 2f, ICON_SIZE * 3 / 4f, paint);
        }
        return newTabBitmap;
    }

    /**
     * Without a page picture a plain grey one stands in.
     */
    private Bitmap getPageBitmap() {
        if (pageBitmap == null) {
            // The fallback is stored, so it is reused until a real picture is set.
            pageBitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            pageBitmap.eraseColor(Color.LTGRAY);
        }
        return pageBitmap;
    }
}
