/*
 * Robolectric tests that open SmartDialog through the app's own callers (the download opener, the
 * controller's clear-data command, the quick-site add view) and once directly, then read its views
 * by id and click its buttons as a user would. Each test starts the browser first and then takes
 * the dialog Robolectric recorded as shown last, so the dialog checked is the one the caller
 * built. Where a click's effect passes through the main looper, the looper is idled before dialog
 * state or settings are read. The text helper reads any view of the dialog by id.
 */
package com.galvano.browser.ui.smart.widget;

import static com.galvano.browser.Waiting.startBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.DownloadOpenHelper;
import com.galvano.download_refactor.DownloadInfo;
import com.galvano.toolkit.QuickSiteSelfDefineView;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartDialogTest {

    /** The one-button dialog (type 0), as opening a download stored off the card shows it. */
    @Test
    public void singleButtonDialogShowsTheCallersText() {
        BrowserActivity activity = startBrowser();
        DownloadInfo info = new DownloadInfo();
        // The path points into a folder that is never created here; the call returns false and
        // leaves the single-button dialog as the latest dialog.
        info.path = "/nowhere/clip.mp4";
        assertFalse(DownloadOpenHelper.openDownloadInViewer(activity, false, info, false));
        // The cast fails with ClassCastException if the caller showed some other Dialog class,
        // which makes the wrong kind of dialog fail the test early.
        SmartDialog dialog = (SmartDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.s_download_op_sdcard_faild), text(dialog, R.id.dialog_singlebtn_alert_content));
        assertEquals(activity.getString(R.string.s_general_ok), text(dialog, R.id.dialog_singlebtn));
        // The OK click alone dismisses the dialog: the visibility check follows with no looper
        // idle in between.
        dialog.findViewById(R.id.dialog_singlebtn).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The checkbox dialog (type 3), as the menu's "Clear data" opens it: its texts, the ticks and the button. */
    @Test
    public void clearDataDialogReportsButtonAndTicks() {
        BrowserActivity activity = startBrowser();
        BrowserSettings settings = BrowserSettings.getInstance();
        // With only the cookie setting true beforehand, the later check that checkbox4 starts
        // ticked ties that box to the cookie setting and shows the dialog reads its initial ticks
        // from these settings.
        settings.setClearHistoryRecord(false);
        settings.setClearPageCache(false);
        settings.setClearLocationInfo(false);
        settings.setClearCookie(true);

        // The controller builds and shows the dialog; the test passes only the command code and
        // the menu entry's string id.
        activity.getMainController().executeCommand(21, R.string.menu_clear_usr_data);
        SmartDialog dialog = (SmartDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.setting_clear_user_data), text(dialog, R.id.choice_dialog_alert_content));
        assertEquals(activity.getString(R.string.setting_clear_history), text(dialog, R.id.checkbox1));
        // checkbox5 is hidden in this dialog, so only the lower-numbered boxes are offered here.
        assertEquals(View.GONE, dialog.findViewById(R.id.checkbox5).getVisibility());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox4)).isChecked());
        assertEquals(activity.getString(R.string.setting_cancle), text(dialog, R.id.choice_dialog_left));
        assertEquals(activity.getString(R.string.setting_ok), text(dialog, R.id.choice_dialog_right));

        // OK stays usable only while something is ticked.
        dialog.findViewById(R.id.checkbox4).performClick();
        // After checkbox4 is unticked no box is ticked, so OK is disabled; ticking checkbox1 and
        // then checkbox4 again leaves history and cookie ticked and enables it.
        assertFalse(dialog.findViewById(R.id.choice_dialog_right).isEnabled());
        dialog.findViewById(R.id.checkbox1).performClick();
        dialog.findViewById(R.id.checkbox4).performClick();
        assertTrue(dialog.findViewById(R.id.choice_dialog_right).isEnabled());
        dialog.findViewById(R.id.choice_dialog_right).performClick();
        // Idling runs whatever the OK click posted to the main thread before the dialog and the
        // settings are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // OK saved the ticks as they stood: history and cookie on, page cache still off from the
        // setup.
        assertTrue(settings.isClearHistoryRecord());
        assertFalse(settings.isClearPageCache());
        assertTrue(settings.isClearCookie());

        // Cancel reports another button: nothing is saved.
        activity.getMainController().executeCommand(21, R.string.menu_clear_usr_data);
        SmartDialog again = (SmartDialog) ShadowDialog.getLatestDialog();
        // A tick made here and then cancelled must not reach the settings: page cache is still
        // false at the end.
        again.findViewById(R.id.checkbox2).performClick();
        again.findViewById(R.id.choice_dialog_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
        assertFalse(settings.isClearPageCache());
    }

    /** The two-field dialog (type 10) of "add a site": the caller reads both fields and closes it once they are valid. */
    @Test
    public void addSiteDialogHandsBothFieldsToTheCaller() {
        BrowserActivity activity = startBrowser();
        // Both fields start empty; the dialog this call shows becomes the latest dialog.
        new QuickSiteSelfDefineView(activity).showAddDialog("", "");
        SmartDialog dialog = (SmartDialog) ShadowDialog.getLatestDialog();
        EditText title = dialog.findViewById(R.id.quick_access_add_site_title);
        EditText url = dialog.findViewById(R.id.quick_access_add_site_url);
        assertEquals(activity.getString(R.string.s_dialog_add), text(dialog, R.id.dialog_doublebtn_right));

        // Only the URL is filled, so the Add click keeps the dialog open and writes the
        // empty-title message into its own repeated_toast1 view rather than a system toast.
        url.setText("http://site.example/");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.quicksite_add_title_empty), text(dialog, R.id.repeated_toast1));

        // With both fields filled the caller closes the dialog and confirms with a system toast
        // instead.
        title.setText("My site");
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.quicksite_navigator_added), ShadowToast.getTextOfLatestToast());
    }

    /** A list dialog shows the caller's title and items and reports the row chosen. */
    @Test
    public void listDialogReportsChosenItem() {
        BrowserActivity activity = startBrowser();
        // One-element array so the anonymous listener can write the result; -1 means the listener
        // never ran.
        final int[] chosen = {-1};
        SmartDialog dialog = new SmartDialog(activity);
        dialog.setItemSelectedListener(new SmartDialog.KSmartDialogItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                chosen[0] = index;
            }
        });
        // showByType sets the title and the three items (the last argument is null here); the test
        // still calls safeShow to display it.
        dialog.showByType(5, "Pick one", new String[] {"x", "y", "z"}, null);
        dialog.safeShow();
        assertEquals("Pick one", text(dialog, R.id.dialog_title));
        ListView list = dialog.findViewById(R.id.dialog_choice_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("z", list.getAdapter().getItem(2).toString());

        // performItemClick on position 2 stands in for a tap on row "z"; the listener gets index 2
        // and the dialog dismisses itself.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(2, chosen[0]);
        assertFalse(dialog.isShowing());
    }

    /**
     * Casts to TextView, so an id whose view is not a TextView throws ClassCastException, and an
     * id missing from the dialog gives a NullPointerException.
     */
    private static String text(SmartDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
