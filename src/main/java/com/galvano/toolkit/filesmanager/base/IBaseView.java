package com.galvano.toolkit.filesmanager.base;

/**
 * 所有的 View 需要继承该接口
 *
 * @param <T> 该 View 所操作的 MVP 中的 P（Presenter）
 */
public interface IBaseView<T> {

    /**
     * 设置当前 View 操作的 Presenter
     *
     * @param presenter 当前 View 所操作的 MVP 中的 P（Presenter）
     */
    void setPresenter(T presenter);
}
