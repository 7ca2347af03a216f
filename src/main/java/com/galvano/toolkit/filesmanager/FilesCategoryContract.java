/*
 * Defines the contract between the file category screen and its presenter: the presenter loads
 * storage usage and per-category file summaries and opens a category on click, and the view
 * receives each result through one show method per category. The presenter also owns the RxBus
 * subscriptions, so the view registers for events through it and drops them all with one call.
 */
package com.galvano.toolkit.filesmanager;

import com.galvano.toolkit.filesmanager.base.IBasePresenter;
import com.galvano.toolkit.filesmanager.base.IBaseView;
import com.galvano.toolkit.filesmanager.model.FileSummary;
import com.galvano.toolkit.filesmanager.model.StorageUsage;

import rx.functions.Action1;

public interface FilesCategoryContract {

    interface Presenter extends IRxBusPresenter {

        /**
         * 加载StorageUsage信息
         */
        void loadStorageInfo();

        /**
         * 加载文件，根据类型分类
         * @param type  文件类型，为空时加载所有文件，加载完成后会被发送到View中。
         */
        void loadCategory(String type);

        /**
         * 开启对应分类的页面
         * @param id    点击的View资源id，可由此判断开启哪个分类目录
         */
        void onCategoryClick(int id);

    }

    /**
     * Each show method receives one FileSummary for one category; the view gets its presenter
     * through setPresenter, inherited from IBaseView.
     */
    interface View extends IBaseView<Presenter> {

        /**
         * 显示当前存储空间使用量
         */
        void showStorageInfo(StorageUsage usage);

        /**
         * 更新apk分类条目统计信息
         */
        void showApkCategory(FileSummary summary);

        /**
         * 更新rar/zip分类条目统计信息
         */
        void showRarCategory(FileSummary summary);

        /**
         * 更新视频分类条目统计信息
         */
        void showVideoCategory(FileSummary summary);

        /**
         * 更新文档分类条目统计信息
         */
        void showDocumentCategory(FileSummary summary);

        /**
         * 更新音乐分类条目统计信息
         */
        void showMusicCategory(FileSummary summary);

        /**
         * 更新图片分类条目统计信息
         */
        void showImageCategory(FileSummary summary);

        /**
         * 更新其他分类条目统计信息
         */
        void showOtherCategory(FileSummary summary);
    }

    /**
     * 连接RxBus与Presenter
     */
    interface IRxBusPresenter extends IBasePresenter<View> {

        /**
         * 订阅一个事件
         */
        <E> void registerRxBus(Class<E> eventType, Action1<E> next);

        /**
         * 取消所有事件订阅
         */
        void unregisterRxBus();
    }
}
