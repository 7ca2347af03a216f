/*
 * File backend whose readText reads the resolved path as text through readFileAsString.
 */
package com.galvano.browser.data_manage.manager.file_manager;

public class TextFileBackend extends FileBackendBase<Object> {
    public TextFileBackend(int type) {
        super(type);
    }

    public String readText() {
        return readFileAsString(resolvePath());
    }
}
