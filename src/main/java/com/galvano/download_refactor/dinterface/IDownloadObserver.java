package com.galvano.download_refactor.dinterface;

import com.galvano.download_refactor.DownloadTask;
import com.galvano.download_refactor.DownloadInfo;

import java.util.ArrayList;

/**
 * 供下载观察者实现的接口
 */
public interface IDownloadObserver extends IScanVirus
{
    /**
     * 状态改变的时候回调
     */
    public void onTaskStatusChanged(long id, int oldStatus, int newStatus);

    /**
     * 进度发生变化
     * @param id 任务id
     * @param totalBytes 文件总大小
     * @param currentBytes 已下载大小
     * @param speed 实测速度
     */
    public void onTaskProgress(long id, long totalBytes, long currentBytes, long speed);

    /**
     * 任务列表更新
     */
    public void onTaskListUpdated(ArrayList<DownloadInfo> downloadInfos);

    /**
     * 下载成功或失败
     */
    public void onTaskCompleted(boolean bSuccess, long id, DownloadInfo downloadInfo);

    /**
     * 任务移除操作完成
     */
    public void onTasksRemoved(boolean bSuccess, long[] removedIds);

    /**
     * 获取下载任务信息
     * @param id 任务id
     */
    public DownloadTask getTaskInfo(long id);
}
