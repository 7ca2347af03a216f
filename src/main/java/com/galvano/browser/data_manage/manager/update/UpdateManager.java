/*
 * Keeps the registered update handlers and drives their checks. loadVersions seeds each handler
 * with its stored version, checkUpdates then posts one UpdateInqure per handler to a worker
 * thread, and onResult routes each parsed reply back to the handler whose type it names. Handlers
 * must be registered before loadVersions and checkUpdates, since both walk the list as it stands.
 */
package com.galvano.browser.data_manage.manager.update;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.manager.ThreadPoster;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.Logger;

import java.util.List;

/**
 * Manages the {@link IUpdateHandler}s and the results of their {@link UpdateInqure} requests.
 */
public class UpdateManager implements UpdateInqure.IObserver {

    private static UpdateManager instance;
    private UpdateHandlerList handlerList;

    public UpdateManager() {
        handlerList = new UpdateHandlerList();
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }

        return instance;
    }

    public void register(IUpdateHandler handler) {
        handlerList.add(handler);
    }

    public void updateVersion(int type, String version) {
        assert (TaskExecutor.getHandler(2).
                getLooper().getThread().getId() ==
                Thread.currentThread().getId());
        // The type must belong to a registered handler, since find returns null otherwise.
        handlerList.find(type).setVersion(version);
    }

    public void loadVersions() {
        List<IUpdateHandler> handlers = handlerList.getHandlers();
        for (int i = 0; i < handlers.size(); i++) {
            IUpdateHandler handler = handlers.get(i);
            handler.setVersion(getStoredVersion(handler.getType()));
        }
    }

    /**
     * Posts one request per registered handler to a worker thread.
     */
    public void checkUpdates() {
        List<IUpdateHandler> handlers = handlerList.getHandlers();
        for (int i = 0; i < handlers.size(); i++) {
            IUpdateHandler handler = handlers.get(i);
            ThreadPoster.postToWorkerThread(new UpdateInqure(handler, this));
        }
    }

    // UpdateInqure.IObserver
    @Override
    public void onResult(boolean success, UpdateInqure.UpdateResponse resp) {
        // A failed check leaves every handler untouched, and resp may be null here.
        if (!success) {
            return;
        }

        IUpdateHandler handler = handlerList.find(resp.handlerType);
        Logger.debug("UpdateManage", "status=%d", resp.status);
        // For example, status 1 with flag 1 and ver "7" stores the data and version "7" through
        // applyUpdate; status 0 only notifies, and any other status is ignored.
        if (resp.status == UpdateInqure.UpdateResponse.STATUS_OK) {
            if (resp.flag == UpdateInqure.UpdateResponse.FLAG_NONE) {
                if (handler != null) {
                    handler.applyUpdate(resp.version, resp.data);
                }
            } else if (resp.flag == UpdateInqure.UpdateResponse.FLAG_UPDATE) {
                if (handler != null) {
                    handler.applyUpdate(resp.version, resp.data);
                }
            } else if (resp.flag == UpdateInqure.UpdateResponse.FLAG_CUSTOM) {
                // Flag 2 responses are passed on whole and reach no handler.
                saveResponse(resp);
            } else {
                Logger.error("UpdateManage", "unknown protocol");
            }
        } else if (resp.status == UpdateInqure.UpdateResponse.STATUS_NEW_VERSION) {
            if (handler != null) {
                handler.notifyVersionFound();
            }
        }
    }

    /**
     * Reads the version from settings under the type's name; when that is null, tries the fallback
     * and copies a non-empty fallback into settings. Null or empty results become "0", so a type
     * with no setting and an empty fallback is checked as version 0.
     */
    private String getStoredVersion(int type) {
        String key = IUpdateHandler.TYPE_NAMES[type];
        String version = DataManager.getInstance().getSettings().get(key);
        if (version == null) {
            version = DataManager.getInstance().getSettings().getFallback(key);
            if (version != null && !version.isEmpty()) {
                DataManager.getInstance().getSettings().put(key, version);
            }
        }

        return version == null || version.isEmpty() ? "0" : version;
    }

    private void saveResponse(UpdateInqure.UpdateResponse resp) {
    }
}
