/*
 * Tests of SmartPopupWindow as the app uses it: the browser menu opened through the controller,
 * the search-engine chooser, and a popup built directly from string ids. Popups shown by app code
 * are fetched as the application's latest popup window, rows are found by their text or built from
 * the list adapter, and clicks go through performClick or performItemClick. findText walks the
 * content view depth-first to locate a menu row by its label.
 */
package com.galvano.browser.ui.smart.widget;

import static com.galvano.browser.Waiting.startBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.model.impl.SearchEngineRepository;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.screen.controller.ChoiceSearchEngineController;
import com.privacy.fast.xpdownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartPopupWindowTest {

    /**
     * Returns only the popup Robolectric recorded last for the application, so it is called right
     * after the code that shows the popup.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The browser menu: tapping an entry reports it to the controller, which runs it (here the clear-data dialog). */
    @Test
    public void menuPopupReportsChosenEntry() {
        BrowserActivity activity = startBrowser();
        // The test relies on this command showing the browser menu as the latest popup, which the
        // next assertions check.
        activity.getMainController().executeCommand(6);
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        // The row is found by its visible label, so a changed string would leave it null and fail
        // the assertion below.
        View row = findText(popup.getContentView(), activity.getString(R.string.menu_clear_usr_data));
        assertNotNull(row);

        // One tap both dismisses the menu and, through the controller, shows the clear-data
        // dialog, recognised by its message text.
        row.performClick();
        assertFalse(popup.isShowing());
        SmartDialog dialog = (SmartDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.setting_clear_user_data),
                ((TextView) dialog.findViewById(R.id.choice_dialog_alert_content)).getText().toString());
    }

    /**
     * The other two row kinds: the search engine list marks the current engine and its choice
     * becomes the setting; string rows carry their string id, which the file menus switch on.
     */
    @Test
    public void engineListAndStringRowsReportTheirItem() {
        BrowserActivity activity = startBrowser();
        List<SearchEngine> engines = SearchEngineRepository.getSearchEngines(activity);
        // The third engine (index 2) is made current so the checked-row assertion tests a position
        // other than the first.
        BrowserSettings.getInstance().setSearchEngineName(engines.get(2).getShortName());
        final String[] changed = {null};
        ChoiceSearchEngineController.show(activity, new ChoiceSearchEngineController.SearchEngineChangeListener() {
            @Override
            public void onChange(String engineName, int position) {
                changed[0] = engineName + "@" + position;
            }
        }, activity.getWindow().getDecorView(), 0, 0, false, false, (byte) 1);
        PopupWindow popup = latestPopup();
        // The popup's content view is the ListView itself, not a container around it.
        ListView list = (ListView) popup.getContentView();
        assertEquals(2, list.getCheckedItemPosition());

        // The name is read before the click because the listener reports getName while the setting
        // stores getShortName.
        String picked = ((SearchEngine) list.getAdapter().getItem(1)).getName();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertFalse(popup.isShowing());
        // The listener got the display name and the row: picked name plus "@1".
        assertEquals(picked + "@1", changed[0]);
        assertEquals(engines.get(1).getShortName(), BrowserSettings.getInstance().getSearchEngineName());

        final int[] tag = {0};
        // Built directly from string ids; the listener reads the raw id back from the row's
        // R.id.tag_id tag.
        SmartPopupWindow menu = new SmartPopupWindow(activity);
        menu.setItems(new Integer[] {R.string.menu_text_delete, R.string.menu_text_rename},
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        tag[0] = (Integer) view.getTag(R.id.tag_id);
                    }
                });
        ListView rows = (ListView) menu.getContentView();
        // getView builds row 1 on its own: its text is the resolved string, its tag the string's
        // resource id.
        View second = rows.getAdapter().getView(1, null, rows);
        assertEquals(activity.getString(R.string.menu_text_rename), ((TextView) second).getText().toString());
        rows.performItemClick(second, 1, 1);
        // The tag carries the id R.string.menu_text_rename, not its text, which lets menus switch
        // on it.
        assertEquals(R.string.menu_text_rename, tag[0]);
    }

    /**
     * Depth-first, children in index order; returns the first TextView whose text equals the given
     * string exactly, or null when none does.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
