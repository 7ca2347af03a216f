/*
 * Connects the quick-access data of the update system to QuickAccessProvider. load fills the table
 * once, from the current data file or else from the home data, and startUpdate adds the sites of a
 * new file. Both paths turn the JSON file into HomeSite objects through readSites and store them
 * through provider.insertItems. getDisplayItems builds the grid list by appending an add tile,
 * which the backend's insert and replace methods skip.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import android.text.TextUtils;

import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.data_manage.manager.update.UpdatePreferences;
import com.galvano.browser.home.HomeManager;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.HomeEntry;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.utils.ColorUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick-access data (type 2, quick_access). The data file is a JSON array of {"title", "url"}.
 * On the first start the table is filled from that file, else from the sites of the bundled home
 * data; an update adds the sites the table does not hold yet.
 */
class QuickAccessDataEvent implements IDataEvent {

    private final QuickAccessProvider provider;

    QuickAccessDataEvent(QuickAccessProvider provider) {
        this.provider = provider;
    }

    @Override
    public int getDataType() {
        return 2;
    }

    @Override
    public boolean verifyFile(String filePath) {
        return !readSites(filePath).isEmpty();
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void load() {
        // The cast needs the provider's backend to be a QuickAccessDbBackend. Removed rows count
        // as rows, so once the table is filled this never refills it, even if the user removed
        // every site.
        if (((QuickAccessDbBackend) provider.getDbBackend()).hasRows()) {
            return;
        }
        List<HomeSite> sites = readSites(UpdatePreferences.getInstance().getPath(getDataType()));
        // A missing path, an unreadable or malformed file and an empty array all give an empty
        // list, so the bundled home data becomes the source.
        if (sites.isEmpty()) {
            sites = getSites(HomeManager.getInstance().getHomeData());
        }
        provider.insertItems(sites, null);
    }

    @Override
    public void startUpdate(String filePath, IDataUpdateComplete callback) {
        List<HomeSite> sites = readSites(filePath);
        if (!sites.isEmpty()) {
            provider.insertItems(sites, null);
        }
        // The success flag tells whether the file gave at least one site, not whether any of its
        // sites were new.
        if (callback != null) {
            callback.onUpdateComplete(getDataType(), !sites.isEmpty());
        }
    }

    @Override
    public void onCleared() {
    }

    /**
     * The stored sites followed by the add tile.
     */
    List<HomeSite> getDisplayItems(List<HomeSite> sites) {
        // The list is copied so the caller's list does not gain the add tile.
        List<HomeSite> items = new ArrayList<HomeSite>(sites);
        HomeSite add = new HomeSite();
        add.kind = HomeSite.ADD_KIND;
        add.title = "";
        items.add(add);
        return items;
    }

    /**
     * The sites of the home data's entries.
     */
    static List<HomeSite> getSites(HomeData data) {
        List<HomeSite> sites = new ArrayList<HomeSite>();
        if (data != null) {
            for (HomeEntry entry : data.getEntries()) {
                sites.add(newSite(entry.getTitle(), entry.getUrl()));
            }
        }
        return sites;
    }

    private static HomeSite newSite(String title, String url) {
        HomeSite site = new HomeSite();
        site.title = title;
        site.url = url;
        // An empty kind marks an ordinary site; it matches the empty type the backend stores for a
        // null kind.
        site.kind = "";
        return site;
    }

    private static List<HomeSite> readSites(String filePath) {
        List<HomeSite> sites = new ArrayList<HomeSite>();
        if (TextUtils.isEmpty(filePath)) {
            return sites;
        }
        String text = ColorUtil.readFileAsString(filePath);
        if (TextUtils.isEmpty(text)) {
            return sites;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // isNull is true for a missing key as well as a JSON null, so such entries are
                // skipped, and a missing title becomes "" through optString. For example,
                // [{"title":"A","url":"a"},{"title":"B"}] gives one site.
                if (!item.isNull("url")) {
                    sites.add(newSite(item.optString("title"), item.getString("url")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sites.clear();
        }
        return sites;
    }
}
