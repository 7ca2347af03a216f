/*
 * Defines the folder list data and a list adapter that shows each folder as a single-choice row.
 * Each row is indented by depth, and the row whose id equals the selected id is checked. The
 * adapter reads the FolderList items on every call, so count, item and id always come from the
 * current list.
 */
package com.galvano.browser.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

public class FolderChooseDialogBuilder {

    /**
     * Items are shown in list order, each with its own nesting depth.
     */
    public static class FolderList {
        public List<FolderItem> items;
    }

    public class FolderItem {
        public int depth;
        public String name;
        public int id;
    }

    public class FolderAdapter extends BaseAdapter{
        private FolderList folders;
        private Context context;
        private int selectedId;
        /**
         * Position of the last drawn row that matched selectedId; it is set only while rows are
         * drawn.
         */
        private int checkedPosition;

        public FolderAdapter(Context context, FolderList folders, int selectedId) {
            this.context = context;
            this.folders = folders;
            this.selectedId = selectedId;
        }

        @Override
        public int getCount() {
            return folders.items.size();
        }

        @Override
        public Object getItem(int position) {
            return folders.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return folders.items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. The check state is set on both branches below
            // so a reused row does not keep an old check.
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, null);
            }
            CheckedTextView textView = (CheckedTextView)convertView;

            FolderItem f = folders.items.get(position);
            String name = f.name;
            // One dot is prefixed per depth level: depth 2 and name "Docs" give "..Docs".
            for(int i = 0; i < f.depth; i++) {
                name = "." + name;
            }
            textView.setText(name);
            if(f.id == this.selectedId) {
                textView.setChecked(true);
                checkedPosition = position;
            } else {
                textView.setChecked(false);
            }
            return convertView;
        }
    }
}
