/*
 * Callback reporting that a type's version changed from one value to another.
 */
package com.galvano.browser.data_manage.manager;

public interface IDataVerChange {
    void onVersionChanged(int type, String from, String to);
}
