/*
 * Plain holder for quick-access item counts (total, visible, hidden) and the list of entries.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import java.util.List;

class ItemStats {
    public int totalCount;
    public int visibleCount;
    public int hiddenCount;
    public List<QuickAccessEntry> items;
}
