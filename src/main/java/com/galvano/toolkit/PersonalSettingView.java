/*
 * Settings screen for personal data. Four switches mirror BrowserSettings flags for accepting
 * cookies, saving history, clearing history on exit and restoring tabs on start, and one button
 * opens the clear-data dialog. setUp binds the views and listeners, and refreshViews then copies
 * the stored values into the switches. Each switch change writes back to BrowserSettings at once
 * and logs a code with "on" or "off". setUp must run before refreshViews or the handlers, since
 * they use the fields it sets.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.clear.ClearDataDialog;
import com.galvano.browser.downloadstat.SettingStats;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.view.impl.KButtonItem;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSwitchButton;

public class PersonalSettingView extends ToolkitContentView implements View.OnClickListener,
        KSwitchButton.OnKCheckBoxOnCheckListener {

    private KCheckBox cookieSwitch;
    private KCheckBox historySwitch;
    private KCheckBox clearHistorySwitch;
    private KCheckBox restoreTabSwitch;
    private KButtonItem clearDataItem;


    public PersonalSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PersonalSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonalSettingView(Context context) {
        super(context);
    }

    @Override
    public void setTitle(Activity ctx) {
        ctx.setTitle(R.string.setting_personal_data_title);
    }

    @Override
    public void setUp() {
        cookieSwitch = (KCheckBox) findViewById(R.id.cookie_switch);
        historySwitch = (KCheckBox) findViewById(R.id.history_switch);
        clearHistorySwitch = (KCheckBox) findViewById(R.id.clear_history_switch);
        restoreTabSwitch = (KCheckBox) findViewById(R.id.restore_tab_switch);
        clearDataItem = (KButtonItem) findViewById(R.id.clear_user_data);

        cookieSwitch.setOnCheckListener(this);
        historySwitch.setOnCheckListener(this);
        clearHistorySwitch.setOnCheckListener(this);
        restoreTabSwitch.setOnCheckListener(this);
        clearDataItem.setOnClickListener(this);

        refreshViews();

        SettingStats.logSettingCategory(20);
    }

    /**
     * Reads the singleton on every call, so calling it again re-syncs the switches after settings
     * change elsewhere, for example after a restore.
     */
    @Override
    public void refreshViews() {
        cookieSwitch.setChecked(BrowserSettings.getInstance().isAcceptCookies());
        historySwitch.setChecked(BrowserSettings.getInstance().isSaveHistory());
        clearHistorySwitch.setChecked(BrowserSettings.getInstance().isClearHistoryOnExit());
        restoreTabSwitch.setChecked(BrowserSettings.getInstance().isRestoreTabOnStart());
    }

    /**
     * Writes the flag first, then logs; views with other ids are ignored.
     */
    @Override
    public void onCheckChanged(View view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.clear_history_switch:
                BrowserSettings.getInstance().setClearHistoryOnExit(isChecked);
                if (isChecked) {
                    SettingStats.logSettingResult(23, "on");
                } else {
                    SettingStats.logSettingResult(23, "off");
                }
                break;
            case R.id.cookie_switch:
                BrowserSettings.getInstance().setAcceptCookies(isChecked);
                if (isChecked) {
                    SettingStats.logSettingResult(21, "on");
                } else {
                    SettingStats.logSettingResult(21, "off");
                }
                break;
            case R.id.history_switch:
                BrowserSettings.getInstance().setSaveHistory(isChecked);
                if (isChecked) {
                    SettingStats.logSettingResult(22, "on");
                } else {
                    SettingStats.logSettingResult(22, "off");
                }
                break;
            case R.id.restore_tab_switch:
                BrowserSettings.getInstance().setRestoreTabOnStart(isChecked);
                if (isChecked) {
                    SettingStats.logSettingResult(24, "on");
                } else {
                    SettingStats.logSettingResult(24, "off");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the clear-data item is handled; it opens the dialog and logs the press.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_user_data:
                ClearDataDialog.showClearDialog(getContext(), false);
                SettingStats.logSettingResult(26, "");
                break;
            default:
                break;
        }
    }
}
