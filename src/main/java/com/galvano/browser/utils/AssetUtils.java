package com.galvano.browser.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images bundled in the assets folder.
 */
public class AssetUtils {

    /**
     * Decodes assets/assetPath; null when the bytes are not an image.
     */
    public static Bitmap loadBitmap(Context context, String assetPath) throws IOException {
        InputStream in = context.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
