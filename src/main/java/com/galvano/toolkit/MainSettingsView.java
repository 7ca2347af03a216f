/*
 * Settings screen hosted in an Activity. setUp looks up the items in this view, routes their
 * clicks to onClick, shows the current search engine and logs a category code; refreshViews and
 * onClick use the fields it assigns, so it must run first. A click swaps the activity's content to
 * a sub-settings layout, or opens the search-engine chooser, the restore-defaults dialog or the
 * rate page, then logs a result code. Settings are read and written through the BrowserSettings
 * singleton.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.SettingStats;
import com.galvano.browser.env.AppEnvConstants;
import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.screen.controller.ChoiceSearchEngineController;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.utils.AppLaunchUtil;
import com.galvano.browser.view.impl.KActivitySpinner;
import com.galvano.browser.view.impl.KButtonItem;
import com.galvano.browser.view.impl.KCheckBox;

public class MainSettingsView extends ToolkitContentView implements View.OnClickListener {

    private KButtonItem searchEngineItem;
    private KCheckBox newsCheckBox;
    private KButtonItem restoreItem;
    private KActivitySpinner proSpinner;

    private KActivitySpinner privacySpinner;
    private KActivitySpinner downloadSpinner;
    private KActivitySpinner personalDataSpinner;
    private KButtonItem rateUsItem;
    private KButtonItem feedbackItem;
    private KActivitySpinner aboutSpinner;

    public MainSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainSettingsView(Context context) {
        super(context);
    }

    @Override
    public void setTitle(Activity ctx) {
        ctx.setTitle(R.string.main_setting);
    }

    @Override
    public void setUp() {
        searchEngineItem = (KButtonItem) findViewById(R.id.se_select);
        personalDataSpinner = (KActivitySpinner) findViewById(R.id.personal_data);
        proSpinner = (KActivitySpinner) findViewById(R.id.setting_pro);
        privacySpinner = (KActivitySpinner) findViewById(R.id.setting_privacy);
        downloadSpinner = (KActivitySpinner) findViewById(R.id.setting_download_settings);
        newsCheckBox = (KCheckBox) findViewById(R.id.setting_news_notification);

        restoreItem = (KButtonItem) findViewById(R.id.restore_setting);
        // Fresh params carry no RelativeLayout rules, so the restore item's label is sized to its
        // text and loses any alignment from the layout file.
        RelativeLayout.LayoutParams restorePa = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        restoreItem.findViewById(R.id.name).setLayoutParams(restorePa);

        rateUsItem = (KButtonItem) findViewById(R.id.setting_rate_us);
        feedbackItem = (KButtonItem) findViewById(R.id.setting_feedback);
        aboutSpinner = (KActivitySpinner) findViewById(R.id.setting_about);

        searchEngineItem.setOnClickListener(this);
        personalDataSpinner.setOnClickListener(this);
        proSpinner.setOnClickListener(this);
        privacySpinner.setOnClickListener(this);
        rateUsItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        aboutSpinner.setOnClickListener(this);
        restoreItem.setOnClickListener(this);
        downloadSpinner.setOnClickListener(this);

        refreshViews();
        // Making the view focusable lets it take focus and so receive key events.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        SettingStats.logSettingCategory(100);
    }

    @Override
    public void onReleaseViews() {
        super.onReleaseViews();
    }

    /**
     * Resolves the stored engine name to an engine; the label changes only when one is found with
     * a non-empty short name, otherwise it keeps its old text. It then marks the settings
     * initialized, which clearBrowsingData checks.
     */
    @Override
    public void refreshViews() {
        String searchEngine = BrowserSettings.getInstance().getSearchEngineName();
        SearchEngine mCurSE = SearchEngineRepository.getSearchEngine(mContext, searchEngine);
        if (mCurSE != null && !TextUtils.isEmpty(mCurSE.getShortName())) {
            searchEngineItem.setContent(mCurSE.getShortName());
        }
        BrowserSettings.getInstance().setInitialized(true);
    }


    /**
     * Reloads web settings and cookie settings only once the settings are marked initialized,
     * which refreshViews does.
     */
    @Override
    public void clearBrowsingData() {
        BrowserSettings browserSettings = BrowserSettings.getInstance();
        if (browserSettings.isInitialized()) {
            browserSettings.reloadWebSettings();
            browserSettings.applyCookieSettings();
        }
    }

    @Override
    public void resetAppState() {
        AppLaunchUtil.reset();
    }

    /**
     * Casts the context to Activity, so this view must live in an Activity. Each setContentView
     * replaces the activity's whole content, which takes this view off the screen.
     */
    @Override
    public void onClick(View view) {
        Activity ctx = (Activity) getContext();
        switch (view.getId()) {
            case R.id.personal_data:
                ctx.setContentView(R.layout.setting_personal_activity);
                SettingStats.logSettingResult(20, "");
                break;

            case R.id.restore_setting:
                restoreDefaultSettings();
                SettingStats.logSettingResult(10, "");
                break;

            // The chooser's callback writes the chosen engine text into the item's label; the
            // other arguments are passed to the chooser as they are.
            case R.id.se_select:
                ChoiceSearchEngineController.show(getContext(),
                        new ChoiceSearchEngineController.SearchEngineChangeListener() {
                            @Override
                            public void onChange(String text, int viewId) {
                                searchEngineItem.setContent(text);
                            }
                        }, searchEngineItem, 0, -50, true, true, (byte) 2);
                SettingStats.logSettingResult(3, "");
                break;

            case R.id.setting_about:
                ctx.setContentView(R.layout.setting_about_activity);
                SettingStats.logSettingResult(9, "");
                break;

            case R.id.setting_download_settings:
                ctx.setContentView(R.layout.setting_download_activity);
                SettingStats.logSettingResult(60, "");
                break;

            case R.id.setting_feedback:
                ctx.setContentView(R.layout.feedback_layout);
                SettingStats.logSettingResult(8, "");
                break;

            case R.id.setting_privacy:
                ctx.setContentView(R.layout.setting_privacy_activity);
                SettingStats.logSettingResult(30, "");
                break;

            case R.id.setting_pro:
                ctx.setContentView(R.layout.setting_pro_activity);
                SettingStats.logSettingResult(50, "");
                break;

            // Resets the launch state, opens the rate page with the application context and turns
            // off the rate-tips flag.
            case R.id.setting_rate_us:
                this.resetAppState();
                AppLaunchUtil.openRatePage(getContext().getApplicationContext(), AppEnvConstants.RATE_PAGE);
                BrowserSettings.getInstance().setGpRateTips(false);
                SettingStats.logSettingResult(7, "");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a two-button dialog with OK and Cancel. The listener is attached before safeShow, so a
     * button press is never missed.
     */
    public void restoreDefaultSettings() {
        final Context context = getContext();
        SmartDialog restoreDialog = new SmartDialog(context);
        restoreDialog.showByType(1, context.getString(R.string.setting_pro_restore_default),
                null, new String[]{context.getString(R.string.ok), context.getString(R.string.cancel)});
        restoreDialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onButtonResult(int result, boolean[] checkBoxSelect) {
                // first button confirms the restore
                if (result == 0) {
                    // commit writes the two flags back to false synchronously before the settings
                    // reset, and refreshViews then updates the engine label to match.
                    SharedPreferences settings = ((Activity) context).getSharedPreferences("stateInfo", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("ClearHistory", false);
                    editor.putBoolean("NotAsk", false);
                    editor.commit();

                    BrowserSettings.getInstance().resetSettings();
                    refreshViews();
                }
            }
        });
        restoreDialog.safeShow();
    }

    /**
     * Logs the same category code that setUp logs.
     */
    @Override
    public void onResumeReport() {
        SettingStats.logSettingCategory(100);
    }
}
