package com.galvano.browser.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;

/**
 * Home-screen shortcuts of web pages, with a screenshot of the page as the icon. A shortcut opens
 * the browser with shareAction and the page's url.
 */
public class ScreenshotUtil {
    public static final String shareAction = "com.galvano.browser.action.OPEN_SHORTCUT";

    private static final int ICON_SIZE = 192;

    /** The screenshot of the last shortcut, kept until the next configuration change. */
    private static Bitmap lastIcon;

    public static void createShortcut(KWebView view, Activity activity, String label, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent open = new Intent(shareAction, Uri.parse(url));
        open.setComponent(new ComponentName(activity, BrowserActivity.class));
        Bitmap icon = capture(view);
        lastIcon = icon;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
            if (manager != null && manager.isRequestPinShortcutSupported()) {
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, url)
                        .setShortLabel(TextUtils.isEmpty(label) ? url : label)
                        .setIntent(open);
                if (icon != null) {
                    builder.setIcon(Icon.createWithBitmap(icon));
                }
                manager.requestPinShortcut(builder.build(), null);
            }
        } else {
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            if (icon != null) {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            }
            activity.sendBroadcast(install);
        }
        BrowserSettings.getInstance().addShortcutUrl(url);
    }

    /**
     * The top square of the page, scaled to the icon size; null when the view has no size yet.
     */
    private static Bitmap capture(KWebView view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        int side = Math.min(view.getWidth(), view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = (float) ICON_SIZE / side;
        canvas.scale(scale, scale);
        view.draw(canvas);
        return bitmap;
    }

    public static void onConfigurationChanged() {
        lastIcon = null;
    }

    /**
     * Pages without a host (local files, about: pages) are never offered as shortcuts.
     */
    public static boolean isInBlacklist(Context context, String host) {
        return TextUtils.isEmpty(host);
    }
}
