/*
 * Builds the list of offered search engines and marks one of them as the default. getSearchEngines
 * copies the search-data provider's engines. When the provider gives null or an empty list, it
 * makes fresh engines from BUILT_IN instead. It then sets each engine's default flag from the
 * settings' search_engine_name, falling back to the first engine. getSearchEngine and
 * buildDefaultEngines each call getSearchEngines again, so every call yields a new list whose
 * flags are reset from the current settings.
 */
package com.galvano.browser.model.impl;

import android.content.Context;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.data.SearchEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The search engines offered: those of the search-engine data when it is loaded, else the built-in
 * list, whose first engine is the settings' fallback (Yahoo). The engine named in the settings is
 * marked as the default.
 */
public class SearchEngineRepository {

    /**
     * Each row holds a name, a short name, a search url with placeholders and a suggest url. An
     * empty suggest url means the engine has none. A row's index becomes the engine's sort order.
     */
    private static final String[][] BUILT_IN = {
            {"Yahoo", "Yahoo", "https://search.yahoo.com/search?p={searchTerms}", ""},
            {"Google", "Google", "https://www.google.com/search?ie={inputEncoding}&source=android-browser&q={searchTerms}",
                    "http://www.google.com/complete/search?output=firefox&hl=en&q={searchTerms}"},
            {"Bing", "Bing", "https://www.bing.com/search?q={searchTerms}", ""},
            {"DuckDuckGo", "DuckDuckGo", "https://duckduckgo.com/?q={searchTerms}", ""},
    };

    public static List<SearchEngine> getSearchEngines(Context context) {
        List<SearchEngine> engines = new ArrayList<SearchEngine>();
        List<SearchEngine> loaded = DataManager.getInstance().getSearchDataProvider().getEngines();
        // The provider's engines go into a new list, so reordering this list leaves the provider's
        // list as it was. The engine objects themselves are shared, though, so setDefault below
        // changes them in place.
        if (loaded != null && !loaded.isEmpty()) {
            engines.addAll(loaded);
        } else {
            for (int i = 0; i < BUILT_IN.length; i++) {
                SearchEngine engine = new SearchEngine();
                engine.setName(BUILT_IN[i][0]);
                engine.setShortName(BUILT_IN[i][1]);
                engine.setSearchUrl(BUILT_IN[i][2]);
                engine.setSuggestUrl(BUILT_IN[i][3]);
                engine.setSortOrder(i);
                engine.setEnabled(true);
                engines.add(engine);
            }
        }
        // Without a settings instance nothing matches, so the first engine becomes the default.
        String selected = BrowserSettings.getInstance() == null ? null
                : BrowserSettings.getInstance().getStringPreference("search_engine_name");
        boolean found = false;
        for (SearchEngine engine : engines) {
            // Only the first engine whose short name or name equals the setting is marked, and
            // every other engine is cleared. Example: on the built-in list with the setting
            // "Google", Yahoo gets false, Google true, and Bing and DuckDuckGo false.
            boolean match = !found && selected != null
                    && (selected.equals(engine.getShortName()) || selected.equals(engine.getName()));
            engine.setDefault(match);
            found |= match;
        }
        // No match, such as a setting that names an engine absent from the loaded data, makes the
        // first engine the default. On the built-in list that engine is Yahoo.
        if (!found && !engines.isEmpty()) {
            engines.get(0).setDefault(true);
        }
        return engines;
    }

    /**
     * The engine with this short name or name, or null.
     */
    public static SearchEngine getSearchEngine(Context context, String name) {
        for (SearchEngine engine : getSearchEngines(context)) {
            if (engine.getShortName().equals(name) || engine.getName().equals(name)) {
                return engine;
            }
        }
        return null;
    }

    /**
     * The engines with the named one first, which makes it HomeIndex's default engine.
     */
    public static List<SearchEngine> buildDefaultEngines(Context context, String name) {
        List<SearchEngine> engines = getSearchEngines(context);
        SearchEngine named = getSearchEngine(context, name);
        // named comes from a second getSearchEngines call, so it is a different object from the
        // list's entry, and the match is by short name. Example: with the name "Bing", index 2
        // moves to the front, giving Bing, Yahoo, Google, DuckDuckGo. An unknown name leaves the
        // order as it was, and the default flags keep their values either way.
        for (int i = 0; named != null && i < engines.size(); i++) {
            if (engines.get(i).getShortName().equals(named.getShortName())) {
                engines.add(0, engines.remove(i));
                break;
            }
        }
        return engines;
    }
}
