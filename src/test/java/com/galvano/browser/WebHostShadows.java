/*
 * Robolectric shadows for WebView host APIs that otherwise fail in tests. A test class switches
 * them on through its @Config. The icon database shadow hands out a database that does nothing.
 * The geolocation and storage shadows set a static flag when asked to clear everything. The
 * WebView shadow keeps all of ShadowWebView and adds a count of stopLoading calls.
 */
package com.galvano.browser;

import android.content.ContentResolver;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric shadows, for the tests, of the WebView host APIs Robolectric lacks (they reach
 * WebViewFactory.getProvider() on a device): the icon database, geolocation permissions and web
 * storage record what they are asked; the web view also records stopLoading.
 */
public final class WebHostShadows {
    /**
     * Static and process-wide: a shadow sets each flag, and nothing here sets it back.
     */
    public static boolean storageCleared;
    public static boolean geolocationCleared;

    private WebHostShadows() {
    }

    @Implements(WebIconDatabase.class)
    public static class IconDatabase {
        @Implementation
        protected static WebIconDatabase getInstance() {
            // Every method is overridden to do nothing, so opening, closing and icon requests have
            // no effect.
            return new WebIconDatabase() {
                public void open(String path) {
                }

                public void close() {
                }

                public void removeAllIcons() {
                }

                public void requestIconForPageUrl(String url, IconListener listener) {
                }

                public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
                }

                public void retainIconForPageUrl(String url) {
                }

                public void releaseIconForPageUrl(String url) {
                }
            };
        }
    }

    @Implements(GeolocationPermissions.class)
    public static class Geolocation {
        @Implementation
        protected static GeolocationPermissions getInstance() {
            return new GeolocationPermissions();
        }

        @Implementation
        protected void clearAll() {
            // Records the call in place of clearing real permissions.
            geolocationCleared = true;
        }
    }

    @Implements(WebStorage.class)
    public static class Storage {
        @Implementation
        protected static WebStorage getInstance() {
            return new WebStorage();
        }

        @Implementation
        protected void deleteAllData() {
            // Records the call in place of deleting real data.
            storageCleared = true;
        }
    }

    /**
     * Extending ShadowWebView keeps its recording of loads, history and clients, so tests that
     * install this shadow can still use them.
     */
    @Implements(WebView.class)
    public static class StoppableWebView extends ShadowWebView {
        /**
         * Counts stopLoading calls on this one WebView; it starts at 0 for each new shadow.
         */
        public int stopInvocations;

        @Implementation
        protected void stopLoading() {
            stopInvocations++;
        }
    }
}
