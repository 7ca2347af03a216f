/*
 * Privacy settings screen with two switches, do-not-track and sharing usage and crash data, both
 * backed by BrowserSettings. setUp binds the switches, fills them through refreshViews and logs a
 * category code. onCheckChanged writes each change straight back to the settings and logs a code
 * with "on" or "off".
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.SettingStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSwitchButton;

public class PrivacySettingView extends ToolkitContentView implements KSwitchButton.OnKCheckBoxOnCheckListener {

    private KCheckBox doNotTrackSwitch;
    private KCheckBox crashDataSwitch;

    public PrivacySettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PrivacySettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivacySettingView(Context context) {
        super(context);
    }


    @Override
    public void setTitle(Activity ctx) {
        ctx.setTitle(R.string.setting_privacy_category);
    }

    /**
     * Listeners are attached here, so the switches must exist in this view before setUp runs.
     */
    @Override
    public void setUp() {
        doNotTrackSwitch = (KCheckBox) findViewById(R.id.do_not_track);
        crashDataSwitch = (KCheckBox) findViewById(R.id.using_infor_and_crash_data_switch);
        doNotTrackSwitch.setOnCheckListener(this);
        crashDataSwitch.setOnCheckListener(this);
        refreshViews();
        SettingStats.logSettingCategory(30);
    }

    /**
     * Copies the stored values into both switches; calling it again re-syncs them with
     * BrowserSettings.
     */
    @Override
    public void refreshViews() {
        crashDataSwitch.setChecked(BrowserSettings.getInstance().isJoinUserExperience());
        doNotTrackSwitch.setChecked(BrowserSettings.getInstance().isDoNotTrack());
    }

    /**
     * Dispatches on the switch id and ignores any other view.
     */
    @Override
    public void onCheckChanged(View view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.do_not_track:
                BrowserSettings.getInstance().setDoNotTrack(isChecked);
                if (isChecked) {
                    SettingStats.logSettingResult(31, "on");
                } else {
                    SettingStats.logSettingResult(31, "off");
                }
                break;
            case R.id.using_infor_and_crash_data_switch:
                BrowserSettings.getInstance().setJoinUserExperience(isChecked);
                if (isChecked) {
                    SettingStats.logSettingResult(32, "on");
                } else {
                    SettingStats.logSettingResult(32, "off");
                }
                break;
            default:
                break;
        }
    }
}
