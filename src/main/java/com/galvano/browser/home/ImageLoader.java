package com.galvano.browser.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galvano.browser.home.network.HomeNetworkManager;

import java.io.IOException;
import java.util.HashMap;

public class ImageLoader {

    private static ImageLoader instance;

    private Context context = null;

    private HomeNetworkManager requestService = null;

    private com.galvano.browser.home.cache.ObjectCache memoryCache = null;

    private com.galvano.browser.home.cache.BitmapCache diskCache = null;

    private com.galvano.browser.home.cache.CacheStore fileCache = null;

    private HashMap<String, Integer> pendingRequests = null;

    /**
     * Only the context from the first call is used; later calls return the existing loader.
     */
    public static synchronized ImageLoader getInstance(Context context) {

        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;

    }

    private ImageLoader(Context context) {

        if (this.context == null) {
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an Activity.
            this.context = context.getApplicationContext();
        }

        if (requestService == null) {
            requestService = new HomeNetworkManager();
            requestService.init();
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

    }

    /**
     * Returns null for a URL that is in neither cache and is not an asset, or whose asset fails to
     * load. Unlike load(), it does not copy hits into memory.
     */
    public Bitmap getBitmap(String url) {

        if (memoryCache.contains(url)) {
            return (Bitmap) memoryCache.get(url);
        }

        if (diskCache.contains(url)) {
            return (Bitmap) diskCache.get(url);
        }

        if (url.startsWith("assets://")) {

            Bitmap bitmap = null;

            try {

                bitmap = com.galvano.browser.utils.AssetUtils.loadBitmap(context, url.replace("assets://", ""));

            } catch (IOException e) {
                e.printStackTrace();
            }

            return bitmap;

        }

        return null;

    }

    public void load(final LoadContext<Bitmap> loadContext, final LoadListener<Bitmap> listener) {

        // Memory hits are delivered on the caller's thread without queueing.
        if (memoryCache.contains(loadContext.getUrl())) {

            Bitmap cache = (Bitmap) memoryCache.get(loadContext.getUrl());

            if (cache != null) {

                loadContext.setResult(cache);

                if (listener != null) {
                    listener.onLoadSuccess(loadContext);
                }

                return;

            }

        }

        Runnable task = new Runnable() {

            @Override
            public void run() {

                if (diskCache.contains(loadContext.getUrl())) {

                    Bitmap cache = (Bitmap) diskCache.get(loadContext.getUrl());

                    if (cache != null) {

                        // Disk hits are copied to memory so the next load() answers synchronously.
                        memoryCache.put(loadContext.getUrl(), cache);

                        loadContext.setResult(cache);

                        if (listener != null) {
                            listener.onLoadSuccess(loadContext);
                        }

                    } else if (cache == null) {
                        loadFromAssets(loadContext, listener);
                    }
                } else {

                    loadFromAssets(loadContext, listener);

                }

            }
        };
        // priority=false appends to the tail, so image loads wait behind HomeManager's priority
        // tasks.
        LoadScheduler.schedule(loadContext.getUrl(), task, false);

    }

    /**
     * Asset URLs are decoded here, and a null bitmap is reported as a failure; any other URL goes
     * to the network.
     */
    private void loadFromAssets(final LoadContext<Bitmap> loadContext, final LoadListener<Bitmap> listener) {

        if (loadContext.getUrl().startsWith("assets://")) {

            try {

                Bitmap bitmap = com.galvano.browser.utils.AssetUtils.loadBitmap(context, loadContext.getUrl().replace("assets://", ""));

                if (bitmap != null) {

                    memoryCache.put(loadContext.getUrl(), bitmap);
                    loadContext.setResult(bitmap);

                    if (listener != null) {
                        listener.onLoadSuccess(loadContext);
                    }

                } else {
                    if (listener != null) {
                        listener.onLoadFail(loadContext, new Exception("Asset not found"));
                    }
                }

            } catch (IOException e) {
                if (listener != null)
                    listener.onLoadFail(loadContext, e);
            } catch (Exception e) {
                if (listener != null)
                    listener.onLoadFail(loadContext, e);
            }

        } else {

            loadFromNetwork(loadContext, listener);

        }

    }

    /**
     * Returns without calling the listener when the context is null or the URL is empty. The
     * request starts and its id is stored under one lock. A callback finishing on another thread
     * therefore waits for that lock and cannot remove the entry before it is added.
     */
    private void loadFromNetwork(final LoadContext<Bitmap> loadContext, final LoadListener<Bitmap> listener) {

        if (loadContext == null) {
            return;
        }

        final String url = loadContext.getUrl();

        if (TextUtils.isEmpty(url)) {
            return;
        }

        synchronized (pendingRequests) {

        int requestId = requestService.downloadBinary(url, new SimpleLoadListener<byte[]>() {

            @Override
            public void onResult(byte[] data) {

                try {

                    Bitmap bt = null;

                    bt = BitmapFactory.decodeByteArray(data, 0, data.length);

                    if (bt != null) {

                        loadContext.setResult(bt);

                        // The listener is notified before the bitmap is written to the caches.
                        if (listener != null)
                            listener.onLoadSuccess(loadContext);

                        diskCache.put(url, bt);

                        memoryCache.put(url, bt);

                    } else {

                        if (listener != null) {
                            listener.onLoadFail(loadContext, new Exception("Decode failed"));
                        }

                    }

                } catch (OutOfMemoryError err) {

                    // Running out of memory clears the memory cache to free bitmaps, and the load
                    // is reported as failed.
                    memoryCache.clear();

                    if (listener != null) {
                        listener.onLoadFail(loadContext, new Exception(err));
                    }

                }

                synchronized (pendingRequests) {
                    pendingRequests.remove(url);
                }

            }

            @Override
            public void onError(Exception e) {

                if (listener != null) {
                    listener.onLoadFail(loadContext, e);
                }

                synchronized (pendingRequests) {
                    pendingRequests.remove(url);
                }

            }

        });

            pendingRequests.put(url, requestId);
        }

    }

    /**
     * A task still waiting in the scheduler is removed. Only when none is queued is the stored
     * network request, if any, cancelled.
     */
    public void cancel(String url) {

        boolean result = LoadScheduler.cancel(url);

        if (!result) {

            synchronized (pendingRequests) {

                Integer requestId = pendingRequests.get(url);

                if (requestId != null) {
                    requestService.cancel(requestId);
                }

                pendingRequests.remove(url);

            }

        }

    }

    public static synchronized void releaseAll() {

        if (instance != null)
            instance.release();

    }

    /**
     * Clearing the static instance makes the next getInstance() build a fresh loader.
     */
    public void release() {

        if (requestService != null) {
            requestService.release();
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

        context = null;
        instance = null;

    }

}
