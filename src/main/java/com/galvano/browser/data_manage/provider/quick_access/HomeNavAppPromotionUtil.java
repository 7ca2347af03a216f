/*
 * Manages a single app-promotion tile among the quick-access home sites. refreshPromotion decides
 * from AppSettings and an installed-app check whether the tile should show. If not, it deletes the
 * row by the promotion URL. If so, and the title changed or a newer version is configured, it
 * loads the promotion image through ImageLoader. PromotionLoadListener builds a HomeSite of kind
 * "app_promotion" from the settings and bitmap and delivers it on the UI thread.
 * PromotionInsertHandler then moves to handler thread 2, updates or inserts the row, and records
 * the version as shown in PrefsHelper, which later refreshes compare against.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.dralelix.support.base.StringUtils;
import com.galvano.browser.AppSettings;
import com.galvano.browser.KApplication;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.downloadstat.PromotionStats;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.LoadContext;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.home.data.HomeSite;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.ClipboardUtil;
import com.galvano.browser.utils.ColorUtil;
import com.galvano.browser.utils.PrefsHelper;

import java.util.List;

import org.chromium.base.ThreadUtils;

public class HomeNavAppPromotionUtil  {

    private QuickAccessProvider quickAccessProvider;
    private Context appContext;

    /**
     * Captures the quick-access provider and application context once, for the singleton's
     * lifetime.
     */
    private HomeNavAppPromotionUtil() {
        quickAccessProvider = DataManager.getInstance().getQuickAccessProvider();
        appContext = KApplication.getInstance();
    }

    private static HomeNavAppPromotionUtil instance;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    synchronized public static HomeNavAppPromotionUtil getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new HomeNavAppPromotionUtil();
        return instance;
    }

    /**
     * Stats are logged only while the promotion is eligible to show.
     */
    public void reportStatus(byte status) {
        if (shouldShowPromotion()) {
            PromotionStats.logPromotion(status);
        }
    }

    /**
     * Returns -1 when there is no context or the promotion should not show; otherwise the tile's
     * position.
     */
    public int findPromotionIndex(List<HomeSite> sites) {
        if (appContext == null || !shouldShowPromotion()) {
            return -1;
        }
        return indexOfPromotion(sites);
    }

    /**
     * Finds the first site of kind "app_promotion", or -1 for a null, empty or non-matching list,
     * e.g. [news, app_promotion, mail] gives 1.
     */
    public int indexOfPromotion(List<HomeSite> sites) {
        int index = -1;
        if (sites != null && sites.size() != 0) {
            for (int i = 0; i < sites.size(); i++) {
                HomeSite site = sites.get(i);
                if (site != null && "app_promotion".equals(site.kind)) {
                    index = i;
                    break;
                }
            }
            return index;
        } else {
            return index;
        }
    }

    public boolean shouldShowPromotion() {
        AppSettings settings = AppSettings.getInstance();
        // && binds tighter than ||, so a null context yields true. Otherwise the promotion must be
        // enabled and its package not installed.
        return appContext == null || settings.isPromotionEnabled() && !ClipboardUtil.isAppInstalled(appContext, settings.getPromotionPackage());

    }

    public void refreshPromotion() {
        if (appContext == null) {return;}
        AppSettings settings = AppSettings.getInstance();
        boolean shouldShowPromotion = shouldShowPromotion();

        if (!shouldShowPromotion) {
            // Deletes by the promotion URL with removed=false and no callback.
            quickAccessProvider.deleteItem(settings.getPromotionUrl(), false, null);
        } else {
            PrefsHelper prefsHelper = PrefsHelper.getInstance(appContext);
            HomeSite promotionSite = quickAccessProvider.getItem("app_promotion");
            boolean hasPromotionTitle = false;
            // True only when a stored tile has a non-empty title that differs from the configured
            // one.
            if (promotionSite != null && !TextUtils.isEmpty(promotionSite.title) && !promotionSite.title.equals(settings.getPromotionTitle())) {
                hasPromotionTitle = true;
            }

            int currentVersion = settings.getPromotionVersion();
            // Example: shown 3 with configured 5 reloads; shown 3 with configured 3 and an
            // unchanged title does nothing; shown 0 reloads only on a title change.
            int shownVersion = prefsHelper.getShownVersion();
            // Reload when the title changed, a newer version is configured, or nothing was shown yet.
            if (hasPromotionTitle || shownVersion > 0 && currentVersion > 0 && currentVersion > shownVersion) {
                loadPromotionImage(new PromotionInsertHandler(appContext, currentVersion));
            } else if (shownVersion < 0) {
                // A negative shown version loads the tile regardless of the configured version.
                loadPromotionImage(new PromotionInsertHandler(appContext, currentVersion));
            }

        }
    }

    /**
     * With no image URL the handler gets null synchronously; otherwise the result arrives later
     * through the listener.
     */
    public void loadPromotionImage(CheckResultHandler handler) {
        String imageUrl = AppSettings.getInstance().getPromotionImageUrl();
        if (StringUtils.isEmpty(imageUrl)) {
            if (handler != null) {
                handler.handleResult(null);
            }
        } else {
            LoadContext<Bitmap> context = new LoadContext<>(imageUrl);
            // The listener keeps the requested URL so it can discard a result loaded for a
            // different URL.
            ImageLoader.getInstance(KApplication.getInstance()).load(context, new HomeNavAppPromotionUtil.PromotionLoadListener(imageUrl, handler));
        }
    }

    private class PromotionLoadListener implements LoadListener<Bitmap> {

        String imageUrl;
        HomeNavAppPromotionUtil.CheckResultHandler resultHandler;
        AppSettings appSettings;

        public PromotionLoadListener(String imageUrl, HomeNavAppPromotionUtil.CheckResultHandler resultHandler) {
            this.imageUrl = imageUrl;
            this.resultHandler = resultHandler;
            this.appSettings = AppSettings.getInstance();
        }

        @Override
        public void onLoadSuccess(LoadContext<Bitmap> loadContext) {
            HomeSite site = null;
            Bitmap result = loadContext.getResult();
            // Needs a non-null bitmap and the same URL, ignoring case; any other outcome delivers
            // null.
            if (result != null && imageUrl.equalsIgnoreCase(loadContext.getUrl())) {

                try {
                    site = new HomeSite();
                    site.title = appSettings.getPromotionTitle();
                    String color = appSettings.getPromotionColor();
                    if (StringUtils.isEmpty(color)) {
                        site.textColor = Color.BLACK;
                    } else {
                        // The configured color string is parsed with Color.BLACK passed as the
                        // fallback.
                        site.textColor = ColorUtil.parseColor(color, Color.BLACK);
                    }

                    site.url = appSettings.getPromotionUrl();
                    site.faviconUrl = imageUrl;
                    site.thumbnail = result;
                    site.kind = "app_promotion";
                } catch (Exception e) {
                    Log.v("err", "e");
                    // Any exception while building the site delivers null instead of a partial
                    // tile.
                    site = null;
                }
                deliverResult(site);
            } else {
                deliverResult(null);
            }
        }

        @Override
        public void onLoadFail(LoadContext<Bitmap> loadContext, Exception arg1) {
            deliverResult(null);
        }

        private void deliverResult(final HomeSite site) {
            // The handler is always invoked on the UI thread, for both success and failure.
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    if (PromotionLoadListener.this.resultHandler != null) {
                        PromotionLoadListener.this.resultHandler.handleResult(site);
                    }

                }
            });
        }
    }

    /**
     * Stores a loaded promotion tile; promotionId is the configured version recorded once the row
     * is saved.
     */
    private class PromotionInsertHandler implements HomeNavAppPromotionUtil.CheckResultHandler<HomeSite> {

        Context context;
        int promotionId;
        PrefsHelper stats;

        public PromotionInsertHandler(Context context, int promotionId) {
            this.context = context;
            this.promotionId = promotionId;
            this.stats = PrefsHelper.getInstance(context);
        }

        @Override
        public void handleResult(final HomeSite site) {
            // A failed load leaves the row and shown version untouched, so a later refresh can try
            // again.
            if (site == null) {
                return;
            }
            // Database work moves off the UI thread to handler thread 2.
            TaskExecutor.post(2, new Runnable() {
                public void run() {
                    insertPromotion(site);
                }
            });

        }

        private void insertPromotion(final HomeSite site) {
            // updateItem runs synchronously here; a positive id means an existing promotion row
            // was updated, otherwise the site is inserted without a home-page notification.
            long updateId = quickAccessProvider.updateItem("app_promotion", site);
            if (updateId > 0L) {
                onPromotionStored(updateId);
            } else {
                // insertItemSilently posts to the provider's handler thread, and the callback
                // fires from there.
                quickAccessProvider.insertItemSilently(site, new QuickAccessProvider.InsertCallback() {
                    @Override
                    public void onInserted(long insertedId) {
                        PromotionInsertHandler.this.onPromotionStored(insertedId);
                    }
                });
            }

        }

        private void onPromotionStored(long id) {
            // Only a positive row id marks the version shown, so a failed store is retried by a
            // later refresh.
            if (id > 0L) {
                stats.setShownVersion(promotionId);
            }

        }
    }

    /**
     * Generic single-result callback used by loadPromotionImage.
     */
    public interface CheckResultHandler<Result> {
        void handleResult(Result result);
    }
}
