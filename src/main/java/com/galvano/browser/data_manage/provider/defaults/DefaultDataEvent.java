package com.galvano.browser.data_manage.provider.defaults;

import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;

/**
 * The event of the reserved type 0: it holds no data, so it loads nothing and accepts no file.
 */
public class DefaultDataEvent implements IDataEvent {

    @Override
    public int getDataType() {
        return 0;
    }

    @Override
    public boolean verifyFile(String filePath) {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void load() {
    }

    @Override
    public void startUpdate(String filePath, IDataUpdateComplete callback) {
        if (callback != null) {
            callback.onUpdateComplete(getDataType(), false);
        }
    }

    @Override
    public void onCleared() {
    }
}
