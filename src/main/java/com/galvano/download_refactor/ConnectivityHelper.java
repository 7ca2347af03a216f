/*
 * Wraps an Android Context to answer environment queries for the download code. The clock reading
 * and the active network lookup go through the system connectivity service on each call, while the
 * start offset and downloaded-byte queries return zero.
 */
package com.galvano.download_refactor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityHelper {

    private Context context;

    public ConnectivityHelper(Context context) {
        this.context = context;
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(context
                .CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.w("downloads", "couldn't get connectivity manager");
            return null;
        }

        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        // A null result means no network is active; it is logged and returned to the caller as is.
        if (activeInfo == null) {
            Log.v("downloads", "network is not available");
        }
        return activeInfo;
    }

    public Long getStartOffset() {
        return 0L;
    }

    public Long getDownloadedBytes() {
        return 0L;
    }
}
