/*
 * Callback that reports a single task's new status by its id.
 */
package com.galvano.download_refactor.dinterface;

/**
 * 单个任务的状态发生变化时通过这个接口通知
 */
public interface IStatusChange
{
    public void onStatusChanged(long id, int newStatus);
}
