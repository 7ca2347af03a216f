/*
 * Parses the home-page JSON reply into a HomeData. Null or empty input and any non-zero errno are
 * rejected first. Then each block in "metadatas" is dispatched on its data_name: "hotKey" blocks
 * feed the entries through HomeItemJsonParser.parseItem, and "hotKeyOpe" blocks feed the
 * sub-entries through parseColoredItem. Every JSONException, such as a missing errno or version or
 * a non-object element, becomes ParseException2 with the JSON message appended, so a single bad
 * element fails the whole parse.
 */
package com.galvano.browser.home.network.parser;

import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.data.HomeEntry;
import com.galvano.browser.home.data.RankedHomeEntry;
import com.galvano.browser.home.network.IHomeDataParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMetadataParser implements IHomeDataParser
{
    /**
     * Returns the HomeData typed as Object to meet the IHomeDataParser contract.
     */
    @Override
    public Object parse(String in) throws ParseException2
    {
        return parseHomeData(in);
    }

    public HomeData parseHomeData(String in) throws ParseException2
    {
        if (in == null || in.equals("")){
            throw new ParseException2("null data");
        }

        try
        {
            JSONObject root = new JSONObject(in);
            // getInt throws when errno is absent, and the catch below turns that into a parse
            // error.
            int errno = root.getInt("errno");
            if(errno != 0)
            {
                throw new ParseException2("data result error");
            }

            HomeData data = new HomeData();

            if(!root.isNull("metadatas"))
            {
                JSONArray metaArray = root.getJSONArray("metadatas");
                for (int i = 0 ; i < metaArray.length(); ++i)
                {
                    JSONObject metadata = metaArray.getJSONObject(i);
                    // Blocks without data_name, or with a name other than the two handled here,
                    // are skipped.
                    if(!metadata.isNull("data_name"))
                    {
                        String dataName = metadata.getString("data_name");
                        if("hotKey".equals(dataName))
                        {
                            // The block's "version" is stored as the total count; if several
                            // hotKey blocks arrive, the last version wins and the entries from all
                            // of them are appended.
                            data.setTotalCount(metadata.getInt("version"));

                            if(!metadata.isNull("data"))
                            {
                                JSONArray dataArray = metadata.getJSONArray("data");
                                for(int j = 0; j < dataArray.length(); ++j)
                                {
                                    JSONObject obj = dataArray.getJSONObject(j);
                                    HomeEntry entry = HomeItemJsonParser.parseItem(obj);
                                    data.getEntries().add(entry);
                                }
                            }
                        }
                        else if("hotKeyOpe".equals(dataName))
                        {
                            // For hotKeyOpe blocks the "version" field is stored as the page size
                            // instead.
                            data.setPageSize(metadata.getInt("version"));

                            if(!metadata.isNull("data"))
                            {
                                JSONArray dataArray = metadata.getJSONArray("data");
                                for(int j = 0; j < dataArray.length(); ++j)
                                {
                                    JSONObject obj = dataArray.getJSONObject(j);
                                    RankedHomeEntry entry = HomeItemJsonParser.parseColoredItem(obj);
                                    data.getSubEntries().add(entry);
                                }
                            }
                        }
                    }
                }
            }

            return data;
        }
        catch (JSONException ex)
        {
            throw new ParseException2("data parse error:" + ex.getMessage());
        }
    }

}
