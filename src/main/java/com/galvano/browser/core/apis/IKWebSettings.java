/*
 * Engine-neutral web view settings that callers use instead of the platform settings class. It
 * covers toggles for scripting, storage, zoom, file access, images and multiple windows, along
 * with font and text sizing, cache and database paths, and the user-agent string. Two enums define
 * the layout and plugin modes.
 */
package com.galvano.browser.core.apis;

import android.content.Context;

public interface IKWebSettings {

    /**
     * Of the four feature switches starting here, only JavaScript has a matching getter, so the
     * others cannot be read back through this interface.
     */
    void setJavaScriptEnabled(final boolean flag);
    void setAppCacheEnabled(final boolean flag);
    void setDatabaseEnabled(final boolean flag);
    void setDomStorageEnabled(final boolean flag);
    boolean isJavaScriptEnabled();

    /**
     * Get the user agent's string.
     * @return The user agent's string.
     */
    String getUserAgentString();

    /**
     * Sets the WebView's user-agent string.
     * @param userAgent the user agent's string.
     */
    void setUserAgent(final String userAgent);

    void setLoadWithOverviewMode(final boolean overview);

    void setSaveFormData(final boolean save);
    void setBuiltInZoomControls(final boolean enabled);

    void setDisplayZoomControls(final boolean visible);

    void setDatabasePath(final String databasePath);

    String getDatabasePath();

    void setMinimumFontSize(int minimumFontSize);

    void setMinimumLogicalFontSize(int minimumLogicalFontSize);

    void setTextZoom(int textZoom);

    void setSupportMultipleWindows(boolean support) ;

    void setUseWideViewPort(boolean use);

    /**
     * Takes this interface's own LayoutAlgorithm enum, so callers never name the platform one.
     */
    void setLayoutAlgorithm(final LayoutAlgorithm l);

    void setPluginState(final PluginState state);

    void setDefaultTextEncoding(String defaultTextEncoding);

    void setStandardFontFamily(String standardFontFamily) ;

    void setDefaultFixedFontSize(int size);

    void setDefaultFontSize(int defaultFontSize);

    void setJavaScriptCanOpenWindowsAutomatically(final boolean flag);

    void setCacheMode(final int mode);
    void setGeolocationEnabled(final boolean flag);
    String getDefaultUserAgent(Context context);
    void setAllowFileAccess(final boolean allow);

    void setLoadsImagesAutomatically(final boolean loadImages);

    /**
     * Unlike the database path, the app cache path has a setter only.
     */
    void setAppCachePath(final String appCachePath);

    void setAppCacheMaxSize(final long appCacheMaxSize);

    void setGeolocationDatabasePath(final String databasePath);

    void setAllowFileAccessFromFileURLs(final boolean flag);

    void setUseTextureView(final boolean use);

    String getDefaultTextEncodingName();

    public enum LayoutAlgorithm {
        NORMAL,
        @Deprecated
        SINGLE_COLUMN,
        NARROW_COLUMNS,
    }

    /**
     * Passed to setPluginState, which accepts only this enum.
     */
    public enum PluginState {
        /**
         * Plugins are ON.
         */
        ON,
        /**
         * Plugins are turned ON on demand.
         */
        ON_DEMAND,
        /**
         * Plugins are OFF.
         */
        OFF,
    }
}
