/*
 * Runs the file list's background work for one category and delivers its results to an attached
 * view on the Android main thread. The view is wired in by attachView, which also hands this
 * presenter back through setPresenter. detachView clears it, and each callback checks for null so
 * late results are dropped. Load, delete and rename each keep their latest subscription in a
 * shared CompositeSubscription, removing (and so unsubscribing) the previous one of the same kind
 * before starting another; destroy() unsubscribes them all. Finished deletes are also posted on
 * the RxBus so listeners for that event can react.
 */
package com.galvano.toolkit.filesmanager.sub;

import android.support.annotation.NonNull;

import com.galvano.toolkit.filesmanager.model.FileItem;
import com.galvano.toolkit.filesmanager.model.FileManager;
import com.galvano.toolkit.filesmanager.rxbus.RxBus;
import com.galvano.toolkit.filesmanager.rxbus.event.Event;

import java.util.List;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class FilesListPresenter implements FilesListContract.Presenter {

    private FilesListContract.View view;
    private Subscription loadSubscription;
    private Subscription deleteSubscription;
    private String category = "other";
    /**
     * Null after destroy(). Every method checks it first, so calls made after destroy still start
     * their work but track nothing.
     */
    private CompositeSubscription subscriptions;
    private Subscription renameSubscription;

    public FilesListPresenter(String category) {
        this.category = category;
        subscriptions = new CompositeSubscription();
    }

    public void attachView(@NonNull FilesListContract.View view) {
        this.view = view;
        view.setPresenter(this);
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void reload() {
        loadCategory(category);
    }

    @Override
    public void destroy() {
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    public void loadCategory(String category) {
        // Removing from the composite also unsubscribes the earlier load, so a slow earlier search
        // cannot deliver results after this one starts.
        if (subscriptions != null && loadSubscription != null) {
            subscriptions.remove(loadSubscription);
        }
        loadSubscription = FileManager.getInstance().searchFiles(this.category)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<FileItem>>() {
                    @Override
                    public void call(List<FileItem> files) {
                        if (view == null) {
                            return;
                        }
                        // A null and an empty result both show the empty state; otherwise the
                        // empty layout is hidden before the files are handed over.
                        if (files == null || files.size() == 0) {
                            view.showEmptyState();
                        } else {
                            view.hideEmptyState();
                            view.showFiles(files);
                        }
                    }
                })
        ;
        if (subscriptions != null) {
            subscriptions.add(loadSubscription);
        }
    }

    @Override
    public void deleteItems(final String... paths) {
        if (subscriptions != null && deleteSubscription != null) {
            subscriptions.remove(deleteSubscription);
        }
        deleteSubscription = FileManager.getInstance().deleteFiles(paths)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        // onResult does nothing here, so the emitted values are ignored and only
                        // completion counts.
                        onResult(aBoolean);
                    }
                    @Override
                    public void onCompleted() {
                        // On completion the view drops the paths, and event type 2 carries the
                        // paths and category to bus listeners, one of which makes the view reload.
                        // Errors end in the empty onError, so a failed delete updates neither.
                        if (view != null) {
                            view.onItemsDeleted(paths);
                        }
                        RxBus.getInstance().post(
                                new Event(2, paths, category));
                    }
                    @Override
                    public void onError(Throwable e) {

                    }

                    public void onResult(Boolean select) {
                    }
                });

        if (subscriptions != null) {
            subscriptions.add(deleteSubscription);
        }
    }

    @Override
    public void renameItem(final String oldPath, final String newPath) {
        if (subscriptions != null && renameSubscription != null) {
            subscriptions.remove(renameSubscription);
        }
        renameSubscription = FileManager.getInstance().renameAsync(oldPath, newPath)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        onResult(aBoolean);
                    }

                    public void onResult(Boolean select) {
                        // Only a true result with a view attached reports the rename; false,
                        // errors and completion change nothing.
                        if(select && view != null) {
                            view.onItemRenamed(oldPath, newPath);
                        }
                    }
                    @Override
                    public void onCompleted() {

                    }
                    @Override
                    public void onError(Throwable e) {

                    }
                });

        if (subscriptions != null) {
            subscriptions.add(renameSubscription);
        }
    }

    @Override
    public <E> void subscribeEvent(Class<E> event, Action1<E> callback) {
        // Bus errors go to the empty handler. The subscription is registered with the bus under
        // this presenter, the same key unregisterAll later passes to removeSubscription.
        Subscription subscription = RxBus.getInstance().subscribe(
                event,
                callback,
                new Action1<Throwable>() {

                    @Override
                    public void call(Throwable throwable) {

                    }
                });
        RxBus.getInstance().addSubscription(this, subscription);
    }

    @Override
    public void unregisterAll() {
        RxBus.getInstance().removeSubscription(this);
    }
}
