package com.galvano.browser.data_manage.manager.update;

/**
 * Interface invoked by {@link UpdateManager} when a new update request to be handled.
 */
public interface IUpdateHandler {
    /**
     * Indexed by update type. A type's name keys its preferences, its file directory and its
     * stored version setting. Index 0 is reserved.
     */
    String[] TYPE_NAMES = {
            "reserve",
            "search_engine", "quick_access", "recommend", "preferences", "keyword_sensitive",
            "night_mode", "hot_sites", "webappicon_js", "addshortcut_opt", "count",
    };

    void setVersion(String version);
    String getVersion();
    int getType();

    void execute();

    void applyUpdate(String version, String data);

    void notifyVersionFound();
}
