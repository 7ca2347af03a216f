/*
 * Drives the home grid of a started browser through add, edit, move and delete, and after each
 * step checks the grid's titles, the rows of the quick_access table read straight from data.db, or
 * both. Sites reach the controller as intents carrying url, title and edit_pos, the extras the
 * quick-site page hands over. Each check polls with waitFor until the grid or the database catches
 * up.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import static com.galvano.browser.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.GridView;

import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.home.view.HomeView;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.view.draggrid.DragGridAdapter;
import com.galvano.toolkit.ToolkitActivity;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The quick-access sites of the home grid: added, edited, moved and deleted in the running browser,
 * and kept in data.db for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAccessProviderTest {

    /**
     * Titles in adapter order as a list string; the add tile's title is empty, which shows as the
     * trailing empty entry.
     */
    private static String titles(GridView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((HomeSite) grid.getAdapter().getItem(i)).title);
        }
        return titles.toString();
    }

    /** The sites data.db keeps for the next start, in grid order. */
    private static String stored(BrowserActivity activity) {
        // Opens its own read-only connection on every call and closes it in finally, so repeated
        // polling leaves no handle open.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("data.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<String>();
        // Rows marked removed are left out and the rest ordered by position, which is the grid
        // order.
        try (Cursor cursor = db.rawQuery("SELECT title, url FROM quick_access WHERE removed = 0 ORDER BY position", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        } finally {
            db.close();
        }
        return rows.toString();
    }

    private static Intent site(String url, String title, int editPos) {
        // An edit_pos of -1 adds the site at the end; a grid index replaces the site there, e.g. 1
        // replaces the second site.
        return new Intent().putExtra("url", url).putExtra("title", title).putExtra("edit_pos", editPos);
    }

    @Test
    public void sitesAddEditMoveDeleteAndStayInDataDb() throws Exception {
        final BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        final GridView grid = activity.findViewById(R.id.home_grid);
        // Five entries: four bundled sites plus the add tile.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
        HomeView homeView = (HomeView) grid.getParent();

        // the add tile opens the quick-site page
        grid.performItemClick(null, 4, 0);
        // Position 4 is the add tile; clicking it starts the toolkit activity instead of adding
        // anything.
        assertEquals(ToolkitActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the page hands its site to the controller: added at the end, then put in place of YouTube
        activity.getMainController().forwardIntent(site("http://new.test/", "New", -1));
        // The new site lands before the add tile, at index 4.
        waitFor(() -> titles(grid).equals("[Google, YouTube, Wikipedia, Amazon, New, ]"));
        activity.getMainController().forwardIntent(site("http://edit.test/", "Edited", 1));
        // Waits on data.db rather than the grid, so the edit is known to be stored before editing
        // the grid further.
        waitFor(() -> stored(activity).contains("Edited http://edit.test/"));

        // edit mode: Google dragged onto Wikipedia's place, then Amazon deleted
        DragGridAdapter adapter = (DragGridAdapter) grid.getAdapter();
        // Edit mode has to be on before items are moved or deleted, which the next line checks.
        homeView.PrepareForHomeViewGridEditMode(false);
        assertTrue(homeView.isGridEditStatus());
        // From the order starting first site, Edited, third site, fourth site, New, moving index 0
        // to 2 shifts Edited and the third site up and puts the first site third, leaving the
        // fourth site at index 3; persistItems then writes this order.
        adapter.moveItem(0, 2);
        adapter.persistItems();
        // Runs main-looper work so the grid's child views show the new order before one is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Child 3 holds the fourth bundled site after the move; its delete button removes it,
        // leaving four sites.
        grid.getChildAt(3).findViewById(R.id.grid_item_delete).performClick();
        waitFor(() -> stored(activity).equals("[Edited http://edit.test/, Wikipedia https://en.m.wikipedia.org/, "
                + "Google https://www.google.com/, New http://new.test/]"));
        waitFor(() -> titles(grid).equals("[Edited, Wikipedia, Google, New, ]"));
    }
}
