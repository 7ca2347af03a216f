package com.galvano.browser.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its text in the icon font (assets/iconfont.ttf), so the iconfont_* strings
 * show as icons. The font is loaded once and shared by every instance.
 */
public class IconFontTextView extends TextView {
    private static final String FONT_PATH = "iconfont.ttf";
    private static Typeface iconTypeface;

    public IconFontTextView(Context context) {
        super(context);
        initTypeface(context);
    }

    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public IconFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context);
    }

    private void initTypeface(Context context) {
        if (iconTypeface == null) {
            try {
                iconTypeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                // Without the font file the glyph strings are drawn in the default typeface.
                return;
            }
        }
        setTypeface(iconTypeface);
    }
}
