/*
 * Lists bookmark rows and history rows from the browser's content provider in a two-group
 * expandable list, with both groups opened. refreshViews re-queries both tables and rebuilds the
 * adapter together with the rows field. The tap and long-press handlers read their URL from rows
 * by group and child position, so rows must always match the adapter currently set. A long press
 * deletes by URL and then rebuilds everything.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.android.provider.BrowserProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bookmarks page (bookmark_view): the bookmarks and the history of BrowserProvider, one group
 * each, newest first. A tap hands the URL back to the browser (request 8), which loads it in the
 * current tab, and closes the page; a long press deletes that row.
 */
public class BookmarkView extends ToolkitContentView implements ExpandableListView.OnChildClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Parallel arrays indexed by group position: 0 is bookmarks, 1 is history. The delete in
     * onItemLongClick reuses GROUP_URIS by group index, so all three arrays must keep the same
     * order.
     */
    private static final Uri[] GROUP_URIS = {BrowserProvider.BOOKMARKS_URI, BrowserProvider.HISTORY_URI};
    /**
     * Passed as the query's sort order: bookmarks by creation time, history by visit date.
     */
    private static final String[] GROUP_ORDERS = {"created DESC", "date DESC"};
    private static final int[] GROUP_NAMES = {R.string.s_label_bookmark, R.string.bookmark_history};

    private ExpandableListView list;
    /**
     * Child maps per group, the same lists handed to the adapter; replaced on every refresh.
     */
    private List<List<Map<String, String>>> rows;

    public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkView(Context context) {
        super(context);
    }

    @Override
    public void setTitle(Activity activity) {
        activity.setTitle(R.string.s_label_bookmark);
    }

    @Override
    public void setUp() {
        // list is assigned here, so setUp must run before refreshViews dereferences it.
        list = (ExpandableListView) findViewById(R.id.bookmark_list);
        list.setOnChildClickListener(this);
        list.setOnItemLongClickListener(this);
        refreshViews();
    }

    @Override
    public void refreshViews() {
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        // A new list on each call keeps the handlers' lookups aligned with the adapter built
        // below.
        rows = new ArrayList<List<Map<String, String>>>();
        for (int i = 0; i < GROUP_URIS.length; i++) {
            Map<String, String> group = new HashMap<String, String>();
            group.put("title", getResources().getString(GROUP_NAMES[i]));
            groups.add(group);
            rows.add(queryRows(GROUP_URIS[i], GROUP_ORDERS[i]));
        }
        // Child rows put the title on text1 and the URL on text2; group maps hold only "title".
        String[] from = {"title", "url"};
        int[] to = {android.R.id.text1, android.R.id.text2};
        list.setAdapter(new SimpleExpandableListAdapter(getContext(), groups,
                android.R.layout.simple_expandable_list_item_1, from, to, rows,
                android.R.layout.simple_list_item_2, from, to));
        // Opens each group on every refresh, since a new adapter is set each time.
        for (int i = 0; i < groups.size(); i++) {
            list.expandGroup(i);
        }
    }

    private List<Map<String, String>> queryRows(Uri uri, String order) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        // The projection order makes column 0 the URL and column 1 the title, as read below.
        Cursor cursor = getContext().getContentResolver().query(uri, new String[] {"url", "title"}, null,
                null, order);
        try {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<String, String>();
                row.put("url", cursor.getString(0));
                // A page whose title never arrived shows its URL.
                row.put("title", cursor.isNull(1) ? cursor.getString(0) : cursor.getString(1));
                result.add(row);
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }
        return result;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The page must be inflated with an Activity context for this cast to hold.
        Activity activity = (Activity) getContext();
        // The URL goes in the action; with no window flag set the browser loads it in the current tab.
        Intent result = new Intent(rows.get(groupPosition).get(childPosition).get("url"));
        result.putExtra("_new_window_", false);
        // The result goes to the activity that started ToolkitActivity for a result.
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts group headers too. With two bookmarks, flat 0 is the bookmark header, 1
        // and 2 are bookmarks, 3 is the history header, and 4 unpacks to group 1, child 0.
        long packed = list.getExpandableListPosition(position);
        if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // Long presses on headers are not consumed.
            return false;
        }
        int group = ExpandableListView.getPackedPositionGroup(packed);
        String url = rows.get(group).get(ExpandableListView.getPackedPositionChild(packed)).get("url");
        // Removes every row in that group's table with this URL, so duplicates go together.
        getContext().getContentResolver().delete(GROUP_URIS[group], "url = ?", new String[] {url});
        refreshViews();
        return true;
    }
}
