/*
 * Base class for the home page layout. Subclasses supply the behaviour through the abstract
 * methods: binding HomeIndex data, grid edit mode and drag blocking, quick-site adds, screenshots,
 * state save and restore, and tab-count and history updates. The base keeps the content and
 * info-bar containers and the delegate and data-loaded listener set from outside. isIncognito
 * reads the current tab through the BrowserActivity singleton's controller chain.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.home.HomeViewDelegate;
import com.galvano.browser.home.data.HomeIndex;
import com.galvano.browser.model.impl.BookmarkItem;
import com.galvano.browser.screen.BrowserActivity;

import java.util.Vector;

public abstract class HomeViewBase extends RelativeLayout
{
    /**
     * Never assigned in this class; subclasses must set them, or the getters return null.
     */
    protected FrameLayout mInfoBarContainer;
    protected FrameLayout mContainer;

    private HomeViewDelegate mDelegate;
    private OnHomeDataLoadedListener mOnDataLoadedListener;


    public interface OnHomeDataLoadedListener{
        void onHomeDataLoaded();
    }

    public void setDelegate(HomeViewDelegate delegate){
        mDelegate = delegate;
    }

    public void setDataLoadedListener(OnHomeDataLoadedListener listener){
        mOnDataLoadedListener = listener;
    }

    public HomeViewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HomeViewBase(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
    }

    /**
     * Returns false when there is no main controller, no tab controller or no current tab.
     * BrowserActivity.getInstance() is dereferenced directly, so it must not return null.
     */
    protected boolean isIncognito(){
        MainController controller = BrowserActivity.getInstance().getMainController();
        if (controller != null) {
            KTabController tabController = controller.getTabController();
            if (tabController != null && tabController.getCurrentTab() != null) {
                return tabController.getCurrentTab().isIncognito();
            }
        }
        return false;
    }

    public ViewGroup getContainer()
    {
        return mContainer;
    }

    public ViewGroup getInfoBarContainer()
    {
        return mInfoBarContainer;
    }

    public abstract void setData(HomeIndex data);

    public abstract void PrepareForHomeViewGridEditMode(boolean isShowBookmarkTab);

    public abstract void resetGridEditStatus();

    public abstract boolean isGridEditStatus();

    public abstract boolean isDragGridViewBlocked();

    public abstract void setDragGridViewBlocked(boolean blocked);

    public abstract void addQuickSite(Intent data);

    public abstract void onDestroy();

    public abstract void EnterHomePage(boolean visible);

    // 保存当前的视图状态
    public abstract Object saveState();

    // 重建原有的视图状态
    public abstract void resetState(Object data);

    public abstract void enableQuickAccessAdd();

    public abstract void updateSearchEnginLogo(boolean flag);

    public abstract void setInterceptTouchEvent(boolean isIntercept);

    public abstract Bitmap getScreenshotWithoutScroll();

    public abstract void setTabCount(int size);
    public abstract void setMutiWinAniState(boolean enter);

    public abstract void onHistoryUpdated(Vector<BookmarkItem> v);


    /**
     * Plain mutable holder for a first visible position and a vertical scroll offset.
     */
    public static class State
    {
        public int fristVisiblePosition;
        public int scrollY;
    }

}
