/*
 * Classifies a download folder change by whether each end lies outside the storage root. It also
 * reports download-location events, giving the storage side of the folder that is saved at report
 * time.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;
import com.galvano.browser.model.impl.BrowserSettings;
import com.galvano.browser.privatealbum.utils.StorageHelper;

import java.util.HashMap;

public class DownloadLocationStats {

    /**
     * Get changed type.
     * all inner -> 1
     * inner to outer -> 2
     * all outer -> 3
     * outer to inner -> 4
     */
    public static int getLocationType(String oldLocation, String newLocation) {
        // With "outside root" counted as outer: an outer old folder and an inner new folder fail
        // the first test and return 4 at the second.
        boolean oldIsPublic = StorageHelper.isOutsideRoot(oldLocation);
        boolean newIsPublic = StorageHelper.isOutsideRoot(newLocation);

        if (oldIsPublic && newIsPublic) {
            return 3;
        }

        if (oldIsPublic) {
            return 4;
        }

        if (newIsPublic) {
            return 2;
        }

        return 1;
    }

    public static void logDownloadLocation(int action, int type) {
        BrowserSettings settings = BrowserSettings.getInstance();
        // The folder is read from settings when this runs, so the location reflects whatever
        // folder is stored at the moment of the call.
        int location = StorageHelper.isOutsideRoot(settings.getDownloadFolder()) ? 2 : 1;
        // The change type is kept only for actions 9 and 6; every other action reports 0, whatever
        // type is passed.
        int changedType = (action == 9 || action == 6) ? type : 0;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", Integer.toString(action));
        params.put("change_type", Integer.toString(changedType));
        params.put("location", Integer.toString(location));

        Analytics.report("xpdownloader_download_location", params);
    }
}
