/*
 * Holds a list of shortcut items for a grid and serves them by position, with a shared add item
 * marked sticky. ShortcutItem carries a shortcut's drawable id, key, title, icon and ordering
 * data, and copy produces a new item with the same field values. getView hands back the recycled
 * view unchanged, so this adapter builds no row views itself.
 */
package com.galvano.browser.view.impl;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.privacy.fast.xpdownloader.R;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter {
    /**
     * One shared instance; its sticky flag is set to 1 once, when the class loads.
     */
    private static final ShortcutItem ADD_BUTTON_ITEM = new ShortcutItem(R.drawable.kui_shortcut_add, "add", "Add");
    static {
        ADD_BUTTON_ITEM.sticky = 1;
    }
    private ArrayList<ShortcutItem> items;

    @Override
    public Object getItem(int position) {
        return getShortcut(position);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public ShortcutItem getShortcut(int position) {
        // Positions at or past the end, or a null list, give null instead of an exception.
        if (items != null && items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return  convertView ;
    }

    public static class ShortcutItem {
        public int id = -1;
        public Bitmap icon;
        public int sticky = 0;
        public int hits;
        public ShortcutType type;
        public int index = 0;
        public String title;
        public boolean pinned = false;
        public String key;

        public static enum ShortcutType {
            Default, User, History, Fixed, Empty
        }

        @Override
        public Object clone() {
            return this.copy();
        }

        public ShortcutItem(int drawableId, String key, String title) {
            this.id = drawableId;
            this.key = key;
            this.title = title;
            this.type = ShortcutType.Default;
        }


        @Override
        public String toString() {
            // The add item prints as Add:add.
            return title + ":" + key;
        }

        public ShortcutItem copy() {
            // The icon bitmap reference is shared with the copy; the other fields are primitives,
            // Strings or an enum constant.
            ShortcutItem copy = new ShortcutItem(id, key, title);
            copy.icon = icon;
            copy.type = type;
            copy.sticky = sticky;
            copy.hits = hits;
            copy.index = index;
            copy.pinned = pinned;
            return copy;
        }
    }
}
