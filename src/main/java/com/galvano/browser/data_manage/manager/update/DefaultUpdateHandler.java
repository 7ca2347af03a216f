/*
 * Update handler that uses every UpdateHandlerBase behaviour without change.
 */
package com.galvano.browser.data_manage.manager.update;

public class DefaultUpdateHandler extends UpdateHandlerBase {
    public DefaultUpdateHandler(int type, INotifyUpdate notifier) {
        super(type, notifier);
    }
}
