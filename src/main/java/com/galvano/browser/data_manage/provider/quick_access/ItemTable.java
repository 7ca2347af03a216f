/*
 * Column names of the quick-access item table, in one fixed order, declared as an interface
 * constant.
 */
package com.galvano.browser.data_manage.provider.quick_access;

interface ItemTable {
    String[] columns = new String[] { "_id", "title", "url", "position", "screen_id", "device_id", "shortcut", "type", "clicks", "removed", "moved", "edited", "background", "text_color", "invalid", "deleteable" };
}
