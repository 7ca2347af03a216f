package com.galvano.download_refactor;

import com.galvano.download_refactor.dinterface.IDownloadObserver;

import java.util.ArrayList;

/**
 * The observer the browser process registers at start: it takes every download event and acts
 * on none, so the list keeps a listener even before any screen adds its own.
 */
public class DefaultDownloadObserver implements IDownloadObserver {

    @Override
    public void onTaskStatusChanged(long id, int status, int reason) {
    }

    @Override
    public void onTaskProgress(long id, long currentBytes, long totalBytes, long speed) {
    }

    @Override
    public void onTaskListUpdated(ArrayList<DownloadInfo> downloadInfos) {
    }

    @Override
    public void onTaskCompleted(boolean success, long id, DownloadInfo downloadInfo) {
    }

    @Override
    public void onTasksRemoved(boolean success, long[] removedIds) {
    }

    @Override
    public DownloadTask getTaskInfo(long id) {
        return null;
    }
}
