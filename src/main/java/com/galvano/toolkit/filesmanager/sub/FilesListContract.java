/*
 * Defines the MVP contract for the file list screen: the View renders files or an empty state and
 * learns of renames and deletions, while the Presenter performs them and manages its RxBus
 * subscriptions.
 */
package com.galvano.toolkit.filesmanager.sub;

import com.galvano.toolkit.filesmanager.base.IBasePresenter;
import com.galvano.toolkit.filesmanager.base.IBaseView;
import com.galvano.toolkit.filesmanager.model.FileItem;

import java.util.List;

import rx.functions.Action1;

public interface FilesListContract {

    interface View extends IBaseView<Presenter> {

        void showFiles(List<FileItem> files);

        void showEmptyState();

        void onItemRenamed(String oldPath, String newPath);

        void onItemsDeleted(String... paths);

        void hideEmptyState();
    }

    interface IRxBusPresenter extends IBasePresenter<View> {

        /**
         * 在 RxBus 中订阅一个事件
         */
        <E> void subscribeEvent(Class<E> clazz, Action1<E> onNext);

        /**
         * Drops every bus subscription registered through subscribeEvent.
         */
        void unregisterAll();
    }

    interface Presenter extends IRxBusPresenter {

        void renameItem(String oldPath, String newPath);

        /**
         * Accepts one or more paths in a single call.
         */
        void deleteItems(String... paths);
    }
}
