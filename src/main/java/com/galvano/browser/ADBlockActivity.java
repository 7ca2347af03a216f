/*
 * Shows the stored blocked-page total, sets the switch to the stored state, and reacts to each
 * toggle. A toggle stores the new state, tells an open browser screen through its event bus and
 * logs a stats event with the opening screen's source.
 */
package com.galvano.browser;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.galvano.browser.downloadstat.AdblockStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.privacy.fast.xpdownloader.R;

import kk.cc.antivirus.privatebrowsing.event.AdBlockStateEvent;

/**
 * Ad-blocking settings: the switch and the count of pages with ads blocked. EXTRA_SOURCE says
 * which screen opened it, for the report.
 */
public class ADBlockActivity extends Activity {
    public static final String EXTRA_SOURCE = "extra_source";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.adblock_screen_title);
        setContentView(R.layout.adblock_activity);
        final BrowserSettings settings = BrowserSettings.getInstance();
        // An intent without the extra reports source 0.
        final int source = getIntent().getIntExtra(EXTRA_SOURCE, 0);

        TextView total = (TextView) findViewById(R.id.adblock_total);
        // The total is read once here and is not updated while the screen is open.
        total.setText(getString(R.string.adblock_total_format, settings.getAdblockTotal()));

        Switch adblockSwitch = (Switch) findViewById(R.id.adblock_switch);
        adblockSwitch.setChecked(settings.isAdblockOpen());
        adblockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setAdblockOpen(isChecked);
                BrowserActivity browser = BrowserActivity.getInstance();
                // Without a browser screen or its controller, only the setting is stored and no
                // event is posted.
                if (browser != null && browser.getMainController() != null) {
                    browser.getMainController().getEventBus().post(new AdBlockStateEvent(isChecked));
                }
                // Turning on logs adblockCodeOne and turning off logs adblockCodeTwo, each with
                // the total at the moment of the toggle.
                AdblockStats.logAdblock(isChecked ? AdblockStats.adblockCodeOne : AdblockStats.adblockCodeTwo,
                        source, settings.getAdblockTotal(), 0, "");
            }
        });
    }
}
