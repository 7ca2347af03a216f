/*
 * Holds data events in registration order and drives them in passes. Load and version-apply passes
 * cover either the ready or the not-ready events, and clear and update passes cover the events of
 * one data type. Applying a version means checking the type's downloaded file from
 * UpdatePreferences and recording its version in DataManager's version table when that version is
 * newer or exempt from comparison. Each event runs inside its own try block, so one failing event
 * does not stop the rest of a pass. As the update completion callback, it records a forced
 * update's version on handler thread 2.
 */
package com.galvano.browser.data_manage.manager;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.manager.update.IUpdateHandler;
import com.galvano.browser.data_manage.manager.update.UpdatePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DataEventDispatcher extends ThreadedDataManager implements IDataUpdateComplete  {
    private static DataEventDispatcher instance;
    private List<IDataEvent> events = new ArrayList<>();

    public static DataEventDispatcher getInstance() {
        if (instance == null) instance = new DataEventDispatcher();
        return instance;
    }

    private DataEventDispatcher() {
      
    }

    public void addEvent(IDataEvent event) {
        events.add(event);
    }

    /**
     * Always returns true, whatever each event's outcome; updateReady behaves the same for the
     * ready events.
     */
    public boolean updateNotReady() {
        for (int i = 0; i < events.size(); ++i) {
            try {
                if (!events.get(i).isReady()) {
                    tryApplyVersion(events.get(i));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean updateReady() {
        for (int i = 0; i < events.size(); ++i) {
            try {
                if (events.get(i).isReady()) {
                    tryApplyVersion(events.get(i));
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Pairs with updateNotReady at startup; the ready-event variants run later from
     * DataManager.dispatchStartup.
     */
    public void loadNotReady() {
        for (int i = 0; i < events.size(); ++i) {
            try {
                if (!events.get(i).isReady()) {
                    events.get(i).load();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void loadReady() {
        for (int i = 0; i < events.size(); ++i) {
            try {
                if (events.get(i).isReady()) {
                    events.get(i).load();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches by getDataType equality: several events of one type are all cleared, and nothing
     * happens if no event has that type.
     */
    public boolean clearEventsOfType(int type) {
        for (int i = 0; i < events.size(); ++i) {
            IDataEvent event = events.get(i);
            if (event.getDataType() == type) {
                try {
                    clearEvent(event);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Each matching event gets the stored file path for its type and this dispatcher as callback,
     * which leads back to onUpdateComplete.
     */
    public boolean applyUpdatesOfType(int type) {
        for (int i = 0; i < events.size(); ++i) {
            IDataEvent event = events.get(i);
            if (event.getDataType() == type) {
                try {
                    applyUpdate(event);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private void clearEvent(IDataEvent event) {
        int type = event.getDataType();
        String dataPath = UpdatePreferences.getInstance().getPath(type);

        event.onCleared();
    }

    private void applyUpdate(IDataEvent event) {
        int type = event.getDataType();
        String dataPath = UpdatePreferences.getInstance().getPath(type);

        event.startUpdate(dataPath, this);
    }

    /**
     * Returns true when the file exists and verifies, even if the version was already recorded;
     * insertion happens only when queryVersion returns 0. A non-numeric version makes
     * isNewerVersion throw NumberFormatException, which the calling pass catches.
     */
    private boolean tryApplyVersion(IDataEvent event) {
        int type = event.getDataType();
        String dataPath = UpdatePreferences.getInstance().getPath(type);
        String version = UpdatePreferences.getInstance().getVersion(type);

        // types 2 and 3 are applied without a version comparison
        if (type == 2 ||
            type == 3 ||
            isNewerVersion(type, version)) {
            if (new File(dataPath).exists() && event.verifyFile(dataPath)) {
                if (DataManager.getInstance().getDataVerManager().queryVersion(IUpdateHandler.TYPE_NAMES[type], version) == 0) {
                    DataManager.getInstance().getDataVerManager().insertVersion(IUpdateHandler.TYPE_NAMES[type], version);
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Compares numerically: a downloaded "12" against an applied "9" is newer, though "9" sorts
     * after "12" as text. A null or empty download is never newer; a missing applied version makes
     * any download newer.
     */
    private boolean isNewerVersion(int type, String version) {
        boolean updated = false;
        String app_version = DataManager.getInstance().getDataVerManager().getVersion(IUpdateHandler.TYPE_NAMES[type]);
        if (version == null || version.isEmpty()) {
            updated = false;
        } else {
            if (app_version == null || app_version.isEmpty()) {
                updated = true;
            } else {
                updated = Integer.valueOf(version).intValue() > Integer.valueOf(app_version).intValue();
            }
        }
        return updated;
    }


    /**
     * Without force nothing is recorded; otherwise recording is posted to handler thread 2 and
     * inserts the version only when queryVersion returns 0, as tryApplyVersion does.
     */
    @Override
    public void onUpdateComplete(final int index, boolean force) {
        if (!force) {
            return;
        }
        runOnHandlerThread(new Runnable() {
            @Override
            public void run() {
                String version = UpdatePreferences.getInstance().getVersion(index);
                if (DataManager.getInstance().getDataVerManager().queryVersion(IUpdateHandler.TYPE_NAMES[index], version) == 0) {
                    DataManager.getInstance().getDataVerManager().insertVersion(IUpdateHandler.TYPE_NAMES[index], version);
                }
            }
        });
    }
}
