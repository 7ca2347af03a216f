/*
 * TextView that caps its width at the screen width minus a reserved width read from its styled
 * attributes, leaving room beside the text. The cap is computed once, in the constructor.
 */
package com.galvano.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.browser.core.res.R;
import com.galvano.browser.ui.TypefacedTextView;
import com.galvano.browser.utils.DensityUtil;

public class PbSourceTextView extends TypefacedTextView {

    private int reservedWidth = 0;

    public PbSourceTextView(Context context) {
        this(context, null);
    }

    public PbSourceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PbSourceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        final TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.PbSourceTextView, defStyle, 0);

        // Converting 0 dp gives 0, so the attribute's default is 0 px.
        reservedWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                reservedWidth, metrics);

        // Index 0 of the PbSourceTextView styleable; an unset attribute keeps the default.
        reservedWidth = styledAttributes.getDimensionPixelSize(0, reservedWidth);

        int maxWidth = DensityUtil.getScreenWidth() - reservedWidth;
        // If the reserved width equals or exceeds the screen width, no max width is set.
        if (maxWidth > 0) {
            setMaxWidth(maxWidth);
        }

        styledAttributes.recycle();
    }
}
