/*
 * Exposes HomeItemJsonParser.parseSuggestions through IHomeDataParser, returning at most 10
 * suggestion strings as an Object. Instances are made only through create, because the constructor
 * is private. Null or empty input and malformed JSON both surface as ParseException2.
 */
package com.galvano.browser.home.network.parser;

import com.galvano.browser.home.network.IHomeDataParser;

import java.util.List;

import org.json.JSONException;

public class KeywordListParser implements IHomeDataParser
{

    @Override
    public Object parse(String in) throws ParseException2
    {
        return parseKeywords(in);
    }

    private KeywordListParser()
    {
    }

    public static KeywordListParser create()
    {
        return new KeywordListParser();
    }

    public List<String> parseKeywords(String in) throws ParseException2
    {
        if (in == null || in.equals("")){
            throw new ParseException2("null data");
        }

        try
        {
            return HomeItemJsonParser.parseSuggestions(in);
        }
        catch (JSONException ex)
        {
            throw new ParseException2("data parse error:" + ex.getMessage());
        }
    }

}
