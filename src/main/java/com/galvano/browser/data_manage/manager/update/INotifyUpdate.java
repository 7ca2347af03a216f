/*
 * Callbacks, keyed by update type, for a version found or applied.
 */
package com.galvano.browser.data_manage.manager.update;

public interface INotifyUpdate {
    void onVersionFound(int type);
    void onUpdateApplied(int type);
}
