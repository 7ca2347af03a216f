/*
 * Binds two checkboxes to BrowserSettings flags. setUp finds them and registers this page as their
 * shared listener, then refreshViews copies the stored flags into them. A change is written back
 * to the setting before its side effect runs.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.notification.SearchNotification;
import com.galvano.browser.view.impl.KCheckBox;
import com.galvano.browser.view.impl.KSwitchButton;

/**
 * Advanced page: the search notification and image loading, each mirroring one BrowserSettings
 * flag. The notification is posted or cancelled with its switch; open pages get the image setting
 * at once.
 */
public class ProSettingView extends ToolkitContentView implements KSwitchButton.OnKCheckBoxOnCheckListener {

    private KCheckBox notificationSearchSwitch;
    private KCheckBox loadImagesSwitch;

    public ProSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProSettingView(Context context) {
        super(context);
    }

    @Override
    public void setTitle(Activity ctx) {
        ctx.setTitle(R.string.setting_pro);
    }

    @Override
    public void setUp() {
        // The fields are assigned here, so setUp must precede any refreshViews call.
        notificationSearchSwitch = (KCheckBox) findViewById(R.id.notification_search_switch);
        loadImagesSwitch = (KCheckBox) findViewById(R.id.load_images_switch);
        notificationSearchSwitch.setOnCheckListener(this);
        loadImagesSwitch.setOnCheckListener(this);
        refreshViews();
    }

    @Override
    public void refreshViews() {
        // Reads the current flags each time, so a later call shows changes made elsewhere.
        notificationSearchSwitch.setChecked(BrowserSettings.getInstance().isNotificationSearch());
        loadImagesSwitch.setChecked(BrowserSettings.getInstance().isLoadImages());
    }

    @Override
    public void onCheckChanged(View view, boolean isChecked) {
        // One listener serves both boxes; the view id tells which one changed.
        switch (view.getId()) {
            case R.id.notification_search_switch:
                // The flag is stored before the notification is posted or cancelled.
                BrowserSettings.getInstance().setNotificationSearch(isChecked);
                if (isChecked) {
                    SearchNotification.showSearchNotification();
                } else {
                    SearchNotification.cancelSearchNotification();
                }
                break;
            case R.id.load_images_switch:
                BrowserSettings.getInstance().setLoadImages(isChecked);
                // Runs only after the new value is stored, so the reload reads it.
                BrowserSettings.getInstance().reloadWebSettings();
                break;
            // Any other id is ignored.
            default:
                break;
        }
    }
}
