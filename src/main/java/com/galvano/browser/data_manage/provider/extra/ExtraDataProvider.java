package com.galvano.browser.data_manage.provider.extra;

import com.galvano.browser.data_manage.manager.file_manager.IDataFileBackend;
import com.galvano.browser.data_manage.manager.file_manager.TextFileBackend;

/**
 * Extra data kept as a text file only: the preferences of the update data (type 4).
 */
public class ExtraDataProvider {

    private final TextFileBackend fileBackend = new TextFileBackend(4);

    public IDataFileBackend getFileBackend() {
        return fileBackend;
    }
}
