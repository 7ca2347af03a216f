// A small working replacement for Chromium's org.chromium.base.ApiCompatibilityUtils (Chromium's
// "base" Java library is not published to Maven): the version-dependent calls this project uses.
package org.chromium.base;

import android.app.Notification;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

public class ApiCompatibilityUtils {

    public static Notification getNotification(Notification.Builder builder) {
        return builder.build();
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void setBackgroundForView(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
