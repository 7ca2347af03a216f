/*
 * The home page view, with a search box and a drag-edit grid of quick-access sites.
 * onFinishInflate binds the views and listeners. setData creates the DragGridAdapter once and
 * later refills it. Edit mode lives in the adapter and is mirrored to the delegate. A drag starts
 * when a long press in edit mode sets dragFrom. The grid touch listener ends the drag on lift or
 * cancel. Moves, deletions and edits go to the quick-access provider of DataManager. onDestroy
 * nulls adapter and delegate, which the click listeners check before acting.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.HomeViewDelegate;
import com.galvano.browser.home.data.HomeIndex;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.model.impl.BookmarkItem;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.view.draggrid.DragGridAdapter;
import com.galvano.browser.view.draggrid.DragGridControllerInterface;
import com.privacy.fast.xpdownloader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The home page of layout home_view: a search box and the quick-access grid. A tap opens a site;
 * a long press enters the edit mode, where a site is deleted with its button or moved by long
 * pressing it and lifting the finger over another cell. The menu control runs command 6.
 */
public class HomeView extends HomeViewBase implements DragGridControllerInterface<HomeSite> {

    /**
     * Set by setDelegate alongside the base class copy. It is null before that and after
     * onDestroy, so the listeners test it first.
     */
    private HomeViewDelegate delegate;
    private TextView searchBox;
    private GridView grid;
    private DragGridAdapter adapter;
    /**
     * While true, a long press in edit mode does not pick up a cell.
     */
    private boolean dragBlocked;
    /**
     * While true, onInterceptTouchEvent takes every touch away from the children.
     */
    private boolean interceptTouch;
    /**
     * The grid position being dragged, or -1 when there is none. The long-press listener sets it
     * and the touch listener clears it.
     */
    private int dragFrom = -1;

    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These are base-class fields, assigned here from the inflated layout.
        mInfoBarContainer = (FrameLayout) findViewById(R.id.home_info_bar_container);
        mContainer = (FrameLayout) findViewById(R.id.home_container);
        searchBox = (TextView) findViewById(R.id.home_search_box);
        grid = (GridView) findViewById(R.id.home_grid);
        searchBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    // A tap on the box sends empty search text to the delegate.
                    delegate.onSearchTextChanged("");
                }
            }
        });
        findViewById(R.id.home_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserActivity.getInstance().getMainController().executeCommand(6);
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeSite site = adapter == null ? null : adapter.getItemAt(position);
                // Taps do nothing in edit mode, before data arrives, or after onDestroy.
                if (site == null || delegate == null || adapter.isEditMode()) {
                    return;
                }
                // The add cell opens the add flow instead of a URL.
                if (site.isAddButton()) {
                    delegate.onItemClick(HomeSite.ADD_KIND);
                } else {
                    delegate.openUrl(site.url);
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter == null || adapter.isItemEmpty(position)) {
                    return false;
                }
                // The first long press only enters edit mode. A later long press in edit mode
                // picks that cell up for dragging.
                if (!adapter.isEditMode()) {
                    PrepareForHomeViewGridEditMode(false);
                } else if (!dragBlocked) {
                    dragFrom = position;
                    adapter.setDragPosition(position);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        grid.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // This acts only during a drag. For example, a long press on cell 2 and a lift
                // over cell 5 give moveItem(2, 5) and then persistItems. Lifting outside the grid,
                // on the same cell or on an empty cell, or a cancel, ends the drag with no move.
                if (dragFrom >= 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    int to = grid.pointToPosition((int) event.getX(), (int) event.getY());
                    if (action == MotionEvent.ACTION_UP && to != AdapterView.INVALID_POSITION
                            && to != dragFrom && !adapter.isItemEmpty(to)) {
                        adapter.moveItem(dragFrom, to);
                        adapter.persistItems();
                    }
                    // The drag state is reset in every case, so the next gesture does not move a
                    // cell.
                    dragFrom = -1;
                    adapter.setDragPosition(-1);
                }
                // Returning false lets the grid keep handling the touch for scrolling and clicks.
                return false;
            }
        });
        updateSearchEnginLogo(false);
    }

    @Override
    public void setDelegate(HomeViewDelegate delegate) {
        super.setDelegate(delegate);
        this.delegate = delegate;
    }

    @Override
    public void setData(HomeIndex data) {
        // Null data or a null site list shows an empty grid.
        List<HomeSite> sites = data == null || data.getSites() == null ? new ArrayList<HomeSite>() : data.getSites();
        if (adapter == null) {
            adapter = new DragGridAdapter(getContext(), sites, this);
            grid.setAdapter(adapter);
        } else {
            adapter.replaceItems(sites);
        }
        updateSearchEnginLogo(false);
    }

    @Override
    public void onItemsChanged(List<HomeSite> items) {
        // The provider receives a new list, so it does not share the adapter's list object.
        DataManager.getInstance().getQuickAccessProvider().replaceItems(new ArrayList<HomeSite>(items), null);
    }

    @Override
    public void onItemDeleted(int position, Object data) {
        HomeSite site = (HomeSite) data;
        // The cell leaves the grid first; the provider then deletes the site by its URL.
        adapter.removeItem(position, site);
        DataManager.getInstance().getQuickAccessProvider().deleteItem(site.url, true, null);
    }

    @Override
    public void PrepareForHomeViewGridEditMode(boolean isShowBookmarkTab) {
        // The flag is not used; this always enters edit mode.
        if (adapter != null) {
            adapter.setEditMode(true);
        }
        if (delegate != null) {
            delegate.setEditMode(true);
        }
    }

    @Override
    public void resetGridEditStatus() {
        // Only a real exit from edit mode notifies the delegate, so repeated calls send nothing
        // more.
        if (adapter != null && adapter.isEditMode()) {
            adapter.setEditMode(false);
            if (delegate != null) {
                delegate.setEditMode(false);
            }
        }
    }

    @Override
    public boolean isGridEditStatus() {
        return adapter != null && adapter.isEditMode();
    }

    @Override
    public boolean isDragGridViewBlocked() {
        return dragBlocked;
    }

    @Override
    public void setDragGridViewBlocked(boolean blocked) {
        dragBlocked = blocked;
    }

    /**
     * The intent holds url, title and edit_pos: a site to add, or to put in place of the site at
     * edit_pos.
     */
    @Override
    public void addQuickSite(Intent data) {
        HomeSite site = new HomeSite();
        site.url = data.getStringExtra("url");
        site.title = data.getStringExtra("title");
        site.kind = "";
        // When edit_pos names a real site, that site is updated in place. The provider looks it up
        // by the old URL, and the thumbnail is cleared so the old picture is not shown for the new
        // URL. Any other position, including the add cell, inserts a new site.
        HomeSite old = adapter == null ? null : adapter.getItemAt(data.getIntExtra("edit_pos", -1));
        if (old != null && !old.isAddButton()) {
            DataManager.getInstance().getQuickAccessProvider().replaceItemData(old.url, site, null);
            old.url = site.url;
            old.title = site.title;
            old.thumbnail = null;
            adapter.notifyDataSetChanged();
        } else {
            DataManager.getInstance().getQuickAccessProvider().insertItem(site, null);
        }
    }

    @Override
    public void onDestroy() {
        adapter = null;
        delegate = null;
    }

    @Override
    public void EnterHomePage(boolean visible) {
        // Leaving the home page ends edit mode.
        if (!visible) {
            resetGridEditStatus();
        }
    }

    @Override
    public Object saveState() {
        State state = new State();
        // The saved state pairs the grid's first visible position with this view's own scroll
        // offset. resetState restores both.
        state.fristVisiblePosition = grid.getFirstVisiblePosition();
        state.scrollY = getScrollY();
        return state;
    }

    @Override
    public void resetState(Object data) {
        // Objects that are not State are ignored.
        if (data instanceof State) {
            grid.setSelection(((State) data).fristVisiblePosition);
            scrollTo(0, ((State) data).scrollY);
        }
    }

    @Override
    public void enableQuickAccessAdd() {
        resetGridEditStatus();
    }

    /**
     * The search box names the current search engine.
     */
    @Override
    public void updateSearchEnginLogo(boolean flag) {
        BrowserSettings settings = BrowserSettings.getInstance();
        SearchEngine engine = settings == null ? null : settings.getSearchEngine();
        // With no settings or no engine, the hint is formatted with an empty name.
        searchBox.setHint(getResources().getString(R.string.home_search_hint, engine == null ? "" : engine.getName()));
    }

    @Override
    public void setInterceptTouchEvent(boolean isIntercept) {
        interceptTouch = isIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public Bitmap getScreenshotWithoutScroll() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        try {
            // RGB_565 uses two bytes per pixel and no alpha, so a 1080x1920 view takes 4,147,200
            // bytes.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // The canvas is shifted by the scroll offset so the bitmap shows the part that is on
            // screen.
            canvas.translate(0, -getScrollY());
            draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            // Running out of memory gives null, the same as a view with zero size.
            return null;
        }
    }

    /**
     * This home page shows no tab count.
     */
    @Override
    public void setTabCount(int size) {
    }

    @Override
    public void setMutiWinAniState(boolean enter) {
        // Touches are intercepted while the multi-window animation runs.
        setInterceptTouchEvent(enter);
    }

    /**
     * This home page shows no history list.
     */
    @Override
    public void onHistoryUpdated(Vector<BookmarkItem> v) {
    }

    public void initElementShowStatus() {
        searchBox.setVisibility(VISIBLE);
        grid.setVisibility(VISIBLE);
    }

    public void updateElementShowStatus(boolean animate) {
        // Only the search hint is refreshed.
        updateSearchEnginLogo(animate);
    }
}
