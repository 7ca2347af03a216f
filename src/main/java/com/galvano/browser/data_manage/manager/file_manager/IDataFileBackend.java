/*
 * Marker type with no methods, implemented by FileBackendBase.
 */
package com.galvano.browser.data_manage.manager.file_manager;

public interface IDataFileBackend {
}
