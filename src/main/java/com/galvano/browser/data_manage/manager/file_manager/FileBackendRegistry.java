/*
 * Static entry point that takes an IDataFileBackend for registration.
 */
package com.galvano.browser.data_manage.manager.file_manager;

public class FileBackendRegistry {

    public static void register(IDataFileBackend backend) {
    }
}
