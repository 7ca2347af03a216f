/*
 * Builds a vertical panel in code: a title line above a ListView of apps given as ResolveInfo
 * entries. setMenuList copies the entries into the view's own list, and the inner adapter reads
 * its rows from that list. A tap maps the row position back to the same list and passes that entry
 * to the MediaMenuInterface. Each row shows the app's label and icon, loaded from the
 * PackageManager when the row is bound.
 */
package com.galvano.mediaplayer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of apps (open with / share with); tapping one hands it to the interface.
 */
public class MediaPopupMenu extends LinearLayout {

    /**
     * Receives the app entry the user tapped.
     */
    public interface MediaMenuInterface {
        void onItemClick(ResolveInfo info);
    }

    private MediaMenuInterface menuInterface;
    private final TextView titleText;
    /**
     * Backing list for the adapter and for tap lookups; changed only through setMenuList.
     */
    private final List<ResolveInfo> apps = new ArrayList<>();
    private final AppAdapter adapter = new AppAdapter();

    public MediaPopupMenu(Context context) {
        this(context, null);
    }

    public MediaPopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xDD000000);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        titleText.setPadding(pad, pad, pad, pad);
        addView(titleText);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (menuInterface != null) {
                    // position indexes apps directly, because the list has no header rows.
                    menuInterface.onItemClick(apps.get(position));
                }
            }
        });
        // Fills the rest of the panel below the title.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenuTitle(String title) {
        titleText.setText(title);
    }

    public void setMenuList(List<ResolveInfo> list) {
        // Clearing first means a null list leaves the menu empty rather than keeping the old
        // entries.
        apps.clear();
        if (list != null) {
            apps.addAll(list);
        }
        // Makes the ListView read the count and rows from apps again.
        adapter.notifyDataSetChanged();
    }

    public void setMediaMenuInterface(MediaMenuInterface menuInterface) {
        this.menuInterface = menuInterface;
    }

    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids do not stay the same after setMenuList.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a new row gets its color and padding, while text and
            // icon are set on every bind.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(parent.getContext());
                view.setTextColor(Color.WHITE);
                int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
                view.setPadding(pad, pad, pad, pad);
                // Puts the same padding between the left icon and the label.
                view.setCompoundDrawablePadding(pad);
            }
            ResolveInfo info = apps.get(position);
            PackageManager pm = parent.getContext().getPackageManager();
            // Label and icon are loaded from the PackageManager each time a row is bound, on the
            // UI thread.
            view.setText(info.loadLabel(pm));
            view.setCompoundDrawablesWithIntrinsicBounds(info.loadIcon(pm), null, null, null);
            return view;
        }
    }
}
