/*
 * Feeds an expandable list with two groups of download tasks. Group 0 holds tasks that are not in
 * status 8, and group 1 holds status 8 tasks sorted newest first. setObserving registers
 * downloadObserver with the DownloadService singleton. resetData and clearLists empty the lists
 * and call loadTasks, and the lists are refilled through the observer callbacks, after which
 * refreshData sorts, rebuilds the id index, expands non-empty groups and notifies the list. Status
 * and progress callbacks change the shared DownloadInfo objects in place and rebind only the row
 * recorded in itemViews. The inner ItemViewBinder does the row binding, selection toggling, speed
 * averaging and formatting, and shares the adapter's lists, index, selectMode and selectedIds.
 */
package com.galvano.toolkit.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.DownloadingFmStat;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.DownloadOpenHelper;
import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.DensityUtil;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.browser.utils.NetworkUtil;
import com.galvano.browser.utils.PathUtils;
import com.galvano.browser.utils.UIUtil;
import com.galvano.browser.utils.ViewUtilHelper;
import com.galvano.browser.view.IconFontTextView;
import com.galvano.download_refactor.DownloadException;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.download_refactor.DownloadInitializer;
import com.galvano.download_refactor.DownloadService;
import com.galvano.download_refactor.DownloadTask;
import com.galvano.download_refactor.StorageChecker;
import com.galvano.download_refactor.dinterface.IDownloadObserver;
import com.galvano.download_refactor.netstatus_manager.MobileUrlWhitelist;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 *下载框，下载adapter
 */
public class DownloadListAdapter extends BaseExpandableListAdapter implements
        DownloadListView.HeaderAdapter
{
    /**
     * Group 1 (status 8) and group 0 (any other status); an item's list is chosen from its status
     * when it is first added, and onTaskStatusChanged reloads everything when a status no longer
     * matches its list.
     */
    private ArrayList<DownloadInfo> downloadedItems = new ArrayList<DownloadInfo>();
    private ArrayList<DownloadInfo> downloadingItems = new ArrayList<DownloadInfo>();
    /**
     * Id index filled only by sortAndIndex, so a task added to a list cannot be found through
     * itemById until refreshData runs; resetData and clearLists empty it.
     */
    private Map<Long, DownloadInfo> itemsById = new HashMap<Long, DownloadInfo>();
    /**
     * Maps a task id to the row view showing it; removeStaleView keeps each recycled view under
     * its newest id only, so callbacks can repaint one row without notifyDataSetChanged.
     */
    private Map<Long, DownloadListItemView> itemViews = new HashMap<Long, DownloadListItemView>();
    private final DownloadManagerView manageView;
    private final Context context;
    private final ItemViewBinder helper;
    /**
     * selectedIds holds the checked task ids; it is emptied when select mode is turned off and by
     * resetData, but not by clearLists.
     */
    private boolean selectMode = false;
    private List<Long> selectedIds = new ArrayList<Long>();

    /**
     * The context and the binder both come from the same manager view, and the binder reads its
     * Resources once here.
     */
    public DownloadListAdapter(DownloadManagerView view)
    {
        super();
        this.manageView = view;
        this.context = manageView.getContext();
        helper = new ItemViewBinder(view);
    }

    /**
     * Receives service callbacks while observing is true; each callback works on the adapter's
     * lists and index directly.
     */
    IDownloadObserver downloadObserver = new IDownloadObserver()
    {
        @Override
        public void onTaskListUpdated(ArrayList<DownloadInfo> list)
        {
            // A null or empty list skips the merge, but the edit state and the refresh below still
            // run so counts and headers are redrawn.
            if (null != list && list.size() != 0)
            {
                for (DownloadInfo item : list)
                {
                    // A task already in either list keeps its existing object, so repeated list
                    // updates add only new ids; containsId scans each list linearly.
                    if (!containsId(downloadedItems, item.id)
                            && !containsId(downloadingItems, item.id))
                    {
                        // New tasks go to index 0 of their list; the completed list is re-sorted
                        // by date in refreshData, while the downloading list keeps this
                        // front-insertion order.
                        if (8 == item.status)
                        {
                            downloadedItems.add(0, item);
                        }
                        else
                        {
                            downloadingItems.add(0, item);
                        }
                    }
                }
                refreshData();
            }
            // The edit state is refreshed before the data refresh.
            manageView.refreshEditState();
            refreshData();
        }

        // This observer supplies no task objects; callers always receive null.
        @Override
        public DownloadTask getTaskInfo(long downloadId) {

            return null;
        }

        @Override
        public void onTaskCompleted(boolean result,long downloadId,DownloadInfo taskInfo)
        {
            // The task is added to the list matching its status only if its id is absent, but
            // resetData then clears every list and asks the service to reload, so the rows finally
            // shown come from the next callbacks.
            if (!containsId(downloadedItems, downloadId)
                    && !containsId(downloadingItems, downloadId))
            {
                if (8 == taskInfo.status)
                {
                    downloadedItems.add(taskInfo);
                }
                else
                {
                    downloadingItems.add(taskInfo);
                }
            }

            resetData();
        }

        @Override
        public void onTasksRemoved(boolean result, long[] ids)
        {
            // Select mode is left before any rows are dropped, and resetData at the end also
            // empties the selection.
            manageView.exitSelectMode();
            for (long id : ids)
            {
                // An id missing from the index is skipped.
                final DownloadInfo item = helper.itemById(id);
                if (null == item)
                {
                    continue;
                }

                // The index lookup returns the same object the list holds, so indexOf finds it by
                // equality; the completed list is checked first and an id in neither list changes
                // nothing.
                int dIndex = downloadedItems.indexOf(item);
                if (dIndex >= 0)
                {
                    downloadedItems.remove(dIndex);
                }
                else
                {
                    int iIndex = downloadingItems.indexOf(item);
                    if (iIndex >= 0)
                    {
                        downloadingItems.remove(item);
                    }
                }
            }

            // After the removals the whole state is cleared and reloaded from the service.
            resetData();
        }

        @Override
        public void onTaskStatusChanged(
                long downloadId,
                int status,
                int reason)
        {


            // The lookup goes through the index, so a task not yet indexed by refreshData is
            // ignored.
            final DownloadInfo item = helper.itemById(downloadId);

            if (null == item)
            {
                return;
            }


            // The DownloadInfo is shared by the list and the index, so this change is seen by both
            // without re-indexing.
            item.status = status;
            item.reason = reason;

            // The task's speed window starts over on every status change, so speeds from before a
            // pause or restart do not feed the remaining-time estimate.
            helper.speedSamples.remove(downloadId);

            // 检查任务所在列表，如果所在列表不对则刷新所有内容
            if (8 == status)
            {
                // A status change that moves a task between groups (for example a download
                // reaching status 8 while still in downloadingItems) reloads everything through
                // clearLists, which keeps the selection and the root menu state.
                if (!containsId(downloadedItems, downloadId))
                {
                    clearLists();
                    return;
                }
            }
            else
            {
                if (!containsId(downloadingItems, downloadId))
                {
                    clearLists();
                    return;
                }
            }

            // Only a row currently bound to this id is repainted; rows off screen pick up the new
            // status when getChildView binds them again.
            DownloadListItemView view = itemViews.get(downloadId);
            if (null != view)
            {
                helper.bindItem(view, item);
                // The checkbox is rebound from selectedIds so the repaint keeps the row's check
                // state.
                boolean isSelected = selectedIds.contains(item.id);
                helper.bindCheckBox(view, isSelected);
            }
        }

        @Override
        public void onTaskProgress(long downloadId, long soFar, long total,long speed)
        {

            // Progress for an id that is not indexed is dropped.
            final DownloadInfo item = helper.itemById(downloadId);

            if (null == item)
            {
                return;
            }

            // 收到进度时不应该有成功的状态
            if (8 == item.status)
            {
                return;
            }

            if (8 == item.status)
            {
                return;
            }

            // Any progress moves the task to status 2 and overwrites both byte counts with the
            // service's values.
            item.currentBytes = soFar;
            item.status = 2;
            item.totalBytes = total;
            assert item.totalBytes == total;

            DownloadListItemView view = itemViews.get(downloadId);

            // Rows whose reason is 3 keep the pause-conducting hints that bindItem gave them.
            // Other rows get the main bar (indeterminate when the total is unknown) and a
            // remaining-time hint built from the bytes left and averageSpeed. That hint is
            // INVISIBLE rather than GONE when the size is unknown, so the layout keeps its space.
            // The right hint shows the raw speed.
            if (null != view && 3 != item.reason)
            {
                helper.setProgress(view, 2,
                        (int) item.getProgress(), !item.isTotalSizeKnown());

                (helper).setBottomLeftHint(view,
                        item.isTotalSizeKnown() ? View.VISIBLE : View.INVISIBLE,
                        DownloadInitializer.formatRemainingTime(item.totalBytes - item.currentBytes, (helper).averageSpeed(downloadId, speed))
                        , (helper).resources.getColorStateList(R.color.notification_text_color),
                        true);

                (helper).setBottomRightHint(view, View.VISIBLE, (helper)
                                .formatSpeed(speed)
                        , true);
            }
        }
    };

    /**
     * Guards against adding or removing the observer twice.
     */
    boolean observing = false;

    public void setObserving(boolean observing)
    {

        // Repeated calls with the same value do nothing, so the observer is registered at most
        // once through this method.
        if (this.observing == observing)
        {
            return;
        }

        this.observing = observing;

        if (this.observing)
        {
            // Registration is followed by resetData so the lists are reloaded; unregistering
            // leaves the current lists and rows in place.
            DownloadService.getInstance().addObserver(downloadObserver);
            resetData();
        }
        else
        {
            DownloadService.getInstance().removeObserver(downloadObserver);
        }
    }

    public void registerDataSetObserver(DataSetObserver arg0)
    {
        super.registerDataSetObserver(arg0);
    }

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
    {
        super.unregisterDataSetObserver(dataSetObserver);
    }

    /**
     * Unlike clearLists, this also drops the selection and disables the root menu. Neither method
     * notifies the list; views change when a later callback runs refreshData.
     */
    public void resetData()
    {
        selectedIds.clear();
        downloadedItems.clear();
        downloadingItems.clear();
        itemsById.clear();
        manageView.setRootMenuEnabled(false);
        DownloadService.getInstance().loadTasks();
    }


    /**
     * Clears the data but keeps selectedIds, so checked rows stay checked after the reload.
     */
    public void clearLists(){
        downloadedItems.clear();
        downloadingItems.clear();
        itemsById.clear();
        DownloadService.getInstance().loadTasks();
    }

    /**
     * Linear scan by id; the boxed result is unboxed at every call site.
     */
    private Boolean containsId(ArrayList<DownloadInfo> list, long id)
    {
        for (DownloadInfo item : list)
        {
            if (item.id == id)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorting and indexing come before expanding and notifying, so getChildView and id lookups see
     * the new order. The index is only added to here; stale ids stay until resetData or
     * clearLists.
     */
    private void refreshData()
    {
        helper.sortAndIndex();
        expandGroups();
        notifyDataSetChanged();
    }

    /**
     * Only expands groups; a group that becomes empty is not collapsed here.
     */
    private void expandGroups()
    {

        for (int i = 0; i < getGroupCount(); ++i)
        {
            if (!isGroupEmpty(i))
            {
                manageView.getListView().expandGroup(i);
            }
        }
    }

    /**
     * Positions 0 and 1 are the only groups; any other position throws.
     */
    public int getChildrenCount(int groupPosition)
    {
        switch (groupPosition)
        {
            case 0: // 正在下载
                return downloadingItems.size();
            case 1: // 已经下载
                return downloadedItems.size();
            default:
                throw new IllegalStateException("Unknown groupPosition");
        }
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {

        return true;
    }

    /**
     * Group rows are built from the lists in getGroupView, so no group object is needed.
     */
    public Object getGroup(int groupPosition)
    {

        return null;
    }

    @Override
    public int getGroupCount()
    {

        // The group count is fixed, so both headers show even when their lists are empty.
        return 2;
    }

    public long getGroupId(int groupPosition)
    {

        return groupPosition;
    }

    /**
     * The child id is the task id, or 0 when the position is past the end of its list; with
     * hasStableIds this lets the list keep rows across notifications.
     */
    public long getChildId(int groupPosition, int childPosition)
    {
        final DownloadInfo item = helper.itemAt(groupPosition, childPosition);
        if (null != item)
        {
            return item.id;
        }
        return 0;
    }

    /**
     * A recycled view is reused only when it is a LinearLayout; anything else is replaced by a
     * fresh inflation of the group layout.
     */
    public View getGroupView(
            int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent)
    {
        LinearLayout groupView;
        if (null != convertView && convertView instanceof LinearLayout)
        {
            groupView = (LinearLayout) convertView;
        }
        else
        {
            groupView = (LinearLayout) LayoutInflater.from(context).inflate(
                    R.layout.downloader_downloads_item_type_title, parent, false);
        }
        // Group rows carry their position under the download_icon key and -1 under
        // middle_container; child rows use download_title for their child position instead.
        groupView.setTag(R.id.download_icon, Integer.valueOf(groupPosition));
        groupView.setTag(R.id.middle_container, Integer.valueOf(-1));
        TextView textView = (TextView) groupView
                .findViewById(R.id.item_title_name);
        TextView totalView = (TextView) groupView
                .findViewById(R.id.item_title_total);


        View emptyView = groupView.findViewById(R.id.empty_view);
        // The empty placeholder appears only when the group is both expanded and empty.
        if (isExpanded && isGroupEmpty(groupPosition))
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }

        IconFontTextView indicator = (IconFontTextView) groupView
                .findViewById(R.id.download_listview_group_indicator);
        // Up arrow when the group is expanded, down arrow when collapsed.
        indicator
                .setText(isExpanded ? R.string.iconfont_password_popwindow_arrowup
                        : R.string.iconfont_password_popwindow_arrowdown);

        switch (groupPosition)
        {
            case 0: // 正在下载
                textView.setText(R.string.akbm_video_downloading_imp1);
                // The task count is inserted into the s_download_total string and rendered as
                // HTML, so the resource may contain markup.
                totalView.setText(Html.fromHtml(String.format(context
                                .getResources().getString(R.string.s_download_total),
                        String.valueOf(downloadingItems.size()))));
                break;
            case 1: // 已经下载
                textView.setText(R.string.akbm_video_downloaded_imp1);
                totalView.setText(Html.fromHtml(String.format(context
                                .getResources().getString(R.string.s_download_total),
                        String.valueOf(downloadedItems.size()))));
                break;
            default:
                throw new IllegalStateException("Unknown groupPosition");
        }

        return groupView;
    }

    /**
     * The list counts as empty only when both groups have no tasks.
     */
    public boolean isEmpty()
    {

        return downloadingItems.size() == 0 && downloadedItems.size() == 0;
    }

    /**
     * A recycled view is reused only when it is a RelativeLayout. The last-child flag passed to
     * the binder is true only for the last row of group 0.
     */
    public View getChildView(
            int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent)
    {
        View view;
        if (null != convertView && convertView instanceof RelativeLayout)
        {
            view = convertView;
        }
        else
        {
            view = helper.createChildView();
        }

        view.setTag(R.id.download_icon, Integer.valueOf(groupPosition));
        view.setTag(R.id.download_title, Integer.valueOf(childPosition));
        helper.bindChild(view, groupPosition, childPosition,
                groupPosition == 0 && isLastChild);
        return view;
    }

    public void onGroupCollapsed(int groupPosition)
    {
    }

    public void onGroupExpanded(int groupPosition)
    {
    }

    /**
     * Turning select mode off drops every selection; notifying rebinds all rows so their
     * checkboxes show or hide.
     */
    public void setSelectMode(boolean mode)
    {
        this.selectMode = mode;
        if (!selectMode)
        {
            selectedIds.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Sorts newest first: a task dated 2 January comes before one dated 1 January. Elements are
     * cast to DownloadInfo.
     */
    class DateComparator implements Comparator<Object>
    {
        public int compare(Object o1, Object o2)
        {
            final DownloadInfo si1 = (DownloadInfo) o1;
            final DownloadInfo si2 = (DownloadInfo) o2;
            return si2.date.compareTo(si1.date);
        }
    }



    /**
     * 是否是空组
     */
    public boolean isGroupEmpty(int groupPosition)
    {
        // Any position other than 0 or 1 reports not empty.
        boolean empty = false;
        switch (groupPosition)
        {
            case 0: // 正在下载
                empty = (downloadingItems.size() == 0);
                break;
            case 1: // 已经下载
                empty = (downloadedItems.size() == 0);
                break;
        }

        return empty;
    }

    /**
     * Deletion goes through manageView.confirmDelete with the selected ids.
     */
    public void deleteSelectedItems()
    {
        helper.deleteSelected();
    }

    /**
     * 已下载完成的条目直接打开
     */
    public void openChildItem(View view, int groupPosition, int childPosition, long id)
    {
        // Only a status 8 task is opened; taps on other tasks do nothing here.
        final DownloadInfo item = helper.itemAt(groupPosition, childPosition);
        if (null != item && 8 == item.status)
        {
            DownloadOpenHelper.startDownloadDefault(context, item);
        }
    }

    /**
     * Returns null for ids missing from the index.
     */
    public String getItemPath(long id)
    {
        final DownloadInfo info = helper.itemById(id);
        if (null == info)
        {
            return null;
        }
        return info.path;
    }

    /**
     * 根据传递的文件路径，找到对应的id
     */
    public long[] findIdsByPath(String... paths)
    {
        // Each result slot matches the input path at the same index. A slot is 0 when its path is
        // empty or matches no completed task, and when several completed tasks share a path the
        // last one in the list wins. Only downloadedItems is searched.
        long[] ids = new long[paths.length];

        for (int i = 0; i < paths.length; ++i)
        {
            if (!TextUtils.isEmpty(paths[i]))
            {
                for (DownloadInfo item : downloadedItems)
                {
                    if (null == item)
                    {
                        continue;
                    }
                    if (TextUtils.equals(paths[i], item.path))
                        ids[i] = item.id;
                }
            }
        }

        return ids;
    }

    /**
     * 处理条目的点击事件
     */
    public void handleItemClick(View view, long id)
    {
        // Taps on ids missing from the index are ignored.
        final DownloadInfo item = helper.itemById(id);
        if (null == item)
        {
            return;
        }
        // The isTaskComplete result decides, for status 1 and 2, between pausing through the
        // service and showing the resume dialog.
        boolean isRunning = DownloadService.getInstance().isTaskComplete(id);

        switch (item.status)
        {
            case 1:
                if (isRunning)
                {
                    DownloadService.getInstance().pauseDownload(item.id);
                }
                else
                {
                    DownloadDialogs.getInstance().showResumeDialog(context, item);
                }
                break;
            // Status 2 with reason 3 ignores the tap.
            case 2:
                if (3 == item.reason)
                {
                    return;
                }
                if (isRunning)
                {
                    DownloadService.getInstance().pauseDownload(item.id);
                }
                else
                {
                    // 弹出对话框
                    DownloadDialogs.getInstance().showResumeDialog(context, item);
                }
                break;
            case 8:
                // 下载完成，直接打开即可
                DownloadOpenHelper.startDownloadDefault(context, item);
                break;
            // For status 4, reasons 11, 12 and 13 go straight to pauseDownload. Otherwise the
            // storage check must pass. Offline, the task is resumed through the service; online,
            // startDownload applies the Wi-Fi policy.
            case 4:
                if (12 == item.reason || 11 == item.reason || 13 == item.reason)
                {
                    DownloadService.getInstance().pauseDownload(item.id);
                    return;
                }
                if (!checkStorage(item))
                {
                    return;
                }
                if (!NetworkUtil.isNetworkConnected(context))
                {
                    DownloadService.getInstance().resumeDownload(item.id);
                    return;
                }
                startDownload(item);
                break;
            // Status 16 checks storage first. Reason 1008 shows the redownload dialog offline or
            // uses retryDownload online. Other reasons resume through the service when offline.
            // Online, reason 1003 with a non-empty URL shows the invalid-URL dialog and reason
            // 1001 uses retryDownload. Everything else, including 1003 with an empty URL, falls to
            // startDownload.
            case 16:
                if (!checkStorage(item))
                {
                    return;
                }
                if (1008 == item.reason)
                {
                    if (!NetworkUtil.isNetworkConnected(context))
                    {
                        DownloadDialogs.getInstance().showRedownloadDialog(context, item);
                        return;
                    }
                    retryDownload(item);
                    return;
                }
                if (!NetworkUtil.isNetworkConnected(context))
                {
                    DownloadService.getInstance().resumeDownload(item.id);
                    return;
                }
                if (1003 == item.reason)
                {
                    String url = item.url;
                    if (!PathUtils.isEmpty(url))
                    {
                        DownloadDialogs.getInstance().showInvalidUrlDialog(item.id, url);
                        return;
                    }
                }
                if (1001 == item.reason)
                {
                    retryDownload(item);
                    return;
                }
                startDownload(item);
                break;
            default:
                break;
        }
    }

    /**
     * Both paths end in a dialog: the mobile restart dialog when off Wi-Fi with Wi-Fi-only
     * downloads on and the URL not whitelisted, otherwise the redownload dialog.
     */
    public void retryDownload(DownloadInfo item)
    {
        if (!NetworkUtil.isWifiConnected(context))
        {
            // 不在wifi环境
            if (BrowserSettings.getInstance().isWifiDownloadOnly()
                    && !MobileUrlWhitelist.getInstance().contains(item.url))
            {
                DownloadDialogs.getInstance().showMobileRestartDialog(context, item);
                return;
            }
        }

        // 提示
        DownloadDialogs.getInstance().showRedownloadDialog(context, item);
    }

    /**
     * Resumes through the service when isTaskComplete is true, otherwise shows the restart dialog
     * for the id; it never pauses.
     */
    public void pauseOrResume(DownloadInfo item)
    {
        boolean isContain = DownloadService.getInstance().isTaskComplete(item.id);
        if (isContain)
        {
            DownloadService.getInstance().resumeDownload(item.id);
        }
        else
        {
            DownloadDialogs.getInstance().showRestartDialog(
                    context, item.id);
        }
    }

    /**
     * An empty path returns false without any dialog. Otherwise the task's parent directory is
     * tried first, then the directory from settings. Only a failure of both, or a
     * DownloadException, shows the save-directory error dialog.
     */
    private boolean checkStorage(DownloadInfo item)
    {
        if (PathUtils.isEmpty(item.path))
        {
            return false;
        }

        // For a path such as a/b/file.apk this checks the directory a/b.
        String path = new File(item.path).getParent();
        try
        {
            if (StorageChecker.checkWritable(path, null, true))
            {
                return true;
            }

            // 检查设置里边的目录是否可用
            String settingPath = BrowserSettings.getInstance()
                    .getSystemStringValue();
            if (null != settingPath
                    && StorageChecker.checkWritable(settingPath, null, true))
            {
                return true;
            }

        }
        catch (DownloadException e)
        {
            e.printStackTrace();
        }
        DownloadDialogs.getInstance().showSaveDirError(context);
        return false;
    }

    /**
     * Off Wi-Fi, with Wi-Fi-only downloads on and a URL not in the whitelist, the user is asked
     * through the continue dialog. In every other case pauseOrResume runs at once.
     */
    public void startDownload(DownloadInfo item)
    {
        if (!NetworkUtil.isWifiConnected(context))
        {
            // 不在wifi环境
            if (BrowserSettings.getInstance().isWifiDownloadOnly()
                    && !MobileUrlWhitelist.getInstance().contains(item.url))
            {
                DownloadDialogs.getInstance()
                        .showMobileContinueDialog(context, item);
                return;
            }
            pauseOrResume(item);
        }
        else
        {
            pauseOrResume(item);
        }
    }

    /**
     * Header is hidden when there are no tasks. It is pushed up on the last child of a group, so
     * the next group's header can slide in: with 3 children, childPosition 2 returns PUSHED_UP.
     * When group 0 is empty its count minus one is -1, so a group row there also gets PUSHED_UP
     * before the collapsed check. A collapsed group row hides the header.
     */
    public int getHeaderState(int groupPosition, int childPosition)
    {

        if (downloadingItems.size() == 0 && downloadedItems.size() == 0)
        {
            return PINNED_HEADER_GONE;
        }
        else if (childPosition == getChildrenCount(groupPosition) - 1)
        {
            return PINNED_HEADER_PUSHED_UP;
        }
        else if (childPosition == -1
                && !manageView.getListView().isGroupExpanded(groupPosition))
        {
            return PINNED_HEADER_GONE;
        }
        else
        {
            return PINNED_HEADER_VISIBLE;
        }
    }

    /**
     * titleView and totalView are looked up from the first header passed in and reused, so
     * configureHeader expects the same header view on every call.
     */
    int lastGroupPosition = -1;
    TextView titleView = null;
    TextView totalView = null;

    /**
     * Titles and counts are rewritten only when the group differs from lastGroupPosition; the
     * arrow is set on every call from the list's current expansion state.
     */
    public void configureHeader(
            View header, int groupPosition, int childPosition, int alpha)
    {
        if (groupPosition != lastGroupPosition)
        {
            if (null == titleView)
            {
                titleView = (TextView) header
                        .findViewById(R.id.item_title_name);
            }
            if (null == totalView)
            {
                totalView = (TextView) header
                        .findViewById(R.id.item_title_total);
            }

            switch (groupPosition)
            {
                case 0: // 正在下载
                    titleView.setText(R.string.akbm_video_downloading_imp1);
                    totalView.setText(Html.fromHtml(String.format(context
                                    .getResources().getString(R.string.s_download_total),
                            String.valueOf(downloadingItems.size()))));
                    break;
                case 1: // 已经下载
                    titleView.setText(R.string.akbm_video_downloaded_imp1);
                    totalView.setText(Html.fromHtml(String.format(context
                                    .getResources().getString(R.string.s_download_total),
                            String.valueOf(downloadedItems.size()))));
                    break;
                default:
                    throw new IllegalStateException("Unknown groupPosition");
            }
        }

        IconFontTextView indicator = ((IconFontTextView) header
                .findViewById(R.id.download_listview_group_indicator));

        indicator
                .setText(manageView.getListView().isGroupExpanded(groupPosition) ?
                        R.string.iconfont_password_popwindow_arrowup :
                        R.string.iconfont_password_popwindow_arrowdown);
    }

    public boolean areAllItemsEnabled()
    {

        return true;
    }

    public Object getChild(int groupPosition, int childPosition)
    {

        return null;
    }

    /**
     * Child ids are task ids used unchanged, and group ids are the positions 0 and 1.
     */
    public long getCombinedChildId(long groupId, long childId)
    {

        return childId;
    }

    public long getCombinedGroupId(long groupId)
    {

        return groupId;
    }

    /**
     * Stable ids rely on getChildId returning task ids.
     */
    public boolean hasStableIds()
    {

        return true;
    }

    /**
     * Ids with no bound row are added to selectedIds directly. Visible rows are checked through
     * their checkbox, whose listener calls toggleSelection to add the id and update the
     * select-item text. Only indexed ids are covered, and the root menu is enabled afterwards.
     */
    public void selectAll()
    {
        if (!selectMode || selectedIds == null)
        {
            return;
        }
        for (Long id : itemsById.keySet())
        {
            DownloadListItemView view = itemViews.get(id);
            if (selectedIds.contains(id))
            {
                continue;
            }

            if (view == null)
            {
                selectedIds.add(id);
            } else
            {
                CheckBox cb = (CheckBox) view
                        .findViewById(R.id.check_box);
                cb.setChecked(true);
            }

        }
        helper.view.setRootMenuEnabled(true);
    }

    /**
     * Mirror of selectAll: unbound ids are removed directly, and visible rows are unchecked so
     * their listener removes the id.
     */
    public void deselectAll()
    {
        if (!selectMode || selectedIds == null)
        {
            return;
        }
        for (Long id : itemsById.keySet())
        {
            DownloadListItemView view = itemViews.get(id);
            if (!selectedIds.contains(id))
            {
                continue;
            }
            if (view == null)
            {
                // id is a Long, so this calls remove(Object) and removes the value, not an element
                // by index.
                selectedIds.remove(id);
            } else
            {
                CheckBox cb = (CheckBox) itemViews.get(id)
                        .findViewById(R.id.check_box);
                cb.setChecked(false);
            }

        }
        helper.view.setRootMenuEnabled(false);
    }

    /**
     * Binds row views and handles selection and row menus; it reads and changes the adapter's
     * lists, index, itemViews and selection directly.
     */
    public class ItemViewBinder
    {
        private final DownloadManagerView view;
        private Resources resources;
        /**
         * Short date and time formats for the default locale at construction time, used by
         * formatDate.
         */
        private DateFormat dateFormat = DateFormat.getDateInstance(
                DateFormat.SHORT);
        private DateFormat timeFormat = DateFormat.getTimeInstance(
                DateFormat.SHORT);
        /**
         * Recent speed samples per task id, at most 5 each; a task's entry is dropped on every
         * status change.
         */
        private HashMap<Long, LinkedList<Long>> speedSamples = new HashMap<Long, LinkedList<Long>>();
        private ViewUtilHelper utils = null;

        public ItemViewBinder(DownloadManagerView view)
        {
            super();
            this.view = view;
            this.resources = view.getResources();
        }

        /**
         * Only the completed list is sorted. If an id were in both lists, the downloading entry
         * would win because it is put into the index last.
         */
        void sortAndIndex()
        {
            Collections.sort(downloadedItems, new DateComparator());

            for (DownloadInfo item : downloadedItems)
            {
                itemsById.put(Long.valueOf(item.id), item);
            }

            for (DownloadInfo item : downloadingItems)
            {
                itemsById.put(Long.valueOf(item.id), item);
            }
        }

        /**
         * Any id not in the downloading list, including an unknown id, reports group 1.
         */
        private int groupOf(long id)
        {
            for (DownloadInfo item : downloadingItems)
            {
                if (item.id == id)
                {
                    return 0;
                }
            }

            return 1;
        }

        /**
         * Returns null past the end of the list; a position other than 0 or 1 throws, and a
         * negative child position makes ArrayList.get throw.
         */
        private DownloadInfo itemAt(int groupPosition, int childPosition)
        {
            ArrayList<DownloadInfo> list;
            switch (groupPosition)
            {
                case 0:
                    list = downloadingItems;
                    break;
                case 1:
                    list = downloadedItems;
                    break;
                default:
                    throw new IllegalStateException("Unknown groupPosition");
            }
            if (childPosition >= list.size())
            {
                return null;
            }
            return list.get(childPosition);
        }

        private DownloadInfo itemById(long id)
        {
            return itemsById.get(Long.valueOf(id));
        }

        /**
         * The inflated root is cast to DownloadListItemView, so the layout's root must be that
         * class.
         */
        public View createChildView()
        {
            return (DownloadListItemView) LayoutInflater.from(view.getContext()).inflate(
                    R.layout.download_list_item, null);
        }

        private void showItemMenu(View anchorView, final long id)
        {
            // No menu in select mode, so taps there only affect the checkbox.
            if (selectMode)
                return;

            final Integer[] menuItems = {
                    R.string.item_download_dialog_delete_file,
                    R.string.share,
                    R.string.menu_text_rename,
            };
            // The file type code from the item's path is sent with every action logged from this
            // menu.
            final byte fileType = DownloadingFmStat.getFileTypeCode(getItemPath(id));

            DownloadManagerView.logAction(
                    fileType,
                    (byte) 14);

            final SmartPopupWindow popup = new SmartPopupWindow(DownloadListAdapter.this.context);
            popup.setItems(menuItems, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    popup.dismiss();
                    // Each popup row carries the string resource id of its label under tag_id, and
                    // that id selects the action.
                    final int menuId = (Integer) view.getTag(R.id.tag_id);
                    if (menuId == R.string.item_download_dialog_delete_file) {

                        // Deletion of the single task goes through the same confirmation as a
                        // multi-delete.
                        manageView.confirmDelete(new long[]{id});

                        // 删除
                        DownloadManagerView.logAction(
                                fileType,
                                (byte) 15);
                    } else if (menuId == R.string.menu_text_rename) {
                        // 重命名
                        String path = getItemPath(id);
                        manageView.renameFile(path);
                        DownloadManagerView.logAction(
                                fileType,
                                (byte) 16);
                    } else if (menuId == R.string.share) {
                        // Sharing needs an indexed item with a non-empty path; the share action is
                        // logged either way.
                        DownloadInfo item = itemById(id);
                        if (item != null && !TextUtils.isEmpty(item.path))
                        {
                            DownloadOpenHelper.openFileAtPath(
                                    item.path, 2);
                        }

                        // 分享
                        DownloadManagerView.logAction(
                                fileType,
                                (byte) 17);
                    }
                }
            });
            final int []location=new int[2];
            anchorView.getLocationOnScreen(location);
            // The x offset is the anchor width minus 217dp and the y offset is 10dp minus the
            // anchor height, so the popup overlaps the anchor instead of hanging below it. For a
            // 40dp by 50dp anchor the offsets are -177dp and -40dp.
            popup.showAsDropDown(anchorView,-DensityUtil.dpToPx(217.0F)+anchorView.getMeasuredWidth(),-anchorView.getMeasuredHeight()+DensityUtil.dpToPx(10.0F));
        }

        /**
         * Copies the selection into an array; nothing happens when no task is selected.
         */
        public void deleteSelected()
        {
            long[] ids = new long[selectedIds.size()];

            for (int i = 0; i < selectedIds.size(); i++)
            {
                ids[i] = selectedIds.get(i);
            }

            if (ids.length > 0)
                manageView.confirmDelete(ids);
        }

        /**
         * Returns an icon string id and a color id. The file type comes from the path, and the
         * MIME type is used when that is empty or "other". For example, a path typed "other" with
         * a video MIME type gets the video icon. A null item gives two zeros.
         */
        private int[] getFileIconRes(DownloadInfo item)
        {
            if (item == null)
                return new int[2];
            String path = item.path;
            String mimeType = item.mimeType;
            int[] ids = new int[2];
            String type = FileTypeUtil.mapFileTypeName(path);
            //如果type为其他、空再用mimtype识别
            if (TextUtils.isEmpty(type) || type.equals("other")){
                type = FileTypeUtil.mapMimeTypeName(mimeType);
            }

            if (TextUtils.isEmpty(type)){
                ids[0] = R.string.iconfont_download_file_icon;
                ids[1] = R.color.download_file_icon_color;
            }else if (type.equals("apk")) {
                ids[0] = R.string.iconfont_download_apk_icon;
                ids[1] = R.color.download_apk_icon_color;
            } else if (type.equals("audio")) {
                ids[0] = R.string.iconfont_download_audio_icon;
                ids[1] = R.color.download_audio_icon_color;
            } else if (type.equals("video")) {
                ids[0] = R.string.iconfont_download_video_icon;
                ids[1] = R.color.download_video_icon_color;
            } else if (type.equals("pic")) {
                ids[0] = R.string.iconfont_download_picture_icon;
                ids[1] = R.color.download_picture_icon_color;
            } else if (type.equals("doc")) {
                ids[0] = R.string.iconfont_download_doc_icon;
                ids[1] = R.color.download_doc_icon_color;
            } else if (type.equals("zip")) {
                ids[0] = R.string.iconfont_download_zip_icon;
                ids[1] = R.color.download_zip_icon_color;
            } else{
                ids[0] = R.string.iconfont_download_file_icon;
                ids[1] = R.color.download_file_icon_color;
            }

            return ids;
        }

        /**
         * Does nothing outside select mode.
         */
        private void toggleSelection(long id)
        {
            if (!selectMode || selectedIds == null)
            {
                return;
            }
            // The root menu is enabled when the first id is added and disabled when the only
            // selected id is removed; the membership flip follows.
            if (selectedIds.size() == 0 && !selectedIds.contains(id))
            {
                manageView.setRootMenuEnabled(true);
            } else if (selectedIds.size() == 1 && selectedIds.contains(id))
            {
                manageView.setRootMenuEnabled(false);
            }
            if (selectedIds.contains(id))
            {
                // Only the first matching value is removed, compared as an unboxed long.
                Iterator<Long> it = selectedIds.iterator();
                while (it.hasNext())
                {
                    long value = it.next();
                    if (value == id)
                    {
                        it.remove();
                        break;
                    }
                }
            } else
            {
                selectedIds.add(id);
            }
            // The select-item text flips once every indexed id is selected. With 3 indexed tasks
            // and 2 selected, toggling the third makes the sizes equal and passes false.
            if (itemsById.keySet().size() == selectedIds.size())
            {
                manageView.setSelectItemText(false);
            } else
            {
                manageView.setSelectItemText(true);
            }
        }

        /**
         * The checkbox listener is detached before binding, so bindCheckBox's setChecked is not
         * taken as a user toggle. removeStaleView then maps the row to its new task and binds the
         * data, the checkbox state follows, and the listeners are attached last.
         */
        public void bindChild(View view, int group, int child, boolean lastChild)
        {
            if (view instanceof DownloadListItemView)
            {
                unbindListeners(view);

                setSplitLine(view, lastChild);
                removeStaleView(view, group, child);
                DownloadInfo item = itemAt(group, child);
                if (null != item)
                {
                    boolean isSelected = selectedIds.contains(item.id);
                    bindCheckBox(view, isSelected);
                }
                bindCheckListeners(view);
            }
        }

        /**
         * In select mode the checkbox replaces the status area; outside it the status area shows
         * and the checkbox is hidden.
         */
        private void bindCheckBox(View view, boolean isSelected)
        {
            final CheckBox chk = (CheckBox) view
                    .findViewById(R.id.check_box);
            final View layout = view.findViewById(R.id.download_status_layout);
            setVisible(layout, !selectMode);
            setVisible(chk, selectMode);
            chk.setChecked(isSelected);
        }

        private void setVisible(View view, boolean isVisible)
        {
            if (isVisible)
            {
                view.setVisibility(View.VISIBLE);
            } else
            {
                view.setVisibility(View.GONE);
            }
        }

        /**
         * The status-area listener takes the id that setData stored in the row, so it must run
         * after removeStaleView. Outside select mode each bind also unchecks the box and disables
         * the root menu.
         */
        public void bindCheckListeners(View view)
        {
            final DownloadListItemView item = (DownloadListItemView) view;
            item
                    .findViewById(R.id.download_status_layout)
                    .setOnClickListener(
                            new StatusClickListener(item
                                    .getDownloadId()));
            final CheckBox titleCheckbox = (CheckBox) view.findViewById(R.id.check_box);
            if (!selectMode)
            {
                titleCheckbox.setChecked(false);
                this.view.setRootMenuEnabled(false);
            }

            titleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {

                    // Checkbox changes count only in select mode.
                    if (selectMode)
                    {
                        toggleSelection(item.getDownloadId());
                    }
                }
            });
        }

        /**
         * The checkbox listener is cleared so programmatic check changes during binding do not
         * reach toggleSelection.
         */
        public void unbindListeners(View view)
        {
            final DownloadListItemView item = (DownloadListItemView) view;
            item
                    .findViewById(R.id.download_status_layout)
                    .setOnClickListener(
                            new StatusClickListener(item
                                    .getDownloadId()));
            final CheckBox selectCheckbox = (CheckBox) view.findViewById(R.id.check_box);
            selectCheckbox.setOnCheckedChangeListener(null);
        }

        /**
         * Holds the task id captured when the row was bound; rebinding replaces the listener with
         * one for the new id.
         */
        private class StatusClickListener implements View.OnClickListener
        {
            private long id;

            public StatusClickListener(long id)
            {
                this.id = id;
            }

            public void onClick(View v)
            {
                // Rows outside the downloading list open the item menu; downloading rows go to
                // handleItemClick only while their view is still mapped in itemViews.
                if (groupOf(id) == 1)
                {
                    showItemMenu(v, id);
                } else
                {
                    View itemView = itemViews.get(id);
                    if (null != itemView)
                        handleItemClick(itemView, id);
                }
            }
        }

        /**
         * Any mapping that points at this recycled view is removed first, so callbacks for its old
         * task cannot repaint it. The loop breaks right after the removal, which keeps iteration
         * from continuing over the changed map. The row is then mapped to the task at this
         * position, its data set and bound.
         */
        private void removeStaleView(View view, int group, int child)
        {
            if (view instanceof DownloadListItemView)
            {
                for (Map.Entry<Long, DownloadListItemView> entry : itemViews
                        .entrySet())
                {
                    if (view == entry.getValue())
                    {
                        itemViews.remove(entry.getKey());
                        break;
                    }
                }

                DownloadInfo item = itemAt(group, child);
                if (null != item)
                {
                    itemViews.put(item.id, (DownloadListItemView) view);
                    ((DownloadListItemView) view).setData(item.id, item.getTitle(), item.mimeType,
                            selectedIds.contains(item.id));
                    bindItem(view, item);
                }
            }
        }

        /**
         * Defaults are set first (title, an empty left hint, the icon, and a current/total right
         * hint), and each status case then overrides them.
         */
        public void bindItem(View view, DownloadInfo item)
        {
            final long current = item.currentBytes;
            final long total = item.totalBytes;

            final int p = (int) item.getProgress();

            setTitleText(view, resources.getColorStateList(R.color.list_item_title_text_selector),
                    R.id.download_title, item.getTitle());

            setBottomLeftHint(view, View.VISIBLE, "", resources.getColorStateList(R.color.list_item_text_selector), true);
            bindIcon(view, getFileIconRes(item));
            setBottomRightHint(view, View.VISIBLE, formatProgress(total, current), true);
            switch (item.status)
            {
                // Status 1 shows the waiting hint with the paused bar at 0 and a progress of zero
                // bytes.
                case 1:
                    setProgress(view, 8, 0, false);
                    setBottomLeftHint(view, View.VISIBLE,
                            resources.getString(R.string.download_detail_waiting), resources.getColorStateList(R.color.notification_text_color), true);
                    setBottomRightHint(view, View.VISIBLE, formatProgress(total, 0L), true);
                    setStatusIcon(view, View.VISIBLE, 2);
                    setStatusLayoutVisible(view, View.VISIBLE);
                    setSafeIconVisible(view, View.GONE, false);
                    break;
                case 2:
                    setProgress(view, 2, p,
                            !item.isTotalSizeKnown());
                    setStatusLayoutVisible(view, View.VISIBLE);
                    setSafeIconVisible(view, View.GONE, false);
                    // Reason 3 shows the pause-conducting hint with the byte counts. Otherwise the
                    // speeding hint shows, and the right hint stays hidden until onTaskProgress
                    // fills it with a speed.
                    if (3 == item.reason)
                    {
                        setStatusIcon(view, View.VISIBLE, 4);
                        // 暂停
                        setBottomLeftHint(view, View.VISIBLE,
                                resources.getString(R.string.download_detail_pause_conducting), resources.getColorStateList(R.color.notification_text_color), true);
                        setBottomRightHint(view, View.VISIBLE, formatProgress(total,
                                current), true);
                    }
                    else
                    {
                        setStatusIcon(view, View.VISIBLE, 2);
                        setBottomLeftHint(view, View.VISIBLE,
                                resources.getString(R.string.download_detail_speeding), resources.getColorStateList(R.color.notification_text_color), true);
                        setBottomRightHint(view, View.GONE, formatProgress(total,
                                current), true);
                    }
                    break;
                case 8:
                    // 完成，成功
                    setProgress(view, 1, p,
                            false);
                    setTitleText(view, resources.getColorStateList(R.color.list_item_title_success_text_selector),
                            R.id.download_title, item.getTitle());
                    // When the total is unknown (negative), the on-disk length is used if the file
                    // exists and is readable, otherwise currentBytes. For example, a total of -1
                    // with a 2048-byte file shows 2048 bytes formatted by formatSize.
                    long len = item.currentBytes;

                    try{
                        if(item.totalBytes < 0 && !TextUtils.isEmpty(item.path)){
                            File file = new File(item.path);
                            if(file.exists() && file.canRead()){
                                len = file.length();
                            }
                        }
                    }catch(Exception e){e.printStackTrace();}

                    // The left hint reads date, a dash, then size; formatDate shows a time for
                    // tasks from today and a date for older ones.
                    setBottomLeftHint(view, View.VISIBLE, String.format(
                            Locale.getDefault(),
                            "%s - %s", formatDate(item.date),
                            formatSize(item.totalBytes >= 0 ? item.totalBytes : len)), resources.getColorStateList(R.color.list_item_success_text_selector), true);
                    setBottomRightHint(view, View.GONE,"", false);
                    setStatusIcon(view, View.VISIBLE, 0xa);
                    setStatusLayoutVisible(view, View.VISIBLE);
                    setSafeIconVisible(view, View.GONE, false);
                    break;
                case 16:
                    // 下载失败
                    setProgress(view, 4, p, false);
                    setTitleText(view, resources.getColorStateList(R.color.list_item_title_text_selector),
                            R.id.download_title, item.getTitle());
                    setBottomRightHint(view, View.VISIBLE, formatProgress(total,
                            current), true);
                    setStatusIcon(view, View.VISIBLE, 0x7);
                    setStatusLayoutVisible(view, View.VISIBLE);
                    setSafeIconVisible(view, View.GONE, false);
                    bindErrorStatus(view, item);
                    break;
                case 4:
                    // 暂停
                    setProgress(view, 4, p, false);
                    setStatusIcon(view, View.VISIBLE, 0x1);
                    setStatusLayoutVisible(view, View.VISIBLE);
                    setSafeIconVisible(view, View.GONE, false);
                    bindStatusText(view, p, item.reason);
                    break;
            }

            if (!BrowserSettings.getInstance().isBrowserFlag())
            {
                setSafeIconVisible(view, View.GONE, false);
            }

        }

        /**
         * Reason 11 shows a literal "0 KB/s". Reasons 12 and 13 show their connectivity strings
         * and hide the right hint. Any other reason shows the pause string and the paused bar.
         */
        private void bindStatusText(View view, int p, int reason)
        {
            switch (reason)
            {
                case 11:
                    setBottomLeftHint(
                            view,
                            View.VISIBLE,
                            "0 KB/s",
                            resources.getColorStateList(R.color.list_item_text_selector),
                            true);
                    setStatusIcon(view, View.VISIBLE, 0x2);
                    break;
                case 12:
                    setBottomLeftHint(view, View.VISIBLE, resources.getString(R.string.download_detail_stop_no_connectivity), resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setStatusIcon(view, View.VISIBLE, 0x7);
                    setBottomRightHint(view, View.GONE,"", false);
                    break;
                case 13:
                    setBottomLeftHint(view, View.VISIBLE, resources.getString(R.string.download_detail_stop_no_wifi_connectivity), resources.getColorStateList(R.color.list_item_text_selector), true);
                    setStatusIcon(view, View.VISIBLE, 0x7);
                    setBottomRightHint(view, View.GONE,"", false);
                    break;
                default:
                    setBottomLeftHint(view, View.VISIBLE, resources.getString(R.string.download_detail_pause), resources.getColorStateList(R.color.list_item_text_selector), true);
                    setProgress(view, 8, p, false);
                    break;
            }
        }

        /**
         * Reasons 1001 and 1003 share the fail text. 1006 and 1007 show their storage messages,
         * 1008 its cannot-continue message, and any other reason the plain fail text.
         */
        private void bindErrorStatus(View view, DownloadInfo item)
        {
            switch (item.reason)
            {
                case 1001:
                case 1003:
                    setBottomLeftHint(view, View.VISIBLE, resources.getString(R.string.fail), resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setStatusIcon(view, View.VISIBLE, 0x7);
                    setStatusLayoutVisible(view, View.VISIBLE);
                    break;
                //系统空间不足
                case 1006:
                    setBottomLeftHint(view, View.VISIBLE, resources.getString(R.string.download_detail_space_invalid), resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setTitleText(view, resources.getColorStateList(R.color.list_item_title_text_selector),
                            R.id.download_title, item.getTitle());
                    setBottomRightHint(view, View.GONE, "", false);
                    break;
                //sdcard无效
                case 1007:
                    setBottomLeftHint(view, View.VISIBLE, resources.getString(R.string.download_detail_sdcard_invalid), resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setTitleText(view, resources.getColorStateList(R.color.list_item_title_text_selector),
                            R.id.download_title, item.getTitle());
                    setBottomRightHint(view, View.GONE, "", false);
                    break;
                case 1008:
                    setBottomLeftHint(view, View.VISIBLE, resources.getString(R.string.download_detail_stop_cant_continue), resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    setStatusIcon(view, View.VISIBLE, 0x7);
                    setStatusLayoutVisible(view, View.VISIBLE);
                    setBottomRightHint(view, View.GONE, "", false);
                    break;
                default:
                    setBottomLeftHint(view, View.VISIBLE, resources.getString(R.string.fail), resources.getColorStateList(R.color.list_item_url_error_text_selector), true);
                    break;
            }
        }

        /**
         * setRect gives the layout a fixed height from dialog_choice_item_height with no margins.
         */
        private void setSafeIconVisible(View view, int visibility, boolean setRect)
        {
            LinearLayout safeIcon = (LinearLayout) view.findViewById(R.id.safe_icon_layout);
            safeIcon.setVisibility(visibility);
            if (setRect)
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        resources.getDimensionPixelSize(R.dimen.dialog_choice_item_height));
                params.setMargins(0, 0, 0, 0);
                safeIcon.setLayoutParams(params);
            }
        }

        private void setStatusLayoutVisible(View view, int visiable)
        {
            RelativeLayout statusLayout = (RelativeLayout) view.findViewById(R.id.download_status_layout);
        }

        /**
         * Skipped unless iconInfo holds exactly an icon string id and a color id.
         */
        private void bindIcon(View view, int[] iconInfo)
        {
            if(null == context || null == iconInfo || iconInfo.length != 2){
                return;
            }
            IconFontTextView icon = (IconFontTextView) view.findViewById(R.id.download_icon);
            icon.setText(iconInfo[0]);
            icon.setTextColor(context.getResources().getColor(iconInfo[1]));
        }

        /**
         * The image level picks the drawable for the status icon; it is not a status code.
         */
        private void setStatusIcon(View view, int visiable, int level)
        {
            ImageView statusIcon = (ImageView) view.findViewById(R.id.icon_status);
            statusIcon.setVisibility(visiable);
            statusIcon.setImageLevel(level);
        }

        /**
         * setRect resets the hint's margins to zero.
         */
        private void setBottomRightHint(View view, int visibility, String text, boolean setRect)
        {
            TextView rightHint = (TextView) view.findViewById(R.id.hint_bottom_right);
            rightHint.setVisibility(visibility);
            rightHint.setText(text);
            if (setRect)
            {
                setMargins(rightHint, 0, 0, 0, 0, true);
            }
        }

        /**
         * Text, color and visibility are set on every call, so stale text from a recycled row is
         * always replaced.
         */
        private void setBottomLeftHint(View view, int visibility, String text, ColorStateList color, boolean setRect)
        {
            TextView leftHint = (TextView) view.findViewById(R.id.hint_bottom_left);
            leftHint.setVisibility(visibility);
            leftHint.setText(text);
            leftHint.setTextColor(color);
            if (setRect)
            {
                setMargins(leftHint, 0, 0, 0, 0, true);
            }
        }

        /**
         * The view's layout params are cast to LinearLayout.LayoutParams. With transform, non-zero
         * values are converted from dp to pixels and zeros stay zero.
         */
        private void setMargins(TextView view, int left, int right, int top, int bottom, boolean transform)
        {
            if (view == null)
            {
                return;
            }
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (param == null)
            {
                return;
            }
            if (transform)
            {
                if (left != 0)
                {
                    left = UIUtil.dipToPx(context, left);
                }
                if (right != 0)
                {
                    right = UIUtil.dipToPx(context, right);
                }
                if (top != 0)
                {
                    top = UIUtil.dipToPx(context, top);
                }
                if (bottom != 0)
                {
                    bottom = UIUtil.dipToPx(context, bottom);
                }
            }
            param.leftMargin = left;
            param.rightMargin = right;
            param.topMargin = top;
            param.bottomMargin = bottom;
            view.setLayoutParams(param);
        }

        /**
         * The status argument picks a bar, not a task state: 2 shows the main bar, 8 the paused
         * bar and 4 the error bar. Any other value, such as the 1 used for completed tasks, hides
         * all three. Each bar gets the same progress and indeterminate flag.
         */
        private void setProgress(View view, int status, int p, boolean indeterminate)
        {
            ProgressBar progress = ((ProgressBar) view.findViewById(R.id.download_progress));
            progress.setProgress(p);
            progress.setIndeterminate(indeterminate);
            progress.setVisibility(status == 2 ? View.VISIBLE : View.GONE);

            ProgressBar progressPaused = ((ProgressBar) view.findViewById(R.id.download_progress_paused));
            progressPaused.setProgress(p);
            progressPaused.setIndeterminate(indeterminate);
            progressPaused
                    .setVisibility(status == 8 ? View.VISIBLE
                            : View.GONE);

            ProgressBar progressError = ((ProgressBar) view.findViewById(R.id.download_progress_error));
            progressError.setProgress(p);
            progressError.setIndeterminate(indeterminate);
            progressError
                    .setVisibility(status == 4 ? View.VISIBLE
                            : View.GONE);
        }

        /**
         * The separator is laid out full width with a fixed height at the parent's bottom.
         */
        private void setSplitLine(View view, boolean bottomVisible)
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, resources
                    .getDimensionPixelSize(R.dimen.download_item_split_line_height));
            params.setMargins(0, 0, 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            view.findViewById(R.id.date_sep_line).setLayoutParams(params);
        }

        /**
         * Dates before midnight today use the short date format and later ones the time format:
         * yesterday at 23:00 shows a date, today at 09:15 shows a time.
         */
        private String formatDate(Date date)
        {
            if (date.before(startOfToday()))
            {
                return dateFormat.format(date);
            } else
            {
                return timeFormat.format(date);
            }
        }

        /**
         * Midnight of the current day in the default time zone.
         */
        private Date startOfToday()
        {
            final Calendar now = new GregorianCalendar();
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            return now.getTime();
        }

        /**
         * Gives "current/total"; a negative total shows the unknown text in its place.
         */
        private String formatProgress(long totalBytes, long currentBytes)
        {
            final String current = formatSize(currentBytes);
            final String total = formatSize(totalBytes);
            return String.format(Locale.getDefault(), "%s/%s", current, total);
        }

        /**
         * Switches unit at 1000 but divides by 1024. So 999 gives "999B/s", 1500 gives "1KB/s" and
         * 2,000,000 gives "1.9MB/s". Decimals use the default locale.
         */
        public String formatSpeed(long speed)
        {
            if (speed < 1000)
            {
                return speed + "B/s";
            } else if (speed < 1024 * 1000)
            {
                return String.format("%.0fKB/s", speed / 1024.0);
            } else if (speed < 1024 * 1024 * 1000)
            {
                return String.format("%.1fMB/s", speed / (1024.0 * 1024));
            } else
            {
                return String.format("%.2fGB/s", speed / (1024.0 * 1024 * 1024));
            }
        }

        /**
         * This is a moving average over at most the task's last 5 samples; the oldest is dropped
         * once more than 4 are held. For example, samples 100, 200, 300, 400 and 500 give 300. If
         * the average is zero or negative, the raw speed is returned instead. The method is
         * synchronized on the binder because it changes speedSamples.
         */
        private synchronized long averageSpeed(long downloadId, long speed)
        {
            LinkedList<Long> samples = speedSamples.get(downloadId);
            if (samples == null)
            {
                samples = new LinkedList<Long>();
                speedSamples.put(downloadId, samples);
            }
            if (samples.size() > 4)
            {
                samples.removeFirst();
            }
            samples.add(speed);

            long total = 0;
            for (Long sample : samples)
            {
                total += sample;
            }

            // Integer division truncates: samples 100 and 201 average to 150.
            long avg = total / samples.size();

            if (avg <= 0)
            {
                return speed;
            }
            return avg;
        }

        /**
         * Negative sizes show the unknown string; others use the platform's file-size formatter.
         */
        private String formatSize(long bytes)
        {
            if(bytes >= 0){
                return Formatter.formatFileSize(DownloadListAdapter.this.context,
                        bytes);
            }else{
                return resources.getString(R.string.s_download_text_unknown);
            }
        }

        /**
         * Sets both the text and its color, since completed rows use a different title color from
         * the others.
         */
        private void setTitleText(View view, ColorStateList color, int id, CharSequence title)
        {
            TextView titleView = (TextView) view.findViewById(id);
            titleView.setText(title);
            titleView.setTextColor(color);
        }
    }

}
