/*
 * Bound-only helper for KBrowserService. onBind hands out a LocalBinder whose getService returns
 * this instance, so a caller in the same process can call its foreground methods directly.
 */
package com.galvano.browser;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galvano.log.DebugLog;

public class KBrowserServiceAssistant extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.showLog("KBrowserServiceAssistant", "onBind()");

        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public KBrowserServiceAssistant getService() {
            return KBrowserServiceAssistant.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DebugLog.showLog("KBrowserServiceAssistant", "onDestroy()");
    }
}
