package com.galvano.browser.ui.smart.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.home.data.SearchEngine;
import com.galvano.browser.view.impl.ChoiceDialogAdapter;

import java.util.List;

/**
 * Drop-down menu. Its rows are either string resources (each row view carries its resource id
 * under R.id.tag_id), a search engine list with the current engine checked, or a header row of
 * icons above text rows.
 */
public class SmartPopupWindow extends PopupWindow {
    /**
     * Header style of the search engine list: rows only.
     */
    public static final int HEADER_STYLE_LIST = 1;
    /**
     * Header style of the menu: a row of icons above the text rows.
     */
    public static final int HEADER_STYLE_ICONS = 2;
    private static final int WIDTH_DP = 200;
    private static final int ROW_HEIGHT_DP = 50;

    private Context context;
    private float density;
    private int headerStyle = HEADER_STYLE_LIST;
    private KSmartPopupItemSelectedListener itemSelectedListener;
    private KSmartPopupItemSelectedWithHeaderListener headerItemSelectedListener;

    public SmartPopupWindow(Context context) {
        super(context);
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        setWidth((int) (WIDTH_DP * density));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setHeaderStyle(int headerStyle) {
        this.headerStyle = headerStyle;
    }

    /**
     * One row per string resource. The listener gets the row view, whose R.id.tag_id tag is the
     * row's string resource id.
     */
    public void setItems(final Integer[] strIds, AdapterView.OnItemClickListener listener) {
        ListView list = createList();
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return strIds == null ? 0 : strIds.length;
            }

            @Override
            public Object getItem(int position) {
                return strIds[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView ? (TextView) convertView
                        : createRow();
                row.setText(strIds[position]);
                row.setTag(R.id.tag_id, strIds[position]);
                return row;
            }
        });
        list.setOnItemClickListener(listener);
        setContentView(list);
    }

    /**
     * The search engine list, with the engine at selected checked. The rows show the engines
     * (names holds their names in the same order, for the caller's own lookups). A tap reports
     * the position to the item selected listener and closes the popup. textSizes, when given,
     * sets each row's text size in sp.
     */
    public void setItems(int[] textSizes, final String[] names, List<SearchEngine> engines,
            int selected) {
        final ChoiceDialogAdapter adapter = new ChoiceDialogAdapter(context, engines, selected);
        adapter.setTextSizes(textSizes);
        final ListView list = createList();
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        if (selected >= 0 && selected < adapter.getCount()) {
            list.setItemChecked(selected, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                list.setItemChecked(position, true);
                dismiss();
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(position);
                }
            }
        });
        setContentView(list);
    }

    /**
     * A header row of icons (drawable ids), each over its word (the string named as the
     * drawable), above one text row per child text; a false state disables its icon or row, and
     * a disabled icon is dimmed. A tap reports group 0 with the icon index, or group index + 1 for
     * a text row, and closes the popup. The paddings, in dp, are added around the header icons
     * and the rows; 0 keeps the plain look.
     */
    public void setItemsWithHeader(int[] headerIcons, boolean[] headerStates, String[] childTexts,
            boolean[] childStates, int headerPaddingDp, int childPaddingDp) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int rowHeight = (int) (ROW_HEIGHT_DP * density);
        if (headerStyle == HEADER_STYLE_ICONS && headerIcons != null) {
            LinearLayout header = new LinearLayout(context);
            header.setOrientation(LinearLayout.HORIZONTAL);
            int headerPadding = (int) (headerPaddingDp * density);
            Resources res = context.getResources();
            for (int i = 0; i < headerIcons.length; i++) {
                final int index = i;
                TextView icon = new TextView(context);
                icon.setCompoundDrawablesWithIntrinsicBounds(0, headerIcons[i], 0, 0);
                icon.setText(res.getIdentifier(res.getResourceEntryName(headerIcons[i]), "string",
                        res.getResourcePackageName(headerIcons[i])));
                icon.setGravity(Gravity.CENTER);
                icon.setTextColor(Color.BLACK);
                icon.setTextSize(10);
                icon.setPadding(headerPadding, headerPadding, headerPadding, headerPadding);
                icon.setEnabled(headerStates == null || i >= headerStates.length || headerStates[i]);
                icon.setAlpha(icon.isEnabled() ? 1.0F : 0.4F);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHeaderItemClick(0, index);
                    }
                });
                header.addView(icon, new LinearLayout.LayoutParams(0, rowHeight, 1f));
            }
            root.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (childTexts != null) {
            int childPadding = (int) (childPaddingDp * density);
            for (int i = 0; i < childTexts.length; i++) {
                final int group = i + 1;
                TextView row = createRow();
                row.setText(childTexts[i]);
                row.setPadding(row.getPaddingLeft() + childPadding, childPadding,
                        row.getPaddingRight() + childPadding, childPadding);
                row.setEnabled(childStates == null || i >= childStates.length || childStates[i]);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHeaderItemClick(group, 0);
                    }
                });
                root.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            }
        }
        setContentView(root);
    }

    public void setOnItemSelectedListener(KSmartPopupItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnHeaderItemSelectedListener(KSmartPopupItemSelectedWithHeaderListener listener) {
        headerItemSelectedListener = listener;
    }

    private void onHeaderItemClick(int groupId, int childId) {
        dismiss();
        if (headerItemSelectedListener != null) {
            headerItemSelectedListener.onHeaderItemSelected(groupId, childId);
        }
    }

    private ListView createList() {
        ListView list = new ListView(context);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return list;
    }

    private TextView createRow() {
        TextView row = new TextView(context);
        int padding = (int) (16 * density);
        row.setPadding(padding, 0, padding, 0);
        row.setMinHeight((int) (ROW_HEIGHT_DP * density));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setTextColor(Color.BLACK);
        row.setTextSize(16);
        return row;
    }

    public interface KSmartPopupItemSelectedListener {
        public void onItemSelected(int position);
    }

    /**
     * groupId 0 is the header row, with childId the icon index; groupId n > 0 is text row n - 1.
     */
    public interface KSmartPopupItemSelectedWithHeaderListener {
        public void onHeaderItemSelected(int groupId, int childId);
    }
}
