/*
 * Builds home-page entries from JSON objects and turns a suggestion reply into a short list of
 * strings. parseItem and parseColoredItem both go through fillItem, which copies the title, the
 * URL and two flags; parseColoredItem then adds a title colour. A key that is missing or JSON null
 * leaves the entry's default for that field.
 */
package com.galvano.browser.home.network.parser;

import android.graphics.Color;
import android.text.TextUtils;

import com.galvano.browser.home.data.HomeEntry;
import com.galvano.browser.home.data.RankedHomeEntry;
import com.galvano.browser.utils.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeItemJsonParser
{
    public static HomeEntry parseItem(JSONObject obj) throws JSONException
    {
        HomeEntry item = new HomeEntry();
        fillItem(obj, item);
        return item;
    }

    private static void fillItem(JSONObject obj, HomeEntry item) throws JSONException
    {
        if(!obj.isNull("title"))
        {
            item.setTitle(obj.getString("title"));
        }

        if(!obj.isNull("url"))
        {
            item.setUrl(obj.getString("url"));
        }

        // The flag may be a number or a boolean: only the number 1 means selected, so 0 or 2 give
        // false. When getInt fails, getBoolean is tried, and a value that is neither makes
        // JSONException leave the method.
        if(!obj.isNull("highlight"))
        {
            try
            {
                item.setSelected((obj.getInt("highlight") == 1));
            }
            catch (Exception e)
            {
                item.setSelected(obj.getBoolean("highlight"));
            }
        }

        // Same number-or-boolean rule as highlight, applied to the enabled state.
        if(!obj.isNull("video"))
        {
            try
            {
                item.setEnabled((obj.getInt("video") == 1));
            }
            catch (Exception e)
            {
                item.setEnabled(obj.getBoolean("video"));
            }
        }
    }

    public static RankedHomeEntry parseColoredItem(JSONObject obj) throws JSONException
    {
        RankedHomeEntry item = new RankedHomeEntry();
        fillItem(obj, item);

        // An empty colour string is skipped, so the entry keeps its default colour; otherwise
        // Color.BLACK is passed to ColorUtil as the default.
        if(!obj.isNull("title_color") && !TextUtils.isEmpty(obj.getString("title_color")))
        {
            int titleColor = ColorUtil.parseColor(obj.getString("title_color"), Color.BLACK);
            item.setTitleColor(titleColor);
        }
        return item;
    }

    public static List<String> parseSuggestions(String data) throws JSONException
    {
        List<String> list = new ArrayList<String>();

        // The reply must be an array whose element at index 1 is an array of strings, e.g. ["qu",
        // ["query","quick"]] gives [query, quick]; only the first 10 are kept.
        JSONArray root = new JSONArray(data);
        JSONArray array = root.getJSONArray(1);
        for(int i = 0; i < array.length(); ++i)
        {
            if(i < 10)
            {
                list.add(array.getString(i));
            }
        }

        return list;
    }

}
