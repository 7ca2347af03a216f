/*
 * Startup contract: check a data file, report readiness, and load data.
 */
package com.galvano.browser.data_manage.manager;

public interface IDataStarupEvent {
    boolean verifyFile(String filePath);

    boolean isReady();

    void load();
}
