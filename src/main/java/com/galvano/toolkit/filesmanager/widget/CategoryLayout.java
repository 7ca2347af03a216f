/*
 * Builds a vertical tile for one file category in the file manager. It inflates a layout with an
 * icon-font glyph, a name and a count line, paints a white background, and fills those three views
 * from XML attributes when any are given. The public setters write straight into the inflated
 * views, so they only work once initView has run in the constructor. The count line is always
 * built from one format resource that takes a number and a size string.
 */
package com.galvano.toolkit.filesmanager.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.view.IconFontTextView;

/**
 * 文件管理页面的类型布局
 */
public class CategoryLayout extends LinearLayout {


    private IconFontTextView icon;
    private TextView name;
    private TextView counts;
    private Context context;

    public CategoryLayout(Context context) {
        this(context, null);
    }

    public CategoryLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context, attrs);
    }

    /**
     * Inflation and view lookup must come before the attribute block, because the setters it calls
     * dereference icon, name and counts.
     */
    private void initView(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        inflate(context, R.layout.layout_category, this);

        icon = (IconFontTextView) findViewById(R.id.category_icon);
        name = (TextView) findViewById(R.id.category_name);
        counts = (TextView) findViewById(R.id.category_num);
        setBackgroundColor(getResources().getColor(R.color.white));

        // A view created in code has no attributes, so it keeps the inflated layout's texts and
        // skips the default "0" count text.
        if (attrs == null) {
            return;
        }

        // Indexes 0, 1 and 2 follow the attribute order in R.styleable.CategoryLayout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CategoryLayout);
        try {
            setIcon(a.getText(0));
            // When attribute 1 is absent, the icon uses the download file icon color resource.
            setIconColor(a.getColor(1, resolveColor(R.color.download_file_icon_color)));
            setNameText(a.getString(2));
            setCountsText("0", "0.0B");
        } catch (Exception e) {
            Log.d("CategoryLayout", "e = " + e);
        } finally {
            a.recycle();
        }
    }


    public void setIcon(CharSequence icon_font_text) {
        icon.setText(icon_font_text);
    }

    public void setIconColor(@ColorInt int color) {
        icon.setTextColor(color);
    }

    public void setNameText(CharSequence name_text) {
        name.setText(name_text);
    }

    /**
     * For example, "3" and "1.2MB" are passed in that order as the two arguments of
     * s_files_type_num.
     */
    public void setCountsText(String num, String size) {
        String n_size = String.format(context.getString(R.string.s_files_type_num), num, size);
        counts.setText(n_size);
    }

    @SuppressWarnings("deprecation")
    private int resolveColor(int resId) {
        return context.getResources().getColor(resId);
    }

}
