/*
 * Callback by which an update reports its type and a force flag.
 */
package com.galvano.browser.data_manage.manager;

public interface IDataUpdateComplete {
    void onUpdateComplete(int type, boolean force);
}
