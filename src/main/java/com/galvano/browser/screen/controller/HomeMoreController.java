/*
 * Builds a popup whose header row holds the moreID entries and whose other rows show the string
 * resources listed in otherID. The selected position is then mapped back to the matching id for
 * the listener. moreState and otherState go to the popup next to their id arrays, so each must
 * have the same length as its ids. The listener must be non-null.
 */
package com.galvano.browser.screen.controller;

import android.content.Context;
import android.view.View;

import com.galvano.browser.ui.smart.widget.SmartPopupWindow;
import com.galvano.browser.utils.DimenUtil;

public class HomeMoreController {

    public static interface ChoiceChangeListener {
        public void onSelect(int id);
    }

    public static void show(Context context,
                            final int[] moreID,
                            final boolean[] moreState,
                            final int[] otherID,
                            final boolean[] otherState,
                            final ChoiceChangeListener listener,
                            View inView,
                            int offsetForDynamicSkinUpdate,
                            int dpForExtraVSpace) {
        SmartPopupWindow popupMenu = new SmartPopupWindow(context);
        popupMenu.setHeaderStyle(2);

        String[] childText = new String[otherID.length];
        for (int i = 0; i < otherID.length; i++) {
            // otherID holds string resource ids, resolved to text here.
            childText[i] = context.getString(otherID[i]);
        }

        popupMenu.setItemsWithHeader(moreID, moreState, childText, otherState, 0, 0);

        popupMenu.setOnHeaderItemSelectedListener(new SmartPopupWindow.KSmartPopupItemSelectedWithHeaderListener() {
            @Override
            public void onHeaderItemSelected(int groupId, int childId) {
                // Group 0 is the header row; the other groups map to the child items
                if (groupId == 0) {
                    // Example: groupId 0 with childId 1 gives moreID[1]; groupId 2 gives
                    // otherID[1].
                    listener.onSelect(moreID[childId]);
                } else {
                    listener.onSelect(otherID[groupId - 1]);
                }
            }
        });

        DimenUtil.showPopup(popupMenu, inView, offsetForDynamicSkinUpdate, dpForExtraVSpace, true);
    }
}
