package com.galvano.browser.launch;

import android.view.View;

/**
 * Splits the start behind the launch screenshot: the UI is finished once the root view has had
 * its first pass, and the deferred work runs after that frame.
 */
public class LaunchManager {

    public interface OnInitUIListener {
        void onInitUI();

        void onPostInit();
    }

    public void start(final OnInitUIListener listener, final View rootView) {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitUI();
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPostInit();
                    }
                });
            }
        });
    }
}
