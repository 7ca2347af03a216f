package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.env.AppInfo;
import com.galvano.browser.screen.BrowserActivity;

/**
 * About page: the app's name and version, and the community row, which the browser opens in a new
 * tab.
 */
public class AboutSettingView extends ToolkitContentView implements View.OnClickListener {

    public AboutSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AboutSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutSettingView(Context context) {
        super(context);
    }

    @Override
    public void setTitle(Activity ctx) {
        ctx.setTitle(R.string.setting_about);
    }

    @Override
    public void setUp() {
        TextView versionText = (TextView) findViewById(R.id.setting_about_version);
        versionText.setText(mContext.getString(R.string.setting_about_version,
                mContext.getString(R.string.app_name), AppInfo.getVersionName()));
        findViewById(R.id.setting_about_our_facebook).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The browser handles the row as it does the menu item of the same name; this screen then
        // closes so the opened tab shows.
        if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null) {
            BrowserActivity.getInstance().getMainController().executeCommand(21, R.string.setting_about_our_facebook);
            ((Activity) getContext()).finish();
        }
    }
}
