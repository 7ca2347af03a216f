package com.galvano.browser;

/**
 * Commands run through MainController.executeCommand(id, params). Ids: 1 reload, 2 load the
 * current tab again, 3 back, 4 forward, 5 home, 6 menu, 7 tabs, 8 open tab (OpenParams, Boolean
 * foreground), 9 open url, 10-12 and 20 web view message, 13 new window, 14 download picture,
 * 15 page info, 16 add favorite, 17 add bookmark, 18 and 23 share text, 19 share url, 21 menu
 * item (Integer id), 22 incognito url.
 */
public class Command {

    /**
     * Sees every command before and after it runs.
     */
    public interface Filter {
        /**
         * @return true to cancel the command
         */
        boolean onPreCommand(int id, Object... param);

        void onPostCommand(int id, Object... param);
    }
}
