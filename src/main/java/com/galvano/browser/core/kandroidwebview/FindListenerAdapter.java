/*
 * Forwards find-in-page results unchanged from the platform WebView to an IKFindListener.
 */
package com.galvano.browser.core.kandroidwebview;

import android.webkit.WebView;

import com.galvano.browser.core.apis.IKFindListener;

public class FindListenerAdapter implements WebView.FindListener {
    private IKFindListener listener;

    public FindListenerAdapter(IKFindListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
            boolean isDoneCounting) {
        // There is no null check, so the listener given to the constructor must be non-null.
        this.listener.onFindResultReceived(activeMatchOrdinal, numberOfMatches, isDoneCounting);
    }
}
