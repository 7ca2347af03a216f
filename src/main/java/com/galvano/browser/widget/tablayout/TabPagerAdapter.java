/*
 * Pager adapter over TabPageInfo: the count and titles come from its lists, each page is inflated
 * from its layout when the pager asks for it, and the live views are kept by position until the
 * pager destroys them.
 */
package com.galvano.browser.widget.tablayout;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates each page of a TabPageInfo into the pager and keeps the live page views by position.
 */
public class TabPagerAdapter extends PagerAdapter {

    private final TabPageInfo info;
    /**
     * Holds only pages the pager currently keeps; destroyed positions are removed.
     */
    private final SparseArray<View> pageViews = new SparseArray<View>();

    public TabPagerAdapter(TabPageInfo info) {
        this.info = info;
    }

    @Override
    public int getCount() {
        return info.layouts.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return info.titles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, then added by hand, since the pager expects the adapter to
        // add the view to the container.
        View view = LayoutInflater.from(info.context).inflate(info.layouts.get(position), container, false);
        container.addView(view);
        pageViews.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        pageViews.remove(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself, so identity matches
        // them.
        return view == object;
    }

    /**
     * Null for a position not yet created or already destroyed.
     */
    public View getPageView(int position) {
        return pageViews.get(position);
    }
}
