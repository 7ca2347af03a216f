package com.galvano.browser.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.model.impl.BrowserSettings;

import java.util.ArrayList;

/**
 * The search of the search widget: the system's web search is asked for words, and its answer
 * becomes the url of the current search engine.
 */
public class SearchWidget {

    public static void startSearch(Activity activity, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the search url for the first words of the result, or null without words
     */
    public static String getSearchUrl(Intent data) {
        if (data == null) {
            return null;
        }
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (results == null || results.isEmpty() || results.get(0) == null) {
            return null;
        }
        SearchEngine engine = BrowserSettings.getInstance().getSearchEngine();
        return engine == null ? null : engine.buildSearchUrl(results.get(0));
    }
}
