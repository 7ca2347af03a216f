package com.galvano.toolkit.filesmanager.base;

/**
 * 所有的 Presenter 需要继承该接口
 *
 * @param <T> 该 Presenter 所操作的 MVP 中的 V（View）
 */
public interface IBasePresenter<T extends IBaseView> {

    void detachView();

    void reload();

    void destroy();
}
