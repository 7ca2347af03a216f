package com.galvano.browser.view.impl;

/**
 * A page over the browser where the user types a url or search words.
 */
public interface SmartInputPage {

    /**
     * Told when the page searches, shows, hides and is closed for good.
     */
    interface OnPageStateChangedListener {
        void onSearch(String word, boolean isIncognito);

        void onShow();

        void onHide();

        void onClosed();
    }

    void dismiss();

    void onPause();
}
