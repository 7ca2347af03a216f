/*
 * Joins continuing-status and observer callbacks and adds a finish notification.
 */
package com.galvano.download_refactor.dinterface;

public interface IInnDownloadObserver extends IContinuingStatusChange, IDownloadObserver
{
    public void onFinished();
}
