package com.galvano.browser.utils;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class DimenUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shows the popup below the anchor, moved by xOffset pixels and yOffsetDp dp; animated pops
     * in with the dialog animation.
     */
    public static void showPopup(PopupWindow popup, View anchor, int xOffset, int yOffsetDp, boolean animated) {
        popup.setAnimationStyle(animated ? android.R.style.Animation_Dialog : 0);
        popup.showAsDropDown(anchor, xOffset, dpToPx(anchor.getContext(), yOffsetDp));
    }
}
