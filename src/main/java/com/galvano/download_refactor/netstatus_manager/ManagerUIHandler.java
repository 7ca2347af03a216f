/*
 * Runs on the looper it is given and turns integer message codes into download events. Start,
 * pause, stop, finish and error codes go to a single delegate. Codes for interruption, low storage
 * space and the auto-start hint only show a toast built from the stored context.
 */
package com.galvano.download_refactor.netstatus_manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.ui.widget.ToastHelper;

/**
 *  把消息转发给代理，或显示对应的提示
 */
public class ManagerUIHandler extends Handler
{
    public static interface IDelegate
    {
        public void onDownloadStart();
        public void onDownloadPause();
        public void onDownloadStop();
        public void onDownloadFinish();
        public void onDownloadError();
    }

    private IDelegate delegate;
    private Context context;

    public ManagerUIHandler(Looper looper, Context context, IDelegate delegate)
    {
        super(looper);
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // With no delegate every message is dropped, including the ones that would only show a
        // toast.
        if(null == delegate)
        {
            return;
        }

       // Codes 107, 202 and 203 show a toast and never reach the delegate; unlisted codes are
       // ignored.
       switch (msg.what)
       {
           case 103:
               delegate.onDownloadStart();
               break;

           case 104:
               delegate.onDownloadPause();
               break;

           case 102:
               delegate.onDownloadStop();
               break;

           case 101:
               delegate.onDownloadFinish();
               break;

           case 107:
               ToastHelper.showToast(context, getString(R.string.s_download_text_interrupted));
               break;

           case 100:
               delegate.onDownloadError();
               break;

           case 202:
               ToastHelper.showToast(context, getString(R.string.error_available_space));
               break;

           case 203:
               ToastHelper.showToast(context, R.string.s_download_text_auto_start_hint);
               break;

           default:
               break;
       }
    }

    /**
     * Looks up the string through the context given to the constructor.
     */
    private String getString(int resId)
    {
       return context.getResources().getString(resId);
    }
}
