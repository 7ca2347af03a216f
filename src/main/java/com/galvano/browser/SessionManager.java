package com.galvano.browser;

import com.galvano.browser.env.AppEnvironment;

/**
 * Records the end of a browsing session when the browser goes to the background.
 */
public class SessionManager {
    private static SessionManager instance;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * Saves the time the session was left, read at the next start.
     */
    public void save() {
        AppEnvironment.setStateSavedTime(System.currentTimeMillis());
    }
}
