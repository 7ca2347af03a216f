package com.galvano.download_refactor.dinterface;

/**
 * 进度发生变化的时候会通过这个接口来通知
 */
public interface IProgressChange
{
    /**
     * 进度变化时通知
     * @param speed 实测网速
     */
    public void onProgressChanged(long id, long totalBytes, long currentBytes, long speed);
}
