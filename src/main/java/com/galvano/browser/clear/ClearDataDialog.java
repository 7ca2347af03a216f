/*
 * Shows a four-checkbox dialog for clearing browsing data, preselected from the saved choices in
 * BrowserSettings. When the listener reports button 0 with a result array of at least six entries,
 * the first four checks are passed to applyClear. applyClear saves them as the new defaults and
 * runs the matching clear operations. The clearing either runs immediately and is followed by a
 * toast, or is posted to the main controller's handler.
 */
package com.galvano.browser.clear;

import android.content.Context;
import android.widget.Toast;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.ui.smart.widget.SmartDialog;

/**
 * 清除数据对话框.
 */
public class ClearDataDialog {

        /**
         * Flags are stored before any clearing, so the next dialog opens with these choices. The
         * parameter clearCache is saved as the cookie flag and triggers clearCookies, while
         * clearPBHistroy drives clearCache.
         */
        private static void applyClear(boolean clearHistroy, boolean clearPBHistroy, boolean clearLocation, boolean clearCache) {
            BrowserSettings.getInstance().setClearHistoryRecord(clearHistroy);
            BrowserSettings.getInstance().setClearPageCache(clearPBHistroy);
            BrowserSettings.getInstance().setClearLocationInfo(clearLocation);
            BrowserSettings.getInstance().setClearCookie(clearCache);

            BrowserSettings browserSetting = BrowserSettings.getInstance();
            if (clearHistroy) {
                browserSetting.clearBrowsingData();
            }
            if (clearPBHistroy) {
                browserSetting.clearCache();
            }
            // The location option clears the WebView cache, not a separate location store.
            if (clearLocation) {
                //清除地址信息
                browserSetting.clearWebViewCache();
            }
            if (clearCache) {
                browserSetting.clearCookies();
            }
        }

    public static void showClearDialog(Context context, final boolean postToController) {
        // Order must match checkLabels (history, page cache, location, cookie), so index i of both
        // arrays describes the same box.
        final boolean[] checkedStates = new boolean[] {
                BrowserSettings.getInstance().isClearHistoryRecord(),
                BrowserSettings.getInstance().isClearPageCache(),
                BrowserSettings.getInstance().isClearLocationInfo(),
                BrowserSettings.getInstance().isClearCookie()
        };
        final SmartDialog dialog = new SmartDialog(context);
        int type = 3;
        String title = context.getString(R.string.setting_clear_user_data);
        String[] checkLabels = new String[] {
                context.getString(R.string.setting_clear_history),
                context.getString(R.string.setting_clear_cache),
                context.getString(R.string.setting_clear_location),
                context.getString(R.string.setting_clear_cookie)
        };
        String[] btnLables = new String[] {
                context.getString(R.string.setting_cancle),
                context.getString(R.string.setting_ok)
        };
        dialog.showByType(type, title, checkLabels, btnLables);

        dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {

            @Override
            public void onButtonResult(int which, boolean[] checkBoxResult) {
                // A null array, or one shorter than six entries, ends here without clearing, even
                // though only indices 0–3 are read.
                if (checkBoxResult == null || checkBoxResult.length < 6)
                    return;

                if (which == 0) {
                    final boolean clearHistory = checkBoxResult[0];
                    final boolean clearCache = checkBoxResult[1];
                    final boolean locationInfo = checkBoxResult[2];
                    final boolean cleanPrivacy = checkBoxResult[3];

                    // Posted work runs later on the controller's handler and shows no toast;
                    // otherwise clearing runs on the listener's thread before the toast.
                    if (postToController) {
                        Runnable tasks = new Runnable() {
                            @Override
                            public void run() {
                                applyClear(clearHistory, clearCache, locationInfo, cleanPrivacy);
                            }
                        };
                        BrowserActivity.getInstance().getMainController().getHandler().post(tasks);
                    } else {
                        applyClear(clearHistory, clearCache, locationInfo, cleanPrivacy);

                        Toast mToast = Toast.makeText(KApplication.getInstance(), 
                                R.string.pb_toast_data_cleaned_hint, Toast.LENGTH_SHORT);
                        mToast.show();
                       }
                }
            }
        });
        dialog.setCheckStateSync(true);
        // Restores the saved choices on the boxes built by showByType above.
        dialog.setCheckedStates(checkedStates, false);
        dialog.safeShow();
    }
}
