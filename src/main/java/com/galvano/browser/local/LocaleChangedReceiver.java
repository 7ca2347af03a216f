package com.galvano.browser.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvano.browser.env.LanguageCountry;

/**
 * Registered for LOCALE_CHANGED and TIMEZONE_CHANGED; takes the language and country again.
 */
public class LocaleChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LanguageCountry.getInstance().init(context);
    }
}
