/*
 * Checks DragGridAdapter.moveItem on three sites s0, s1, s2, both for a target past the end and
 * for a move to the last cell.
 */
package com.galvano.browser.view.draggrid;

import static org.junit.Assert.assertEquals;

import com.galvano.browser.home.data.HomeSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DragGridAdapterTest {

    /** A drag moves the site to the target cell; a target past the last cell is ignored. */
    @Test
    public void moveItemStaysInsideTheGrid() {
        List<HomeSite> sites = new ArrayList<HomeSite>();
        for (int i = 0; i < 3; i++) {
            HomeSite site = new HomeSite();
            site.title = "s" + i;
            sites.add(site);
        }
        DragGridAdapter adapter = new DragGridAdapter(RuntimeEnvironment.getApplication(), sites, null);
        // Target 3 is one past the last index 2, so the move is ignored and the order stays s0,
        // s1, s2.
        adapter.moveItem(0, 3);
        assertEquals("s0", adapter.getItemAt(0).title);
        assertEquals("s2", adapter.getItemAt(2).title);

        // s0 is taken out and put at index 2, so s1 and s2 shift down: s1, s2, s0.
        adapter.moveItem(0, 2);
        assertEquals("s1", adapter.getItemAt(0).title);
        assertEquals("s0", adapter.getItemAt(2).title);
    }
}
