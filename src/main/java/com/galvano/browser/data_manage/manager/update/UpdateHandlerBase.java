/*
 * Base update handler holding a type, a version and a notifier; both notifications run later as
 * tasks posted to TaskExecutor queue 2.
 */
package com.galvano.browser.data_manage.manager.update;

import com.galvano.browser.task.TaskExecutor;

abstract public class UpdateHandlerBase implements IUpdateHandler {
    private INotifyUpdate notifier;
    private int type;
    private String version;

    public UpdateHandlerBase(int type, INotifyUpdate notifier) {
        this.type = type;
        this.notifier = notifier;
        // Stays "0" until setVersion is called, so a handler never given a stored version requests
        // with ver=0.
        version = "0";
    }

    @Override
    public void execute() {
    }

    @Override
    public void notifyVersionFound() {
        TaskExecutor.post(2, new Runnable() {
            @Override
            public void run() {
                notifier.onVersionFound(type);
            }
        });
    }

    @Override
    public void applyUpdate(final String version, final String data) {
        // Saves before notifying, so onUpdateApplied sees the file and prefs already written; the
        // argument version is saved and the version field is left as it was.
        TaskExecutor.post(2, new Runnable() {
            @Override
            public void run() {
                UpdatePreferences.getInstance().save(getType(), version, data);
                notifier.onUpdateApplied(type);
            }
        });
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }
}
