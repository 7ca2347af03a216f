/*
 * Joins the startup and update contracts with a numeric data type used for matching.
 */
package com.galvano.browser.data_manage.manager;

public interface IDataEvent extends IDataStarupEvent, IDataUpdateEvent {
    int getDataType();
}
