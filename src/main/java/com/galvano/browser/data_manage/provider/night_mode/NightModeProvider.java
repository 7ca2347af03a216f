/*
 * Data provider for data type 6 that stores nothing itself. An update always reports success to
 * its callback, and when given a non-empty path it re-initialises NightModeInjector. verifyFile
 * rejects every file.
 */
package com.galvano.browser.data_manage.provider.night_mode;

import android.text.TextUtils;

import com.galvano.browser.core.glue.NightModeInjector;
import com.galvano.browser.data_manage.manager.IDataEvent;
import com.galvano.browser.data_manage.manager.IDataUpdateComplete;
import com.galvano.browser.data_manage.manager.IGetDateEvent;
import com.galvano.browser.data_manage.manager.IGetIDataBackend;
import com.galvano.browser.data_manage.manager.ThreadedDataManager;

public class NightModeProvider extends ThreadedDataManager implements IDataEvent, IGetDateEvent,
        IGetIDataBackend {

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void load() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public boolean verifyFile(String path) {
        return false;
    }

    @Override
    public void startUpdate(String path, IDataUpdateComplete dataUpdateComplete) {
        // Success is reported before init runs, and the callback is used without a null check, so
        // callers must pass one.
        dataUpdateComplete.onUpdateComplete(getDataType(),true);
        if(!TextUtils.isEmpty(path)){
            // The file's content is never read here; a non-empty path only triggers
            // re-initialisation.
            NightModeInjector.getInstance().init();
        }
    }

    @Override
    public int getDataType() {
        return 6;
    }

    public interface QueryCallback {
    }
}
