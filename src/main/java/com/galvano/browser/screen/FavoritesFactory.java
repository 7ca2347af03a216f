/*
 * Keeps one BookmarkFavorites, made on the first call after Favorites.appContext is set to the
 * application context. BookmarkFavorites maps the Favorites operations onto the data manager's
 * bookmarks. Adding and removing change the store and set the favorited state at once.
 * queryFavorite sets the state later, when the store answers for that url.
 */
package com.galvano.browser.screen;

import android.content.Context;

import com.galvano.browser.BrowserApp;
import com.galvano.browser.Tab;
import com.galvano.browser.model.IBookmark;

/**
 * Gives the one Favorites of the browser, kept in the bookmarks.
 */
public class FavoritesFactory {
    private static BookmarkFavorites favorites;

    public static synchronized BookmarkFavorites get(Context context) {
        if (favorites == null) {
            Favorites.appContext = context.getApplicationContext();
            favorites = new BookmarkFavorites();
        }
        return favorites;
    }

    public static class BookmarkFavorites extends Favorites {

        private IBookmark getBookmarks() {
            return BrowserApp.getInstance().getDataManager().getBookmarks();
        }

        private IBookmark.Item createItem(String url, String title) {
            IBookmark.Item item = new IBookmark.Item(false);
            item.url = url;
            item.title = title;
            return item;
        }

        public void toggleFavorite() {
            toggle();
        }

        public void addBookmark(String title, String url) {
            // The argument order differs: here it is title then url, while addFavorite takes url
            // then title.
            addFavorite(url, title);
        }

        /**
         * Bookmarks the page of the current tab.
         */
        public void addCurrentPage() {
            // Nothing happens when there is no tab controller or current tab, or when the tab
            // shows the home page.
            Tab tab = tabController == null ? null : tabController.getCurrentTab();
            if (tab != null && !tab.isHomePage()) {
                addFavorite(tab.getUrl(), tab.getTitle());
            }
        }

        @Override
        public void addFavorite(String url, String title) {
            // A null url changes neither the bookmarks nor the favorited state.
            if (url == null) {
                return;
            }
            getBookmarks().add(createItem(url, title));
            // The state is set without waiting for the store's result.
            setFavorited(true);
        }

        @Override
        public void removeFavorite(String url, String title) {
            if (url == null) {
                return;
            }
            getBookmarks().remove(createItem(url, title));
            setFavorited(false);
        }

        @Override
        public void queryFavorite(final String url, String title) {
            if (url == null) {
                return;
            }
            final IBookmark bookmarks = getBookmarks();
            // The listener is added before the query, so an answer given during the query call
            // still reaches it. It may also hear answers to other queries, so it acts only on this
            // url and then removes itself.
            bookmarks.addListener(new IBookmark.QueryListener() {
                @Override
                public void onResult(IBookmark.Item item, boolean exists) {
                    if (url.equals(item.url)) {
                        bookmarks.removeListener(this);
                        setFavorited(exists);
                    }
                }
            });
            bookmarks.query(createItem(url, title));
        }
    }
}
