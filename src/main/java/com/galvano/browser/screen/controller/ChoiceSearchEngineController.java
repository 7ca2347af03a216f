/*
 * Shows a popup of the search engines from SearchEngineRepository with the default one
 * preselected. On a pick it stores the engine name in BrowserSettings, tells the optional listener
 * and logs statistics. Every statistics log carries the caller's reportType: action 1 when the
 * popup opens, action 2 on a valid pick, failure code 0 for an out-of-range position, and failure
 * code 3 when the stored name afterwards differs from the pick. Empty or single-entry lists are
 * also reported to ReportGate.
 */
package com.galvano.browser.screen.controller;

import android.content.Context;
import android.view.View;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.data_manage.provider.search_engine.SearchDataProvider;
import com.galvano.browser.downloadstat.ReportGate;
import com.galvano.browser.downloadstat.SearchEngineStats;
import com.galvano.browser.downloadstat.SettingStats;
import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.DimenUtil;

import java.util.ArrayList;
import java.util.List;

public class ChoiceSearchEngineController {

    public static interface SearchEngineChangeListener {
        public void onChange(String engineName, int position);
    }

    /**
     * inView, offsetForDynamicSkinUpdate, dpForExtraVSpace and showAnimation only place and
     * animate the popup through DimenUtil.showPopup; logChange adds a SettingStats entry under
     * code 3.
     */
    public static void show(Context context,
                            final SearchEngineChangeListener listener,
                            View inView,
                            int offsetForDynamicSkinUpdate,
                            int dpForExtraVSpace,
                            boolean showAnimation,
                            final boolean logChange,
                            final byte reportType) {
        final List<SearchEngine> engineList = SearchEngineRepository.getSearchEngines(context);

        final String[] names = new String[engineList.size()];
        // curId stays 0 when no engine is marked default; with several defaults, the last one
        // wins.
        int curId = 0;
        List<Object> descList = new ArrayList<Object>();
        for (int i = 0; i < engineList.size(); i++) {
            SearchEngine engine = engineList.get(i);
            names[i] = engine.getName();
            descList.add(engine.getNote());
            if (engine.isDefault()) {
                curId = i;
            }
        }

        final String currentEngine = BrowserSettings.getInstance().getSearchEngineName();
        // When the popup opens, the current name is logged as both the old and the new value.
        SearchEngineStats.logSearchEngineChange(reportType, (byte) 1, currentEngine, currentEngine);
        SmartPopupWindow popupMenu = new SmartPopupWindow(context);
        popupMenu.setHeaderStyle(1);
        popupMenu.setItems(null, names, engineList, curId);
        popupMenu.setOnItemSelectedListener(new SmartPopupWindow.KSmartPopupItemSelectedListener() {
            @Override
            public void onItemSelected(int selectedPos) {
                // Positions index names, which follow the repository order; with an empty list
                // every position is rejected.
                if (selectedPos >= 0 && selectedPos < names.length) {
                    SearchEngineStats.logSearchEngineChange(reportType, (byte) 2, currentEngine, names[selectedPos]);
                    BrowserSettings.getInstance().setSearchEngine(names[selectedPos]);
                    BrowserSettings.getInstance().setSearchEngineName(names[selectedPos]);
                    if (listener != null) {
                        listener.onChange(names[selectedPos], selectedPos);
                    }
                    if (logChange) {
                        SettingStats.logSettingResult(3, names[selectedPos]);
                    }
                    // The selected engine did not take effect
                    if (!BrowserSettings.getInstance().getSearchEngineName().equals(names[selectedPos])) {
                        // The failure message records whether BrowserApp's home index was null at
                        // that moment.
                        SearchEngineStats.logSearchEngineFailure((byte) 3, "KBrowserEngine.getInstance().getHomeDataNew()==null?" + (BrowserApp.getInstance().getHomeIndex() == null));
                    }
                } else {
                    SearchEngineStats.logSearchEngineFailure((byte) 0, "selectedPos=" + selectedPos + ", engine_name.length=" + names.length);
                }

            }
        });
        DimenUtil.showPopup(popupMenu, inView, offsetForDynamicSkinUpdate,
                dpForExtraVSpace, showAnimation);
        // These reports run after the popup is shown and cover only list sizes 0 and 1.
        if (engineList.size() == 0) {
            ReportGate.report((byte) 27, "show empty " + SearchDataProvider.getStatus());
        } else if (engineList.size() == 1) {
            ReportGate.report((byte) 27, "show only default " + SearchDataProvider.getStatus());
        }


    }

}
