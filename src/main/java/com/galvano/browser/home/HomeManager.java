/*
 * Loads home-page data and search suggestions for each RequestType. Each request is answered from
 * a memory cache, then a disk cache, then the bundled asset defaults, and the network client is
 * then asked for fresh data. load() answers memory hits at once or queues work on LoadScheduler,
 * and dispatch() routes by type to the per-type loaders, which record their request ids in
 * pendingRequests. Fresh home data passes through cacheHomeData(), which fills empty lists from
 * older copies before storing it in both caches. One shared instance also owns a timer that
 * reloads the home data every three hours.
 */
package com.galvano.browser.home;

import android.content.Context;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.data.SuggestionGroup;
import com.galvano.browser.home.network.IHomeDataParser;
import com.galvano.browser.model.IManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeManager implements IManager {


    /**
     * Each constant's name() is the key for that request type in both caches, in LoadScheduler and
     * in pendingRequests.
     */
    public static enum RequestType{

        // 主页面数据请求
        HOME_DATA,

        // 搜索数据请求
        SEARCH_ENGINE,

        // 天气数据请求
        MUTI_WEATHER,

        // 地点请求
        LOCATION,

        // 搜索建议
        SEARCH_SUGGESTION,

        // 主页新闻
        HOME_NEWS,

        GAME_ADB2

    }

    /**
     * Set to null by release(), so the next getInstance() builds a new manager; the refresh task
     * checks it before reloading.
     */
    private static HomeManager instance;

    private com.galvano.browser.home.network.HomeNetworkManager networkClient = null;

    /**
     * First cache tier, keyed by RequestType name and always read before diskCache.
     */
    private com.galvano.browser.home.cache.ObjectCache memoryCache = null;

    /**
     * Second cache tier with the same keys; cacheHomeData writes each new home data to both tiers.
     */
    private com.galvano.browser.home.cache.BitmapCache diskCache = null;

    private com.galvano.browser.home.cache.CacheStore fileCache = null;

    /**
     * Created on the first startRefreshTimer() call only, so repeated calls never add a second
     * schedule.
     */
    private Timer refreshTimer = null;

    private LinkedList<LoadListener<com.galvano.browser.home.data.HomeData>> listeners = null;

    /**
     * Runs on the timer thread. It seeds a HOME_DATA context with the best local data and marks it
     * loaded, so loadHomeData skips handing out the asset defaults and goes straight to the
     * network request.
     */
    private TimerTask refreshTask = new TimerTask() {

        @Override
        public void run() {

            LoadContext<com.galvano.browser.home.data.HomeData> loadContext = new LoadContext<com.galvano.browser.home.data.HomeData>(RequestType.HOME_DATA);

            loadContext.setLoaded(true);

            com.galvano.browser.home.data.HomeData hd = (com.galvano.browser.home.data.HomeData) memoryCache.get(loadContext.getType().name());

            if (hd == null) {
                hd = (com.galvano.browser.home.data.HomeData) diskCache.get(loadContext.getType().name());
            }

            if (hd == null) {
                hd = loadDefaultHomeData();
            }

            loadContext.setResult(hd);

            if (instance != null) {

                // The timer has no caller of its own, so results are forwarded to the registered
                // listeners.
                instance.loadHomeData(loadContext, new LoadListener<com.galvano.browser.home.data.HomeData>() {

                    @Override
                    public void onLoadSuccess(LoadContext<com.galvano.browser.home.data.HomeData> loadContext) {

                        if (listeners == null) {
                            return;
                        }

                        for (LoadListener<com.galvano.browser.home.data.HomeData> item : listeners) {

                            if (item == null)
                                return;

                            item.onLoadSuccess(loadContext);

                        }

                    }

                    @Override
                    public void onLoadFail(LoadContext<com.galvano.browser.home.data.HomeData> loadContext, java.lang.Exception e) {

                        if (listeners == null) {
                            return;
                        }

                        for (LoadListener<com.galvano.browser.home.data.HomeData> item : listeners) {

                            if (item == null)
                                return;

                            item.onLoadFail(loadContext, e);

                        }

                    }
                });

            }

        }

    };

    /**
     * Latest network request id per RequestType name; a newer request for the same type overwrites
     * the older id.
     */
    private HashMap<String, Integer> pendingRequests = null;

    private Context context = null;

    /**
     * Synchronized so that two threads calling at once cannot build two managers.
     */
    public static synchronized HomeManager getInstance() {

        if (instance == null) {
            instance = new HomeManager();
        }

        return instance;

    }

    private HomeManager() {

        if (networkClient == null) {
            networkClient = new com.galvano.browser.home.network.HomeNetworkManager();
            networkClient.init();
        }

        if (memoryCache == null) {
            memoryCache = com.galvano.browser.home.cache.ObjectCache.getInstance();
        }

        if (diskCache == null) {
            diskCache = com.galvano.browser.home.cache.BitmapCache.getInstance();
        }

        if (fileCache == null) {
            fileCache = new com.galvano.browser.home.cache.CacheStore();
        }

        if (pendingRequests == null) {
            pendingRequests = new HashMap<String, Integer>();
        }

        if(context == null){
            context = BrowserApp.getAppContext();
        }

    }


    /**
     * Frees the network client and both caches, drops pending ids and listeners, stops the timer
     * and clears the shared instance; returns 0.
     */
    @Override
    public int release() {

        synchronized (this) {

            if (networkClient != null) {
                networkClient.release();
            }

            if (memoryCache != null) {
                memoryCache.release();
            }

            if (diskCache != null) {
                diskCache.release();
            }

            if (pendingRequests != null) {
                pendingRequests.clear();
            }

            if (listeners != null) {
                listeners.clear();
            }

            if (refreshTimer != null) {
                refreshTimer.cancel();
            }

            instance = null;

        }

        return 0;

    }

    /**
     * Reports a result for the context's type, possibly twice: once from a cache and again when
     * dispatch() finishes the network load. A null context or type fails at once with
     * IllegalArgumentException. Memory hits are delivered on the caller's thread, and everything
     * else runs as a priority task on LoadScheduler.
     */
    public <T extends Serializable> void load(final LoadContext<T> loadContext, final LoadListener<T> listener) {

        if (loadContext == null || loadContext.getType() == null) {

            if (listener != null) {
                listener.onLoadFail(loadContext, new IllegalArgumentException("KLoadContext and type cannot be NULL!"));
            }

            return;

        }


        // The memory shortcut needs a listener. With a null listener, as from show(), the call
        // falls through to the scheduled path so the network refresh still happens.
        if (memoryCache.contains(loadContext.getType().name())) {


            T cache = (T) memoryCache.get((loadContext.getType().name()));


            if (cache != null && listener != null) {

                // loaded=true marks the result as cached. dispatch() resets it, and for HOME_DATA
                // the non-null result stops loadHomeData from also delivering the defaults.
                loadContext.setLoaded(true);

                loadContext.setResult(cache);

                listener.onLoadSuccess(loadContext);

                // This runs on the caller's thread, so the network request starts without passing
                // through the scheduler.
                dispatch(loadContext, listener);

                return;

            }

        }


        Runnable runnable = null;


        // Disk reads run on the scheduler thread, and every path through either task ends in
        // dispatch().
        if (diskCache.contains(loadContext.getType().name())) {

            runnable = new Runnable() {

                @Override
                public void run() {

                    T cache = (T) diskCache.get(loadContext.getType().name());

                    if (cache == null) {

                        dispatch(loadContext, listener);

                    } else {

                        if (cache != null) {

                            if (listener != null) {

                                loadContext.setLoaded(true);

                                loadContext.setResult(cache);

                                listener.onLoadSuccess(loadContext);


                            }


                        }

                        dispatch(loadContext, listener);

                    }

                }

            };

        } else {

            runnable = new Runnable() {

                @Override
                public void run() {
                    dispatch(loadContext, listener);
                }

            };

        }


        // priority=true puts the task at the front of the queue, ahead of image loads, which
        // ImageLoader adds at the back.
        LoadScheduler.schedule(loadContext.getType().name(), runnable, true);


    }

    /**
     * Starts the home data load (cache, then network) and the 3-hour refresh.
     */
    public void show() {
        // With a null listener nothing is delivered; the call only refreshes the caches and the
        // quick-access table from the network result.
        load(new LoadContext<com.galvano.browser.home.data.HomeData>(RequestType.HOME_DATA), null);
        startRefreshTimer();
    }

    /**
     * The latest home data: the memory cache, the disk cache, else the bundled defaults.
     */
    public com.galvano.browser.home.data.HomeData getHomeData() {
        com.galvano.browser.home.data.HomeData hd = (com.galvano.browser.home.data.HomeData) memoryCache.get(RequestType.HOME_DATA.name());
        if (hd == null) {
            hd = (com.galvano.browser.home.data.HomeData) diskCache.get(RequestType.HOME_DATA.name());
        }
        // Returns null when no context exists or the asset cannot be read or parsed.
        return hd != null ? hd : loadDefaultHomeData();
    }

    /**
     * Both the first delay and the period are 3 × 60 × 60 × 1000 = 10,800,000 ms, so the first
     * refresh comes three hours after this call.
     */
    public void startRefreshTimer() {

        synchronized (this) {

            if (refreshTimer == null) {

                refreshTimer = new Timer();

                refreshTimer.schedule(refreshTask, 3 * 60 * 60 * 1000, 3 * 60 * 60 * 1000);

            }

        }

    }

    /**
     * Sets loaded to false because what follows is a fresh load. Types without a case here
     * (MUTI_WEATHER, LOCATION, HOME_NEWS, GAME_ADB2) request nothing, and their listener is never
     * called.
     */
    private <T extends Serializable> void dispatch(LoadContext<T> loadContext, LoadListener<T> listener) {

        loadContext.setLoaded(false);

        switch (loadContext.getType()) {

            case HOME_DATA:

                loadHomeData(loadContext, listener);

                break;

            case SEARCH_ENGINE:

                loadSearchEngine(loadContext, listener);

                break;

            case SEARCH_SUGGESTION:

                loadSearchSuggestion(loadContext, listener);

                break;

            default:

                break;

        }

    }

    private <T> void loadSearchEngine(LoadContext<T> loadContext, LoadListener<T> listener) {


    }

    /**
     * The context's file name is the query text and also the group label. The listener is called
     * without a null check, so callers pass one.
     */
    private <T> void loadSearchSuggestion(final LoadContext<T> loadContext, final LoadListener<T> listener) {

        int requestId = networkClient.getSuggestions(loadContext.getFileName(), new SimpleLoadListener<List<String>>() {

            public void onResult(List<String> result) {

                SuggestionGroup group = new SuggestionGroup();
                group.setLabel(loadContext.getFileName());
                group.setKeywords(result);

                loadContext.setResult((T) group);
                listener.onLoadSuccess(loadContext);

            }

            public void onError(Exception e) {

                listener.onLoadFail(loadContext, e);

            }

        });

        synchronized (pendingRequests) {
            pendingRequests.put(loadContext.getType().name(), requestId);
        }

    }

    /**
     * When the context has neither a result nor the loaded flag, the bundled defaults are handed
     * out first, so a caller has something to show while the network runs. The listener can then
     * succeed twice. With a null listener only the fetch and caching happen.
     */
    private <T> void loadHomeData(final LoadContext<T> loadContext, final LoadListener<T> listener) {

        if (listener != null) {

            if (loadContext.getResult() == null && !loadContext.isLoaded()) {

                com.galvano.browser.home.data.HomeData data = loadDefaultHomeData();

                if (data != null) {

                    loadContext.setResult((T) data);
                    listener.onLoadSuccess(loadContext);

                }

            }

        }

        int requestId = networkClient.getHomeData(new SimpleLoadListener<com.galvano.browser.home.data.HomeData>() {

            @Override
            public void onResult(com.galvano.browser.home.data.HomeData data) {

                // The data is merged and cached before the quick-access insert and the listener
                // call, so the caches already hold it when the listener runs.
                cacheHomeData(data);

                // The sites reach the home grid through the quick-access table.
                DataManager.getInstance().getQuickAccessProvider().insertItems(data);

                loadContext.setResult((T) data);

                if (listener != null) {
                    listener.onLoadSuccess(loadContext);
                }

            }

            @Override
            public void onError(Exception e) {
                if (listener != null) {
                    listener.onLoadFail(loadContext, new IOException());
                }
            }

        });

        synchronized (pendingRequests) {
            pendingRequests.put(loadContext.getType().name(), requestId);
        }

    }

    /**
     * Stores data under HOME_DATA in both caches, first filling a null or empty list from the
     * freshest older copy. Each list starts from the asset defaults. It switches to the disk copy,
     * then the memory copy, only when that copy's counter is strictly greater and its list is
     * non-empty: getPageSize for sub-entries, getTotalCount for entries. Example: defaults 3, disk
     * 5, memory 4 gives the disk list, since 5 > 3 but 4 is not > 5, and the counter becomes 5.
     */
    private void cacheHomeData(com.galvano.browser.home.data.HomeData data) {

        if(data == null)
            return;

        List<com.galvano.browser.home.data.RankedHomeEntry> rankedEntryList = data.getSubEntries();

        List<com.galvano.browser.home.data.HomeEntry> entryList = data.getEntries();

        if (rankedEntryList == null || rankedEntryList.size() == 0 || entryList == null || entryList.size() == 0) {

            com.galvano.browser.home.data.HomeData dk = (com.galvano.browser.home.data.HomeData) diskCache.get(RequestType.HOME_DATA.name());

            com.galvano.browser.home.data.HomeData mk = (com.galvano.browser.home.data.HomeData) memoryCache.get(RequestType.HOME_DATA.name());

            com.galvano.browser.home.data.HomeData df = loadDefaultHomeData();

            if (rankedEntryList == null || rankedEntryList.size() == 0) {


                List<com.galvano.browser.home.data.RankedHomeEntry> list = df.getSubEntries();

                int version = df.getPageSize();

                if (dk != null) {

                    if (dk.getPageSize() > version && dk.getSubEntries() != null && dk.getSubEntries().size() > 0) {

                        list = dk.getSubEntries();

                        version = dk.getPageSize();

                    }

                }


                if (mk != null) {

                    if (mk.getPageSize() > version && mk.getSubEntries() != null && mk.getSubEntries().size() > 0) {

                        list = mk.getSubEntries();

                        version = mk.getPageSize();

                    }

                }

                // The counter is copied with the list, so a later merge compares against the
                // version actually stored.
                data.setSubEntries(list);

                data.setPageSize(version);

            }

            if (entryList == null || entryList.size() == 0) {


                List<com.galvano.browser.home.data.HomeEntry> list = df.getEntries();

                int version = df.getTotalCount();

                if (dk != null) {

                    if (dk.getTotalCount() > version && dk.getEntries() != null && dk.getEntries().size() > 0) {

                        list = dk.getEntries();

                        version = dk.getTotalCount();

                    }

                }


                if (mk != null) {

                    if (mk.getTotalCount() > version && mk.getEntries() != null && mk.getEntries().size() > 0) {

                        list = mk.getEntries();

                        version = mk.getTotalCount();

                    }

                }

                data.setEntries(list);

                data.setTotalCount(version);

            }

        }


        memoryCache.put(RequestType.HOME_DATA.name(), data);

        diskCache.put(RequestType.HOME_DATA.name(), data);

    }

    /**
     * Reads the bundled JSON asset line by line and joins it without line breaks, since readLine
     * drops them, then parses it. Returns null when no application context exists or when reading
     * or parsing fails. The reader is closed before the stream.
     */
    private com.galvano.browser.home.data.HomeData loadDefaultHomeData(){

        if(context == null){

            context = BrowserApp.getAppContext();

            if(context == null)
                return null;

        }

        String path = "homedefaultdata/homedata.json";

        StringBuilder builder = new StringBuilder();

        InputStream stream = null;
        BufferedReader reader = null;

        com.galvano.browser.home.data.HomeData data = null;

        try {

            stream = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(stream));

            String line = null;

            while((line = reader.readLine()) != null){

                builder.append(line);

            }

            data = new com.galvano.browser.home.network.parser.HomeMetadataParser().parseHomeData(builder.toString());

        }catch(IOException e){

            e.printStackTrace();

        }catch (IHomeDataParser.ParseException2 e) {

            e.printStackTrace();

        } finally {

            if(reader != null){

                try{
                    reader.close();
                }catch(IOException e){
                    e.printStackTrace();
                }

            }

            if(stream != null){

                try{
                    stream.close();
                }catch(IOException e){
                    e.printStackTrace();
                }

            }

        }

        return data;

    }

}
