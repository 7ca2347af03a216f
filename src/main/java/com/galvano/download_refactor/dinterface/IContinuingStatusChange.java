package com.galvano.download_refactor.dinterface;

/**
 * 状态发生连续变化时在此接口中通知
 */
public interface IContinuingStatusChange {
    /**
     * 连续开始或重试
     * @param id 任务id
     * @param newStatus 新状态
     */
    public void onContinuingStatusChange(long id, int newStatus);
}
