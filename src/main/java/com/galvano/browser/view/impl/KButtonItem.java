/*
 * Lays out a title pinned to the left and a value pinned to the right, both vertically centred;
 * readText, which reads the title from the layout, is also used by the other settings rows.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;

/**
 * Settings row with a title (android:text, child R.id.name) and a value on the right.
 */
public class KButtonItem extends RelativeLayout {

    private TextView nameText;
    private TextView contentText;

    public KButtonItem(Context context) {
        this(context, null);
    }

    public KButtonItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        nameText = new TextView(context);
        // The id lets layouts and rules refer to the title view.
        nameText.setId(R.id.name);
        nameText.setText(readText(context, attrs));
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.addRule(CENTER_VERTICAL);
        nameParams.addRule(ALIGN_PARENT_LEFT);
        addView(nameText, nameParams);
        contentText = new TextView(context);
        LayoutParams contentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentParams.addRule(CENTER_VERTICAL);
        contentParams.addRule(ALIGN_PARENT_RIGHT);
        addView(contentText, contentParams);
    }

    public void setContent(String content) {
        contentText.setText(content);
    }

    /**
     * The row title comes from android:text in the layout.
     */
    static CharSequence readText(Context context, AttributeSet attrs) {
        // A row built from code has no attributes and so no title.
        if (attrs == null) {
            return null;
        }
        // A one-entry attribute array, so index 0 is android:text; getText gives null when the
        // attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        // The array must be recycled after reading and must not be used after this.
        a.recycle();
        return text;
    }
}
