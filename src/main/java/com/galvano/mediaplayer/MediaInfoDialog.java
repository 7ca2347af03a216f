package com.galvano.mediaplayer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.browser.view.IconFontTextView;

/**
 * The box in the middle of the player that shows what a gesture changes: an icon (volume,
 * brightness, seek, lock) and a value.
 */
public class MediaInfoDialog extends LinearLayout {
    private final IconFontTextView iconText;
    private final TextView infoText;

    public MediaInfoDialog(Context context) {
        this(context, null);
    }

    public MediaInfoDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xAA000000);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        iconText = new IconFontTextView(context);
        iconText.setTextColor(Color.WHITE);
        iconText.setGravity(Gravity.CENTER);
        addView(iconText);
        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        infoText.setGravity(Gravity.CENTER);
        addView(infoText);
    }

    /**
     * The icon, given as the iconfont_* string of its glyph.
     */
    public void setInfoType(int iconFontStringRes) {
        iconText.setText(iconFontStringRes);
    }

    public void setInfoText(String text) {
        infoText.setText(text);
    }
}
