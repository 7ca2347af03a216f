/*
 * Stacks a title and a summary vertically; the title is read once from the layout attributes and
 * the summary stays hidden until setIsSummaryVisible(true).
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings row that opens another page: a title (android:text) and an optional summary below it.
 */
public class KActivitySpinner extends LinearLayout {

    private TextView nameText;
    private TextView summaryText;

    public KActivitySpinner(Context context) {
        this(context, null);
    }

    public KActivitySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        nameText = new TextView(context);
        // Null when the row is built from code without attributes.
        nameText.setText(KButtonItem.readText(context, attrs));
        addView(nameText);
        summaryText = new TextView(context);
        // GONE takes no space, so the row is one line tall until a summary is shown.
        summaryText.setVisibility(View.GONE);
        addView(summaryText);
    }

    public void setIsSummaryVisible(boolean visible) {
        summaryText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSummary(String summary) {
        // Changes only the text; visibility stays as setIsSummaryVisible last set it.
        summaryText.setText(summary);
    }
}
