/*
 * Loads the list of search engines from a JSON array in an update file and serves it through
 * getEngines. The IDataEvent returned by getDataEvent drives the list. verifyFile parses a
 * candidate file and keeps nothing. load and startUpdate parse a file and, when it succeeds,
 * replace the list. onCleared drops the list. The list and the static status text are volatile and
 * are written from these callbacks, so a reader on another thread sees the newest value. The
 * database backend defines no tables.
 */
package com.galvano.browser.data_manage.provider.search_engine;

import android.text.TextUtils;

import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.data_manage.manager.ThreadedDataManager;
import com.galvano.browser.data_manage.manager.db_manager.DbBackendBase;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.data_manage.manager.update.UpdatePreferences;
import com.galvano.browser.home.data.SearchEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Search-engine data (type 1, search_engine): a JSON array of engines
 * {"name", "short_name", "search_url", "suggest_url", "icon_url", "encoding"} from the update
 * file. Without one, SearchEngineRepository offers its built-in engines.
 */
public class SearchDataProvider extends ThreadedDataManager {

    /**
     * Static, so every instance shares it. It holds one of "not loaded", "no data file", "loaded
     * N" or "cleared".
     */
    private static volatile String status = "not loaded";

    /**
     * Null until a file parses. apply swaps in a whole new list, so a reader sees either the old
     * list or the new one.
     */
    private volatile List<SearchEngine> engines;

    private final IDataEvent dataEvent = new IDataEvent() {
        @Override
        public int getDataType() {
            // The same type number is used to look up the stored path in load and is passed back
            // in the update callback.
            return 1;
        }

        @Override
        public boolean verifyFile(String filePath) {
            // A file passes only if it parses to at least one engine; the parsed list is discarded
            // here.
            return parse(filePath) != null;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void load() {
            // If the stored path gives nothing usable, the current engines stay as they are and
            // only status changes.
            apply(UpdatePreferences.getInstance().getPath(getDataType()));
        }

        @Override
        public void startUpdate(String filePath, IDataUpdateComplete callback) {
            boolean applied = apply(filePath);
            // The callback is optional; when present it receives the result of apply.
            if (callback != null) {
                callback.onUpdateComplete(getDataType(), applied);
            }
        }

        @Override
        public void onCleared() {
            engines = null;
            status = "cleared";
        }
    };

    /**
     * The engines keep their data in the update file; the database holds nothing for them.
     */
    private final IDataDbBackend dbBackend = new DbBackendBase<Object>() {
    };

    public IDataEvent getDataEvent() {
        return dataEvent;
    }

    public IDataDbBackend getDbBackend() {
        return dbBackend;
    }

    /**
     * The engines of the data file, or null when none was loaded.
     */
    public List<SearchEngine> getEngines() {
        return engines;
    }

    /**
     * How the engine data was last loaded, for reports.
     */
    public static String getStatus() {
        return status;
    }

    /**
     * On failure the previous engines are kept. The status reads "no data file" even when the file
     * exists but is malformed or empty.
     */
    private boolean apply(String filePath) {
        List<SearchEngine> list = parse(filePath);
        if (list == null) {
            status = "no data file";
            return false;
        }
        engines = list;
        status = "loaded " + list.size();
        return true;
    }

    private List<SearchEngine> parse(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return null;
        }
        String text = readFileAsString(filePath);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            List<SearchEngine> list = new ArrayList<SearchEngine>();
            // An item without "name" throws JSONException, which rejects the whole file. A missing
            // search_url or suggest_url becomes "", a missing short_name takes the name, and a
            // missing icon_url or encoding stays null.
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                SearchEngine engine = new SearchEngine();
                engine.setName(item.getString("name"));
                engine.setShortName(item.optString("short_name", item.getString("name")));
                engine.setSearchUrl(item.optString("search_url"));
                engine.setSuggestUrl(item.optString("suggest_url"));
                engine.setIconUrl(item.optString("icon_url", null));
                engine.setEncoding(item.optString("encoding", null));
                // The sort order is the array index, so the third entry gets 2.
                engine.setSortOrder(i);
                engine.setEnabled(true);
                list.add(engine);
            }
            // An empty array "[]" counts as no data, so it never replaces a loaded list.
            return list.isEmpty() ? null : list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
