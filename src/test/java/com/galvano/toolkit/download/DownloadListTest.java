package com.galvano.toolkit.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadInitializer;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The downloads screen puts the tasks it hears of in the downloading and downloaded groups, and
 * drops removed tasks from either group; a running row's time left follows the progress heard.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {

    private static DownloadInfo task(long id, int status, String name) {
        DownloadInfo info = new DownloadInfo();
        info.id = id;
        info.status = status;
        info.url = "http://127.0.0.1/" + name;
        info.path = "/tmp/" + name;
        info.title = name;
        info.totalBytes = 100;
        info.currentBytes = status == 8 ? 100 : 40;
        return info;
    }

    private static ExpandableListView openDownloadList() {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ExpandableListView) activity.findViewById(android.R.id.list);
    }

    /** a.apk is running; b.zip has the given status. */
    private static DownloadListAdapter hearTasks(ExpandableListView list, int secondStatus) {
        DownloadListAdapter adapter = (DownloadListAdapter) list.getExpandableListAdapter();
        ArrayList<DownloadInfo> tasks = new ArrayList<>();
        tasks.add(task(1, 2, "a.apk"));
        tasks.add(task(2, secondStatus, "b.zip"));
        adapter.downloadObserver.onTaskListUpdated(tasks);
        return adapter;
    }

    @Test
    public void groupsFollowTheTasks() {
        DownloadListAdapter adapter = hearTasks(openDownloadList(), 8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getGroupCount());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        assertEquals(2, adapter.getChildId(1, 0));
    }

    /** Two downloads running at very different speeds: each row's time left follows its own speed. */
    @Test
    public void eachRunningRowShowsTheTimeLeftAtItsOwnSpeed() {
        ExpandableListView list = openDownloadList();
        DownloadListAdapter adapter = hearTasks(list, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The engine reports a.apk at 1 MB/s, then b.zip at 10 KB/s.
        adapter.downloadObserver.onTaskProgress(1, 3_000_000, 10_000_000, 1_000_000);
        adapter.downloadObserver.onTaskProgress(2, 100_000, 10_000_000, 10_000);
        shadowOf(Looper.getMainLooper()).idle();
        String hint = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof DownloadListItemView && ((DownloadListItemView) row).getDownloadId() == 2) {
                hint = ((TextView) row.findViewById(R.id.hint_bottom_left)).getText().toString();
            }
        }
        assertEquals(DownloadInitializer.formatRemainingTime(9_900_000, 10_000), hint);
    }
}
