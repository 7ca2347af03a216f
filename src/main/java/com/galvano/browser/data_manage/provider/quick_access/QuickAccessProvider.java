/*
 * Front end to the quick-access site table, with backend calls in two forms. The asynchronous
 * methods post a task through runOnHandlerThread that calls dbBackend, passes the long result to
 * the optional callback, and, for the non-silent variants, rebuilds the home-site list when the
 * result is positive. That list goes out as a MSG_HOME_SITES_CHANGED message carrying a HomeIndex
 * to BrowserApp. The silent, replace and remove variants skip that message. replaceItemsNow,
 * updateItem, getItems and getItem call the backend directly on the caller's thread. dbBackend and
 * eventHandler are created in the constructor and exposed to the data-manager framework.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import android.graphics.Bitmap;
import android.os.Message;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IGetDateEvent;
import com.galvano.browser.data_manage.manager.IGetIDataBackend;
import com.galvano.browser.data_manage.manager.ThreadedDataManager;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.HomeIndex;
import com.galvano.browser.home.data.HomeSite;

import java.util.List;

public class QuickAccessProvider extends ThreadedDataManager implements IGetDateEvent,
        IGetIDataBackend {

    private QuickAccessDbBackend dbBackend;
    private QuickAccessDataEvent eventHandler;

    public QuickAccessProvider() {
        dbBackend = new QuickAccessDbBackend();
        eventHandler = new QuickAccessDataEvent(this);
    }

    /**
     * The callback receives the raw result before the home page is notified; a result of 0 or less
     * sends no notification.
     */
    public void insertItems(final List<HomeSite> items, final InsertCallback callback) {
        runOnHandlerThread(new Runnable() {

            @Override
            public void run() {
                long result = dbBackend.insertItems(items);
                if (callback != null) {
                    callback.onInserted(result);
                }
                if (result > 0) {
                    // Reads the current items through the provider registered in DataManager.
                    QuickAccessProvider provider = DataManager.getInstance()
                            .getQuickAccessProvider();

                    // false leaves out items flagged invalid, matching what the home page shows.
                    List<HomeSite> homeSiteList = provider.getItems(false);
                    notifyItemsChanged(homeSiteList);
                }
            }
        });
    }

    /**
     * Adds the sites of the home data that the table does not hold yet, as a quick_access data
     * update does.
     */
    public void insertItems(HomeData data) {
        insertItems(QuickAccessDataEvent.getSites(data), null);
    }

    /**
     * Replaces the stored items but never notifies the home page, whatever the result.
     */
    public void replaceItems(final List<HomeSite> items, final InsertCallback callback) {
        runOnHandlerThread(new Runnable() {

            @Override
            public void run() {
                long result = dbBackend.replaceItems(items);
                if (callback != null) {
                    callback.onInserted(result);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, not the handler thread.
     */
    public long replaceItemsNow(List<HomeSite> items) {
        return dbBackend.replaceItems(items);
    }

    /**
     * Synchronous read on the caller's thread; the flag is passed through to the backend.
     */
    public List<HomeSite> getItems(boolean includeInvalidItems) {
        return dbBackend.getItems(includeInvalidItems);
    }

    /**
     * The sites as the home page shows them (with the add tile), as notifyItemsChanged posts them.
     */
    public List<HomeSite> getDisplayItems() {
        return eventHandler.getDisplayItems(getItems(false));
    }

    /**
     * Unlike deleteItem, this never sends a home-page notification.
     */
    public void removeItem(final String url, final UpdateCallback callback) {
        runOnHandlerThread(new Runnable() {

            @Override
            public void run() {
                long result = dbBackend.removeItem(url);
                if (callback != null) {
                    callback.onUpdated(result);
                }
            }
        });
    }

    public void insertItem(final HomeSite item, final InsertCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                long result = dbBackend.insertItem(item);
                if (callback != null) {
                    callback.onInserted(result);
                }
                // Only a positive result refreshes the home page.
                if (result > 0L) {
                    QuickAccessProvider provider = DataManager.getInstance()
                            .getQuickAccessProvider();
                    notifyItemsChanged(provider.getItems(false));
                }
            }
        });
    }

    /**
     * Same as insertItem but without the home-page notification.
     */
    public void insertItemSilently(final HomeSite item, final InsertCallback callback) {
        runOnHandlerThread(new Runnable() {
            public void run() {
                long result = dbBackend.insertItem(item);
                if (callback != null) {
                    callback.onInserted(result);
                }
            }
        });
    }

    /**
     * Synchronous; HomeNavAppPromotionUtil calls it from handler thread 2.
     */
    public long updateItem(final String url, final HomeSite site) {
        return dbBackend.updateItem(url, site);
    }

    /**
     * The removed flag is passed through to the backend; a positive result refreshes the home
     * page.
     */
    public void deleteItem(final String url, final boolean removed, final DeleteCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                long result = dbBackend.deleteItem(url, removed);
                if (callback != null) {
                    callback.onDeleted(result);
                }
                if (result > 0L) {
                    QuickAccessProvider provider = DataManager.getInstance()
                            .getQuickAccessProvider();
                    notifyItemsChanged(provider.getItems(false));
                }
            }
        });
    }

    /**
     * Notifies the home page when the icon update affected a row.
     */
    public void updateIcon(final String url, final Bitmap icon, final UpdateCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                long result = dbBackend.updateIcon(url, icon);
                if (callback != null) {
                    callback.onUpdated(result);
                }
                if (result > 0L) {
                    QuickAccessProvider provider = DataManager.getInstance()
                            .getQuickAccessProvider();
                    notifyItemsChanged(provider.getItems(false));
                }
            }
        });
    }

    /**
     * Same icon update as updateIcon, with no home-page notification.
     */
    public void updateIconSilently(final String url, final Bitmap icon, final UpdateCallback callback) {
        runOnHandlerThread(new Runnable() {

            @Override
            public void run() {
                long result = dbBackend.updateIcon(url, icon);
                if (callback != null) {
                    callback.onUpdated(result);
                }
            }
        });
    }

    /**
     * Replaces the row stored under url with site, with no home-page notification.
     */
    public void replaceItemData(final String url, final HomeSite site, final UpdateCallback callback) {
        runOnHandlerThread(new Runnable() {

            @Override
            public void run() {
                long result = dbBackend.replaceItem(url, site);
                if (callback != null) {
                    callback.onUpdated(result);
                }
            }
        });
    }

    /**
     * Synchronous lookup on the caller's thread.
     */
    public HomeSite getItem(String url) {
        return dbBackend.getItem(url);
    }

    // Posts the refreshed shortcut list to the home page.
    private void notifyItemsChanged(List<HomeSite> sites) {
        // getDisplayItems turns the stored sites into the displayed list before it is wrapped.
        List<HomeSite> displaySites = eventHandler.getDisplayItems(sites);
        HomeIndex homeIndex = new HomeIndex();
        homeIndex.setSites(displaySites);

        // Message.obtain reuses a pooled message; the receiver tells it apart by what.
        Message msg = Message.obtain();
        msg.what = BrowserApp.MSG_HOME_SITES_CHANGED;
        msg.obj = homeIndex;

        BrowserApp.getInstance().sendMessage(msg);
    }

    /**
     * Callbacks are called from within the task posted by runOnHandlerThread, not on the caller's
     * thread.
     */
    public interface InsertCallback {

        void onInserted(long result);
    }

    public interface UpdateCallback {

        void onUpdated(long result);
    }

    public interface DeleteCallback {

        void onDeleted(long result);
    }

    public IDataEvent getDataEvent() {
        return eventHandler;
    }

    public IDataDbBackend getDbBackend() {
        return dbBackend;
    }


}
