package com.galvano.browser.widget.tablayout;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a tab screen: for each one its title and the layout to inflate.
 */
public class TabPageInfo {

    final Context context;
    final List<CharSequence> titles = new ArrayList<CharSequence>();
    final List<Integer> layouts = new ArrayList<Integer>();

    private TabPageInfo(Context context) {
        this.context = context;
    }

    public static TabPageInfo with(Context context) {
        return new TabPageInfo(context);
    }

    public TabPageInfo add(CharSequence title, int layoutRes) {
        titles.add(title);
        layouts.add(layoutRes);
        return this;
    }

    public TabPageInfo build() {
        return this;
    }
}
