package com.galvano.browser.env;

import android.content.Context;

import java.util.Locale;

/**
 * The current language and country, taken again from the locale by init() when it changes.
 * FILE_NAME is the language/country table the reporter copies from the assets.
 */
public class LanguageCountry {
    public static final String FILE_NAME = "language_country.ini";

    private static LanguageCountry instance;

    private Context context;
    private String language = "";
    private String country = "";

    public static synchronized LanguageCountry getInstance() {
        if (instance == null) {
            instance = new LanguageCountry();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        init();
    }

    public void init() {
        Locale locale = context != null
                ? context.getResources().getConfiguration().locale : Locale.getDefault();
        language = locale.getLanguage();
        country = locale.getCountry();
    }
}
