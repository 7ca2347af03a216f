package com.galvano.browser.model;

/**
 * The bookmarks: a query answers each listener with whether the item's URL is bookmarked.
 */
public interface IBookmark {

    class Item {
        public String url;
        public String title;
        public boolean exists;

        public Item(boolean exists) {
            this.exists = exists;
        }
    }

    interface QueryListener {
        void onResult(Item item, boolean exists);
    }

    void addListener(QueryListener listener);

    void removeListener(QueryListener listener);

    void query(Item item);

    void add(Item item);

    void remove(Item item);

    void setDefaultSearchEngine(String name);
}
