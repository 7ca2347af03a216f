/*
 * Turns a web page's geolocation permission request into a high-priority bottom info bar and
 * passes the user's choice back to the engine. The constructor builds and configures the bar, and
 * registers this object as both its button listener and its show listener. Callers then fetch the
 * bar with getInfoBar to display it. Tapping deny or allow calls the platform
 * GeolocationPermissions.Callback for the stored origin with retain set to true, so the engine
 * keeps the decision for that origin. It then notifies the optional GeolocationHandlerListener.
 */
package com.galvano.browser.content.widget.infobar.handler;

import android.content.Context;
import android.view.View;
import android.webkit.GeolocationPermissions;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.content.widget.infobar.BottomInfoBar;
import com.galvano.browser.content.widget.infobar.InfoBarOnShowListener;
import com.galvano.browser.content.widget.infobar.InfoBar;

public class GeolocationHandler implements BottomInfoBar.BottomInfoBarListener, InfoBarOnShowListener {
    private BottomInfoBar infoBar;
    private GeolocationPermissions.Callback permissionCallback;
    private String origin;
    private GeolocationHandlerListener listener;

    public GeolocationHandler(GeolocationPermissions.Callback callback, String origin, Context context, GeolocationHandlerListener listener){
        infoBar = new BottomInfoBar(null,context, InfoBar.InfoBarType.QueryLocation);
        infoBar.setBottomInfoBarListener((BottomInfoBar.BottomInfoBarListener)this);
        infoBar.setOnShowListener((InfoBarOnShowListener)this);
        infoBar.setExtraId(2147483347);
        // The prompt text starts with the requesting origin, separated by a single space from the
        // localized message.
        infoBar.setContent(BottomInfoBar.LayoutMode.IMAGE_AND_CONTENT,origin+" "+context.getString(R.string.geolocation_info_bar_message), context.getString(R.string.deny),
                context.getString(R.string.allow),R.drawable.infobar_geolocation,null,null);

        infoBar.setExtraId(2147483646);
        infoBar.setPriority(InfoBar.Priority.HIGH);

        this.permissionCallback = callback;
        this.origin = origin;
        this.listener = listener;
    }

    public InfoBar getInfoBar(){
        return infoBar;
    }

    @Override
    public void onDenied() {
        permissionCallback.invoke(origin, false, true);
        if(listener!=null){
            listener.onHandled();
        }
    }

    @Override
    public void onAllowed(View header) {
        permissionCallback.invoke(origin, true, true);
        if(listener!=null){
            listener.onHandled();
        }
    }

    @Override
    public void onShow(InfoBar infoBar, boolean show) {

    }


    public interface GeolocationHandlerListener{
        void onHandled();
    }
}
