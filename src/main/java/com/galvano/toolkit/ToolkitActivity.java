/*
 * Stacks pages inside one frame of its own layout. The overridden setContentView inflates each
 * page layout into the frame, and the pages list tracks the ToolkitContentView roots, with the
 * last one on top. Only the top page receives back presses, lifecycle events and activity results;
 * onDestroy destroys every page, top first. The start helpers pass the first layout through an int
 * extra.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.view.impl.KTitle;

import java.util.ArrayList;

/**
 * Hosts the toolkit pages (settings, downloads, files). Each setContentView(layout) inflates a
 * page and puts it on top of a stack; back closes the top page and returns to the one below.
 */
public class ToolkitActivity extends AppCompatActivity {

    /**
     * Holds the layout resource of the first page; if it is absent or 0, the frame stays empty.
     */
    public static final String EXTRA_CONTENT_LAYOUT = "extra_content_layout";

    /**
     * Null until onCreate sets it; setContentView uses this to tell the activity's own layout from
     * a page.
     */
    private FrameLayout contentFrame;
    private KTitle titleView;
    /**
     * The last element is the visible top page; the others are kept GONE.
     */
    private ArrayList<ToolkitContentView> pages = new ArrayList<ToolkitContentView>();

    public static void start(Context context, int layoutRes) {
        Intent intent = new Intent(context, ToolkitActivity.class);
        intent.putExtra(EXTRA_CONTENT_LAYOUT, layoutRes);
        if (!(context instanceof Activity)) {
            // A non-Activity context can only start an activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The page sets the result, which returns to the caller under requestCode.
     */
    public static void start(Activity activity, int requestCode, int layoutRes) {
        Intent intent = new Intent(activity, ToolkitActivity.class);
        intent.putExtra(EXTRA_CONTENT_LAYOUT, layoutRes);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Activity activity, int layoutRes, Bundle extras, int requestCode) {
        Intent intent = new Intent(activity, ToolkitActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Written after the extras, so it overrides any layout key they carry.
        intent.putExtra(EXTRA_CONTENT_LAYOUT, layoutRes);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass directly because the override would treat toolkit_activity as a
        // page.
        super.setContentView(R.layout.toolkit_activity);
        contentFrame = (FrameLayout) findViewById(R.id.toolkit_content);
        titleView = (KTitle) findViewById(R.id.k_title);
        // A missing intent or extra gives 0, and then no page is shown.
        int layout = getIntent() != null ? getIntent().getIntExtra(EXTRA_CONTENT_LAYOUT, 0) : 0;
        if (layout != 0) {
            setContentView(layout);
        }
    }

    /**
     * Inflates the page and shows it above the current one.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Before the frame exists, this behaves like a plain activity.
        if (contentFrame == null) {
            super.setContentView(layoutResID);
            return;
        }
        // The frame supplies layout params, but the view is attached explicitly below.
        View view = getLayoutInflater().inflate(layoutResID, contentFrame, false);
        ToolkitContentView top = getTopPage();
        if (top != null) {
            top.onHide();
            // The hidden page stays in the frame and in pages, so its views keep their state.
            top.setVisibility(View.GONE);
        }
        contentFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Other roots are added to the frame but not tracked, so back does not remove them and
        // they receive no events.
        if (view instanceof ToolkitContentView) {
            ToolkitContentView page = (ToolkitContentView) view;
            pages.add(page);
            page.setTitle(this);
            page.setUp();
        }
    }

    public void updateTitle(String title) {
        if (titleView != null) {
            titleView.setTitle(title);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // A page's setTitle sets the activity title, which reaches the title bar through here.
        updateTitle(title == null ? null : title.toString());
    }

    private ToolkitContentView getTopPage() {
        // Null when no page has been pushed.
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    @Override
    public void onBackPressed() {
        ToolkitContentView top = getTopPage();
        // Either hook returning true consumes the press.
        if (top != null && (top.onBackPressed() || top.onBackPressed2())) {
            return;
        }
        // Only closes pages above the first; the last page leaves the activity through super.
        if (pages.size() > 1) {
            // The closed page is paused and destroyed before its view is removed.
            pages.remove(top);
            top.onPause();
            top.onDestroy();
            contentFrame.removeView(top);
            ToolkitContentView page = getTopPage();
            page.setVisibility(View.VISIBLE);
            // Restores the title bar, which still shows the closed page's title.
            page.setTitle(this);
            page.onViewReturned();
            page.onRestart();
            return;
        }
        // One page or none left: the default back handling closes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ToolkitContentView top = getTopPage();
        if (top != null) {
            // Only the top page sees results, so it must check requestCode itself.
            top.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ToolkitContentView top = getTopPage();
        if (top != null) {
            top.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ToolkitContentView top = getTopPage();
        if (top != null) {
            top.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ToolkitContentView top = getTopPage();
        if (top != null) {
            top.onRestart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys pages from top to bottom, then drops them.
        for (int i = pages.size() - 1; i >= 0; i--) {
            pages.get(i).onDestroy();
        }
        pages.clear();
    }
}
