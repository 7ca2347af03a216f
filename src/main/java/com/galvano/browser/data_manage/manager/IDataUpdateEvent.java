/*
 * Update contract: apply a data file, reporting completion, or handle clearing.
 */
package com.galvano.browser.data_manage.manager;

public interface IDataUpdateEvent {
    void startUpdate(String filePath, IDataUpdateComplete callback);
    void onCleared();
}
