package com.galvano.browser.ui.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for the download and browser screens, from a string resource or a text.
 */
public class ToastHelper {

    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        showToast(context, context.getString(resId));
    }

    public static void showToast(Context context, String text) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
