/*
 * Stacks a line with the title and value, a summary hidden until setIsSummaryVisible(true), and a
 * seek bar. The seek bar reports to this row, which passes on only changes whose fromUser flag is
 * set, so setSeekBarProgress updates the bar without calling the listener.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings row with a title (android:text), a value, an optional summary and a seek bar whose
 * maximum is android:max. Only moves made by the user reach the listener.
 */
public class KSeekBarItem extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public interface SeekBarProgressChangeListener {
        void onProgressChanged(int progress);
    }

    private TextView nameText;
    private TextView contentText;
    private TextView summaryText;
    private SeekBar seekBar;
    private SeekBarProgressChangeListener progressChangeListener;

    public KSeekBarItem(Context context) {
        this(context, null);
    }

    public KSeekBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout line = new LinearLayout(context);
        nameText = new TextView(context);
        nameText.setText(KButtonItem.readText(context, attrs));
        // Weight 1 on the title pushes the value to the right end of the line.
        line.addView(nameText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        contentText = new TextView(context);
        line.addView(contentText);
        addView(line);
        summaryText = new TextView(context);
        summaryText.setVisibility(View.GONE);
        addView(summaryText);
        seekBar = new SeekBar(context);
        // Without attributes the maximum is left at the SeekBar's own default.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
            // When android:max is missing from the attributes the maximum is 100.
            seekBar.setMax(a.getInt(0, 100));
            a.recycle();
        }
        seekBar.setOnSeekBarChangeListener(this);
        addView(seekBar);
    }

    public void setIsSummaryVisible(boolean visible) {
        summaryText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSeekBarProgressChangeListener(SeekBarProgressChangeListener listener) {
        progressChangeListener = listener;
    }

    public void setContent(String content) {
        contentText.setText(content);
    }

    public void setSummary(String summary) {
        summaryText.setText(summary);
    }

    public void setSeekBarProgress(int progress) {
        // SeekBar clamps the value to 0..max and reports it with fromUser false, so this does not
        // reach progressChangeListener.
        seekBar.setProgress(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skips changes made by setSeekBarProgress, so code restoring a saved value does not
        // trigger a save again.
        if (fromUser && progressChangeListener != null) {
            progressChangeListener.onProgressChanged(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
