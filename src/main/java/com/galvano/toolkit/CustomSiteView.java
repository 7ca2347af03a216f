package com.galvano.toolkit;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.privacy.fast.xpdownloader.R;

/**
 * Tab page for adding a site by hand: its button opens the add-site dialog of the enclosing
 * QuickSiteSelfDefineView. Taps are taken only while status 1 is active.
 */
class CustomSiteView extends LinearLayout implements FragmentStatus, View.OnClickListener {

    private Button addButton;

    public CustomSiteView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        addButton = new Button(context);
        addButton.setText(R.string.s_dialog_add);
        addView(addButton);
    }

    @Override
    public Object getTag(int key) {
        // Key under which the tab title resource is requested
        if (key == 2146435074) {
            return R.string.tab_custom;
        }
        return super.getTag(key);
    }

    @Override
    public void onStatusChanged(int status) {
        addButton.setOnClickListener(status == 1 ? this : null);
    }

    @Override
    public void onClick(View v) {
        ViewParent parent = getParent();
        while (parent != null && !(parent instanceof QuickSiteSelfDefineView)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            ((QuickSiteSelfDefineView) parent).showAddDialog("", "");
        }
    }
}
