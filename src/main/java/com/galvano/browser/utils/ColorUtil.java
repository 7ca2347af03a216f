package com.galvano.browser.utils;

import android.app.Application;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.galvano.browser.KApplication;
import com.galvano.browser.model.impl.BrowserSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ColorUtil {

    /**
     * The color of a "#RRGGBB" or "#AARRGGBB" text (the "#" may be left out), or defaultColor when
     * it cannot be parsed.
     */
    public static int parseColor(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        String text = color.trim();
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    /**
     * In night mode the view is drawn through a darkening filter; otherwise as it is.
     */
    public static void applyTheme(View view) {
        if (view == null) {
            return;
        }
        if (BrowserSettings.getInstance().isNightMode()) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setScale(0.6f, 0.6f, 0.6f, 1.0f);
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        } else {
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * The name of this process, as the system knows it; null when it cannot be read.
     */
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        String cmdline = readFileAsString("/proc/self/cmdline");
        if (cmdline == null) {
            return null;
        }
        int end = cmdline.indexOf('\0');
        return (end >= 0 ? cmdline.substring(0, end) : cmdline).trim();
    }

    public static String getPackageName() {
        return KApplication.getInstance().getPackageName();
    }

    /**
     * The host of the url, or null when it has none.
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Uri.parse(url).getHost();
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFileAsString(String filePath) {
        File file = new File(filePath);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            CloseUtils.close(in);
        }
    }
}
