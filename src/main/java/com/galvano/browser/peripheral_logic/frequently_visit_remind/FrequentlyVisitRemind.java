/*
 * Builds a list of frequently visited URLs to suggest to the user, refreshing it whenever certain
 * settings change. start must be called first: it stores the context, registers for
 * SETTING_CHANGED notifications and fills the shared filter list, and only then runs the first
 * load. Each load queries history on a TaskExecutor task and keeps the URLs of pages that every
 * filter accepts. Each filter reads its threshold or URL list from BrowserSettings in refresh and
 * checks single pages in accept, so refresh has to run before filtering. The result replaces
 * filteredUrls as a whole list each time a load finishes.
 */
package com.galvano.browser.peripheral_logic.frequently_visit_remind;

import android.content.Context;
import android.net.Uri;

import com.galvano.browser.model.impl.BookmarkItem;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.HistoryDao;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.Logger;
import com.galvano.browser.utils.ScreenshotUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class FrequentlyVisitRemind implements NotificationService.Listener {
    public interface RemindCallback {
    }

    /**
     * Null until the first load task finishes, then replaced with a new list on each load rather
     * than changed in place.
     */
    private List<String> filteredUrls;
    private Context context;

    /**
     * accept returns false to drop a page; refresh reloads whatever settings the check depends on
     * and runs before a load filters pages.
     */
    interface IFilter {
        abstract public boolean accept(BookmarkItem page);

        abstract public void refresh();
    }

    /**
     * Default behaviour accepts every page and refreshes nothing, so filters that need no settings
     * override only accept.
     */
    abstract class FilterBase implements IFilter {
        protected Context context;

        public FilterBase(Context ctx) {
            context = ctx;
        }

        public void refresh() {

        }

        public boolean accept(BookmarkItem page) {
            return true;
        }
    };

    class VisitCountFilter extends FilterBase {
        /**
         * Stays 0 until refresh runs, and with 0 every page passes, since visit counts cannot go
         * below zero.
         */
        private long minVisitCount;

        public VisitCountFilter(Context ctx) {
            super(ctx);
        }

        public boolean accept(BookmarkItem page) {
            // The bound is inclusive: with a threshold of 3, a page visited 3 times passes and one
            // visited 2 times is dropped.
            return page.getVisits() >= minVisitCount;

        }

        public void refresh() {
            BrowserSettings setting = BrowserSettings.getInstance();
            minVisitCount = setting.getVisitCount();
        }
    }

    ;

    class UrlBlacklistFilter extends FilterBase {
        public UrlBlacklistFilter(Context ctx) {
            super(ctx);
        }

        public boolean accept(BookmarkItem page) {
            boolean inBlackList = false;
            try {
                // If the blacklist lookup throws, inBlackList stays false, so the page is
                // accepted.
                inBlackList = ScreenshotUtil.isInBlacklist(context, page.getHost());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return !inBlackList;
        }
    };

    class AddedShortcutFilter extends FilterBase {
        /**
         * Filled only by refresh; accept relies on refresh having run first.
         */
        private List<String> addedShortcuts;

        public AddedShortcutFilter(Context ctx) {
            super(ctx);
        }

        public boolean accept(BookmarkItem page) {
            // Match is by exact URL string, so a URL that differs only by a trailing slash or by
            // case is not treated as added.
            return !addedShortcuts.contains(page.getUrl());
        }

        public void refresh() {
            BrowserSettings setting = BrowserSettings.getInstance();
            addedShortcuts = setting.getShortcutUrls();

            Logger.debug("AddedShortcut", "begin added shortcut result------------------------------------------------------------");
            for (int i = 0; i < addedShortcuts.size(); i++) {
                Logger.debug("AddedShortcut", addedShortcuts.get(i));
            }
            Logger.debug("AddedShortcut", "end----------------------------------------------------------------------------");
        }
    }

    ;

    class LastRemindFilter extends FilterBase {
        private List<String> lastRemindUrls;

        public LastRemindFilter(Context ctx) {
            super(ctx);
        }

        public boolean accept(BookmarkItem page) {
            // Drops pages whose exact URL appears in the last-visit list from settings.
            return !lastRemindUrls.contains(page.getUrl());
        }

        public void refresh() {
            BrowserSettings setting = BrowserSettings.getInstance();
            lastRemindUrls = setting.getLastVisitUrls();

            Logger.debug("LastFilter", "begin last remind result------------------------------------------------------------");
            for (int i = 0; i < lastRemindUrls.size(); i++) {
                Logger.debug("LastFilter", lastRemindUrls.get(i));
            }
            Logger.debug("LastFilter", "end----------------------------------------------------------------------------");
        }
    }

    class FileSchemeFilter extends FilterBase {
        public FileSchemeFilter(Context ctx) {
            super(ctx);
        }

        /**
         * Rejects the about:blank page and any URL whose scheme is "file", both compared ignoring
         * case.
         */
        public boolean accept(BookmarkItem page) {
            if (!Uri.parse(page.getUrl()).getScheme().equalsIgnoreCase("file") && !page.getUrl().equalsIgnoreCase("about:blank")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Filled by createFilters; its order decides which filters run, since checking stops at the
     * first rejection.
     */
    private List<IFilter> filters = new ArrayList<IFilter>();

    /**
     * Returns false at the first filter that rejects, without asking the rest; an empty list lets
     * every item through.
     */
    private boolean passesAllFilters(BookmarkItem item, List<IFilter> filters) {
        boolean pass = false;
        for (int i = 0; i < filters.size(); i++) {
            if (!filters.get(i).accept(item)) {
                return pass;
            }
            ;
        }

        return true;
    }

    public void start(Context ctx) {
        context = ctx;

        NotificationService service = NotificationService.getInstance();
        // Registered before the filters exist, so a notification that arrives first would refresh
        // and load with an empty filter list.
        service.addListener(NotificationService.SETTING_CHANGED, this);
        // 创建过滤器
        createFilters(context);

        // 加载最常用
        loadMostVisited(context);
    }

    public void loadMostVisited(final Context ctx) {
        Runnable load = new Runnable() {
            @Override
            public void run() {
                BrowserSettings browserSettings = BrowserSettings.getInstance();

                // This query limit comes from getRecordCount, while VisitCountFilter checks
                // getVisitCount, so a page must satisfy both thresholds.
                long minVisitCount = browserSettings.getRecordCount();
                // The setting is cast to int to serve as the query limit, so only that many
                // history rows are considered.
                Vector<BookmarkItem> result = HistoryDao.query(context, (int) minVisitCount);

                // 日志更新
                Logger.debug("FrequentlyVisitRemind", "begin getMostVisitedUrlAndFromLimit result------------------------------------------------------------");
                for (int i = 0; i < result.size(); i++) {
                    BookmarkItem item = result.get(i);
                    Logger.debug("FrequentlyVisitRemind", "url=" + item.getUrl() + ", count=" + item.getVisits());
                }
                Logger.debug("FrequentlyVisitRemind", "end----------------------------------------------------------------------------");

                synchronized(this) {
                    filteredUrls = filterUrls(result);

                    // 日志内容
                    Logger.debug("FrequentlyVisitRemind", "begin filter result------------------------------------------------------------");
                    for (int i = 0; i < filteredUrls.size(); i++) {
                        Logger.debug("FrequentlyVisitRemind", filteredUrls.get(i));
                    }
                    Logger.debug("FrequentlyVisitRemind", "end----------------------------------------------------------------------------");
                }
            }
        };

        // The load runs on a task, so filteredUrls is updated after the task completes, not when
        // this method returns.
        TaskExecutor.execute(1, load);
    }

    /**
     * Adds to the shared filters field instead of building a local list, then refreshes them all
     * so each holds current settings before the first load.
     */
    private List<IFilter> createFilters(Context ctx) {
        // 前几次访问过可用Url
        filters.add(new VisitCountFilter(ctx));
        // 过滤需黑名单Url
        filters.add(new UrlBlacklistFilter(ctx));
        // 非Files和空白页
        filters.add(new FileSchemeFilter(ctx));
        // 已显示过的Url
        filters.add(new LastRemindFilter(ctx));
        // 已存在桌面的Url
        filters.add(new AddedShortcutFilter(ctx));

        refreshFilters();
        return filters;
    }

    private void  refreshFilters() {
        for (int i = 0; i < filters.size(); i++) {
            filters.get(i).refresh();
        }
    }

    /**
     * Keeps query order; an item whose filter check throws is logged and left out rather than
     * ending the whole pass.
     */
    private List<String> filterUrls(Vector<BookmarkItem> urls) {
        List<String> filtered = new ArrayList<String>();
        for (int i = 0; i < urls.size(); i++) {
            BookmarkItem url = urls.get(i);
            try {
                if (passesAllFilters(url, filters)) {
                    filtered.add(url.getUrl());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return filtered;
    }

    @Override
    public void notify(int message, Object param1, Object param2) {
        if (message == NotificationService.SETTING_CHANGED) {
            // param1 carries the name of the changed setting.
            String observerName = (String) param1;
            // Both key groups refresh every filter before reloading, so the new thresholds and
            // lists apply to the next load.
            if (observerName.equals("record_count") || observerName.equals("visit_count")) {
                refreshFilters();
                loadMostVisited(context);
            }
            if (observerName.equals("last_visit_lists") || observerName.equals("add_shortcut_flag")) {
                refreshFilters();
                loadMostVisited(context);
            }
        }
    }
}
