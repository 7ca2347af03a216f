package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.privacy.fast.xpdownloader.R;

/**
 * Shares a page or a text through the system's share sheet.
 */
public class ShareUtil {
    /**
     * Where the next share starts from (1 the menu).
     */
    private static int source = 0;

    public static void setSource(int from) {
        source = from;
    }

    public static int getSource() {
        return source;
    }

    /**
     * Shares the url with its title as subject; asText sends the text alone.
     */
    public static void share(Activity activity, String text, String title, boolean asText) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        if (!asText && !TextUtils.isEmpty(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
