/*
 * Ordered list of update handlers, looked up by type.
 */
package com.galvano.browser.data_manage.manager.update;

import java.util.ArrayList;
import java.util.List;

public class UpdateHandlerList {
    private List<IUpdateHandler> handlers = new ArrayList<>();

    public void add(IUpdateHandler handler) {
        handlers.add(handler);
    }

    /**
     * Returns the first handler added with this type, so a later one with the same type is never
     * found; null when none matches.
     */
    public IUpdateHandler find(int type) {
        IUpdateHandler result = null;
        for (int i = 0; i < handlers.size(); i++) {
            IUpdateHandler h = handlers.get(i);
            if (h.getType() == type) {
                result = h;
                break;
            }
        }

        return result;
    }

    public List<IUpdateHandler> getHandlers() {
        return handlers;
    }
}
