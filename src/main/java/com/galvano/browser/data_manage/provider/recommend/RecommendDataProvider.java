/*
 * Holds the recommended sites read from the type 3 update file. The anonymous IDataEvent checks a
 * file by parsing it, and its load and startUpdate parse the current or new file into cachedItems.
 * queryRecommendations rereads the current file on the handler thread and hands the list to its
 * callback. All paths share parse and the one cache, so getCachedItems returns whichever list was
 * written last, or null.
 */
package com.galvano.browser.data_manage.provider.recommend;

import android.text.TextUtils;

import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.data_manage.manager.ThreadedDataManager;
import com.galvano.browser.data_manage.manager.db_manager.DbBackendBase;
import com.galvano.browser.data_manage.manager.db_manager.IDataDbBackend;
import com.galvano.browser.data_manage.manager.update.UpdatePreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Recommended sites (type 3, recommend): a JSON array of {"title", "url", "icon_url"} from the
 * update file.
 */
public class RecommendDataProvider extends ThreadedDataManager {

    public interface QueryCallback {
        void onQueryFinished(List<RecommandUtil.RecommendItem> items);
    }

    /**
     * volatile so that a list written on the handler thread is seen by callers of getCachedItems
     * on other threads.
     */
    private volatile List<RecommandUtil.RecommendItem> cachedItems;

    private final IDataEvent dataEvent = new IDataEvent() {
        @Override
        public int getDataType() {
            return 3;
        }

        @Override
        public boolean verifyFile(String filePath) {
            // The whole file is parsed just to check it, and the result is dropped.
            return parse(filePath) != null;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void load() {
            cachedItems = parse(UpdatePreferences.getInstance().getPath(getDataType()));
        }

        @Override
        public void startUpdate(String filePath, IDataUpdateComplete callback) {
            // The cache is set even when the result is null, so a file that fails to parse leaves
            // nothing cached and reports failure.
            cachedItems = parse(filePath);
            if (callback != null) {
                callback.onUpdateComplete(getDataType(), cachedItems != null);
            }
        }

        @Override
        public void onCleared() {
        }
    };

    /**
     * The recommendations are read from the update file; the database holds nothing for them.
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
     * Reads the recommendations on the data thread; the callback gets null when there are none.
     */
    public void queryRecommendations(final QueryCallback callback) {
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Reads the file again instead of using the cache; 3 is the same type as
                // getDataType. The callback must not be null, and it is called on the same thread.
                cachedItems = parse(UpdatePreferences.getInstance().getPath(3));
                callback.onQueryFinished(cachedItems);
            }
        });
    }

    /**
     * The recommendations last read, or null before the first read.
     */
    public List<RecommandUtil.RecommendItem> getCachedItems() {
        return cachedItems;
    }

    private List<RecommandUtil.RecommendItem> parse(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return null;
        }
        String text = readFileAsString(filePath);
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(text);
            List<RecommandUtil.RecommendItem> items = new ArrayList<RecommandUtil.RecommendItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                RecommandUtil.RecommendItem item = new RecommandUtil.RecommendItem();
                item.title = object.optString("title");
                // getString throws when url is missing, so one entry without it rejects the whole
                // file.
                item.url = object.getString("url");
                // With the null fallback, iconUrl stays null when the key is absent, while a
                // missing title becomes "". So [{"url":"a"}] gives title "" and iconUrl null.
                item.iconUrl = object.optString("icon_url", null);
                items.add(item);
            }
            // An empty array counts as no data, the same as a missing file.
            return items.isEmpty() ? null : items;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
