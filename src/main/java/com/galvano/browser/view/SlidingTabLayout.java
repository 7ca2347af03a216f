package com.galvano.browser.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p/>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(ViewPager)} providing it the ViewPager this layout is being used for.
 * <p/>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)} and {@link #setDividerColors(int...)}. The
 * alternative is via the {@link TabColorizer} interface which provides you complete control over
 * which color is used for any individual position.
 * <p/>
 * The views used as tabs can be customized by calling {@link #setCustomTabView(int, int)},
 * providing the layout ID of your custom layout.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {
        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

        /**
         * @return return the color of the divider drawn to the right of {@code position}.
         */
        int getDividerColor(int position);
    }

    /**
     * Allows callbacks on different tab actions.
     */
    public interface OnTabSelectedListener {

        /**
         * Callback when a tab is gained focus
         *
         * @param position mTab position
         * @param mTextView text view
         * @param oldPosition old position
         * @param oldTextView text view
         */
        void onTabSelected(int oldPosition, TextView oldTextView, int position, TextView mTextView);
    }

    /**
     * Tab padding in dp; at density 2.0 this becomes 32 px on every side.
     */
    private static final int TITLE_OFFSET_DIPS = 16;

    private int tabTextResId;
    private int tabLayoutResId;

    /**
     * Tab index last reported to tabSelectedListener. It becomes the old position in the next
     * callback.
     */
    private int selectedPosition;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private OnTabSelectedListener tabSelectedListener;

    private final SlidingTabStrip tabStrip;

    private ViewPager viewPager;
    private PageChangeListener viewPagerListener;

    /**
     * One title view per tab, indexed like the strip's children. populateTabStrip rebuilds it.
     */
    private TextView[] tabViews;
    /**
     * Set when a page gets selected. While set, scrollToTab keeps the old selection until the
     * pager's current item equals the tab being scrolled to, and then clears the flag.
     */
    private boolean scrolling;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * Set the {@link TabColorizer} to use based on the specified color array.
     *
     * @param mColors int[] array of colors.
     */
    public void setSelectedIndicatorColors(int... mColors) {
        tabStrip.setSelectedIndicatorColors(mColors);
    }

    /**
     * Sets the colors to be used for tab dividers. These will be used as a repeating pattern.
     *
     * @param mColors array of colors.
     */
    public void setDividerColors(int... mColors) {
        tabStrip.setDividerColors(mColors);
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}. When using {@link SlidingTabLayout} you are
     * required to set any {@link ViewPager.OnPageChangeListener} through this method. This is so
     * that the layout can update it's scroll position correctly.
     *
     * @param onPageChangeListener This will be called for each {@link ViewPager.OnPageChangeListener} method call.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.pageChangeListener = onPageChangeListener;
    }

    /**
     * Set the custom layout to be inflated for the tab views.
     *
     * @param layoutResId   Layout id to be inflated
     * @param textViewResId id of the {@link TextView} in the inflated view
     */
    public void setCustomTabView(int layoutResId, int textViewResId) {
        tabLayoutResId = layoutResId;
        tabTextResId = textViewResId;
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null && viewPagerListener != null) {
            this.viewPager.removeOnPageChangeListener(viewPagerListener);
            viewPagerListener = null;
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            // PageChangeListener forwards every callback to pageChangeListener, which is why
            // outside listeners must go through setOnPageChangeListener.
            viewPagerListener = new PageChangeListener();
            viewPager.addOnPageChangeListener(viewPagerListener);
            selectedPosition = this.viewPager.getCurrentItem();
            if (this.viewPager.getAdapter() != null) {
                populateTabStrip(this.viewPager.getAdapter(), selectedPosition);
            }
        }
    }

    /**
     * Without a pager, the tabs are built from the adapter alone with tab 0 selected.
     */
    public void setAdapter(PagerAdapter adapter) {
        int currentIdx = 0;
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
            currentIdx = viewPager.getCurrentItem();
        }
        populateTabStrip(adapter, currentIdx);
    }

    /**
     * Create a default view to be used for tabs. This is called if a custom tab view is not set via
     * {@link #setCustomTabView(int, int)}.
     * <p/>
     * By default this will create a {@link TextView} populated by the value returned from
     * {@link PagerAdapter#getPageTitle(int)}. This can be overridden if you want complete control over
     * the tab view
     *
     * @param context Context for the mTab view
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // If we're running on Honeycomb or newer, then we can use the Theme's
            // selectableItemBackground to ensure that the View has a pressed state
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // If we're running on ICS or newer, enable all-caps to match the Action Bar tab style
            textView.setAllCaps(true);
        }

        int padding = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    /**
     * Replaces all tabs. Each tab needs a TextView, found either by tabTextResId in the custom
     * layout or as the tab view itself; without one, setText throws NullPointerException.
     */
    private void populateTabStrip(final PagerAdapter adapter, final int currentIdx) {
        // One listener serves all tabs. It finds the index by comparing the clicked view with the
        // strip's children.
        final TabClickListener tabClickListener = new TabClickListener();

        tabStrip.removeAllViews();

        int adapterCount = adapter.getCount();
        tabViews = new TextView[adapterCount];
        for (int i = 0; i < adapterCount; i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (tabLayoutResId != 0) {
                // If there is a custom tab view layout id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip,
                        false);
                tabTitleView = (TextView) tabView.findViewById(tabTextResId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            if (tabTitleView == null && TextView.class.isInstance(tabView)) {
                tabTitleView = (TextView) tabView;
            }

            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);

            tabStrip.addView(tabView);

            tabViews[i] = tabTitleView;
        }

        // The initial callback passes currentIdx as both the old and the new tab, so currentIdx
        // must be below adapterCount. With no tabs or no listener, nothing is reported and
        // selectedPosition is left unchanged.
        if (tabSelectedListener != null && adapterCount > 0) {
            selectedPosition = currentIdx;
            tabSelectedListener.onTabSelected(currentIdx, tabViews[currentIdx], currentIdx,
                    tabViews[currentIdx]);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Resyncs the selection and scroll with the pager's current item on every attach.
        if (viewPager != null) {
            selectedPosition = viewPager.getCurrentItem();
            scrollToTab(selectedPosition, 0f);
        }
    }

    /**
     * Scrolls the strip to tabIndex plus the offset and reports any selection change. Indices
     * outside the strip are ignored.
     */
    private void scrollToTab(int tabIndex, float positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        int oldPosition = selectedPosition;
        int newPosition = viewPager.getCurrentItem();
        if (scrolling) {
            if (newPosition == tabIndex) {
                scrolling = false;
            } else {
                newPosition = oldPosition;
            }
        } else {
            // Drag thresholds. With the pager on tab 2, offset 0.7 selects tab 3. With the pager
            // on 3 and tabIndex 2, offset 0.3 selects tab 2. Offsets between 0.4 and 0.6 keep the
            // pager's item.
            if (newPosition == tabIndex) {
                if (positionOffset >= 0.6) {
                    newPosition = newPosition + 1;
                }
            } else if (newPosition - 1 == tabIndex) {
                if (positionOffset <= 0.4) {
                    newPosition = newPosition - 1;
                }
            }
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX;

            if (tabIndex == 0) {
                targetScrollX = 0;
            } else {
                // If we're not at the first child, keep the previous tab visible and obey the offset
                View previousTab = tabStrip.getChildAt(tabIndex - 1);
                // Example: a tab whose left edge is at 300, a previous tab 120 wide and offset 0.5
                // give 300 - 120 + 60 = 240.
                targetScrollX = selectedChild.getLeft() - previousTab.getWidth();

                if (positionOffset > 0) {
                    // Now apply the offset, if we have
                    targetScrollX += (int) (previousTab.getWidth() * positionOffset);
                }
            }
            scrollTo(targetScrollX, 0);

            // The listener fires only on a change and runs before selectedPosition is updated, so
            // selectedPosition still holds the old index during the callback.
            if (oldPosition != newPosition) {
                if (tabSelectedListener != null) {
                    tabSelectedListener.onTabSelected(oldPosition, tabViews[oldPosition], newPosition, tabViews[newPosition]);
                }
                selectedPosition = newPosition;
            }
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener pOnTabSelectedListener) {
        this.tabSelectedListener = pOnTabSelectedListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rescrolls only when the bounds changed.
        if (changed && viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0f);
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (viewPager == null) {
                return;
            }

            // A click switches pages without smooth scrolling. Views that are not in the strip are
            // ignored.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    viewPager.setCurrentItem(i, false);
                    return;
                }
            }
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Last state passed to onPageScrollStateChanged, read by onPageSelected.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = tabStrip.getChildCount();
            // Positions outside the strip are dropped and not forwarded.
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            tabStrip.setSelectionOffset(position, positionOffset);

            scrollToTab(position, positionOffset);

            // Pass the call to any set listener
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Marks a selection in progress for scrollToTab.
            scrolling = true;

            // 0: the pager is idle
            if (scrollState == 0) {
                // This callback moves the strip only when the state is 0; otherwise the offset
                // callback does it.
                tabStrip.setSelectionOffset(position, 0f);
                scrollToTab(position, 0f);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }
}
