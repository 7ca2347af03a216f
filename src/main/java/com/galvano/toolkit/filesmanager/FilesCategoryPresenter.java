/*
 * Connects the file category screen to FileManager: each load subscribes to a FileManager
 * observable, moves delivery to the Android main thread and passes the result to the attached
 * view. Category and storage subscriptions are kept in one CompositeSubscription so destroy() can
 * cancel them together; after that, loadCategory() does nothing and loadStorageInfo() no longer
 * tracks its subscription. RxBus keeps the bus subscriptions under this presenter as key, and
 * unregisterRxBus() drops them together. attachView() must come before any load, because results
 * reach the screen only while a view is set.
 */
package com.galvano.toolkit.filesmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.privacy.fast.xpdownloader.R;
import com.galvano.browser.downloadstat.DownloadingFmStat;
import com.galvano.browser.privatealbum.AlbumActivity;
import com.galvano.browser.utils.PathUtils;
import com.galvano.toolkit.ToolkitActivity;
import com.galvano.toolkit.filesmanager.model.FileManager;
import com.galvano.toolkit.filesmanager.model.FileSummary;
import com.galvano.toolkit.filesmanager.model.StorageUsage;
import com.galvano.toolkit.filesmanager.rxbus.RxBus;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class FilesCategoryPresenter implements FilesCategoryContract.Presenter {

    /**
     * Must be an Activity for the list and album screens to open, since both cast it.
     */
    private Context context;
    private FilesCategoryContract.View view;

    /**
     * Becomes null in destroy(); each method that uses it checks for null first.
     */
    private CompositeSubscription subscriptions;
    /**
     * The current storage load, kept so that a new loadStorageInfo() can remove the previous one.
     */
    private Subscription storageSubscription;


    public FilesCategoryPresenter(Context context) {
        this.context = context;
        subscriptions = new CompositeSubscription();
    }

    public void attachView(@NonNull FilesCategoryContract.View view) {
        this.view = view;
        // Hands itself to the view, which stores it; FilesCategoryView relies on this call to
        // obtain its presenter.
        this.view.setPresenter(this);
    }

    /**
     * detachView() only clears the view reference. Results that arrive afterwards are dropped by the
     * null checks.
     */
    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void reload() {
        // Loads storage usage and, through the empty type, all seven categories.
        loadStorageInfo();
        loadCategory("");
    }

    @Override
    public void destroy() {
        if(subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
    }

    @Override
    public void onCategoryClick(int id) {
        // Portrait and landscape tiles share one case each: apk, zip, doc, audio and other open
        // the file list for that key, videos and images open the album with modes 2 and 1, and
        // unknown ids do nothing.
        switch (id) {
            case R.id.apk:
            case R.id.apk_land:
                openCategoryList("apk");
                reportCategoryClick((byte) 4);
                break;
            case R.id.rar:
            case R.id.rar_land:
                openCategoryList("zip");
                reportCategoryClick((byte) 5);
                break;
            case R.id.videos:
            case R.id.videos_land:
                openAlbum(2);
                reportCategoryClick((byte) 2);
                break;
            case R.id.images:
            case R.id.images_land:
                openAlbum(1);
                reportCategoryClick((byte) 1);
                break;
            case R.id.documents:
            case R.id.documents_land:
                openCategoryList("doc");
                reportCategoryClick((byte) 6);
                break;
            case R.id.music:
            case R.id.music_land:
                openCategoryList("audio");
                reportCategoryClick((byte) 3);
                break;
            case R.id.others:
            case R.id.others_land:
                openCategoryList("other");
                reportCategoryClick((byte) 7);
                break;
        }
    }

    private void reportCategoryClick(byte where) {
        DownloadingFmStat.reportFmActionWithCount(where, (byte) 10, (byte) 4, 0);
    }

    private void openCategoryList(String type) {
        Bundle extras = new Bundle();
        extras.putString("file_category_index", type);
        // The key travels in the "file_category_index" extra, and the list is started for result
        // with request code 35, the same code the album uses.
        ToolkitActivity.startForResult((Activity) context, R.layout.list_files_layout, extras, 35);
    }

    private void openAlbum(int modeBoth) {
        // The media type is set statically on AlbumActivity before the intent is built; any
        // exception while starting, including a failed Activity cast, is caught and ignored.
        AlbumActivity.setMediaType(modeBoth);
        Intent intent = new Intent(context, AlbumActivity.class);
        try {
            intent.putExtra("EXTRA_IS_FROM", 1);
            ((Activity) context).startActivityForResult(intent, 35);
            ((Activity) context).overridePendingTransition(R.anim.kui_activity_right_in, R.anim.kui_activity_left_out);
        } catch (Exception e) {
        }
    }

    private Subscription loadCategoryCount(final String category) {
        // Returns the subscription so the caller can track it; a null summary is skipped.
        return FileManager.getInstance().getSummary(category).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<FileSummary>() {
                    @Override
                    public void call(FileSummary summary) {
                        // view is null after detachView(), so a late summary updates nothing.
                        if (summary == null) return;
                        if (view != null) updateCategory(category, summary);
                    }
                });
    }

    private void updateCategory(String category, FileSummary summary) {
        // The keys map to view methods, with "zip" going to the rar tile and "pic" to images; an
        // unknown key updates nothing. For example, loadCategory("doc") ends in
        // showDocumentCategory.
        if (TextUtils.equals(category, "apk")) {
            view.showApkCategory(summary);
        } else if (TextUtils.equals(category, "zip")) {
            view.showRarCategory(summary);
        } else if (TextUtils.equals(category, "doc")) {
            view.showDocumentCategory(summary);
        } else if (TextUtils.equals(category, "audio")) {
            view.showMusicCategory(summary);
        } else if (TextUtils.equals(category, "other")) {
            view.showOtherCategory(summary);
        } else if (TextUtils.equals(category, "video")) {
            view.showVideoCategory(summary);
        } else if (TextUtils.equals(category, "pic")) {
            view.showImageCategory(summary);
        }

    }

    @Override
    public void loadCategory(String type) {
        if (subscriptions == null) return;

        // PathUtils.isEmpty decides between one key and the full set; reload() passes "" to get
        // all seven. Each call adds new subscriptions to the composite.
        if (!PathUtils.isEmpty(type)) {
            subscriptions.add(loadCategoryCount(type));
        } else {
            subscriptions.add(loadCategoryCount("apk"));
            subscriptions.add(loadCategoryCount("zip"));
            subscriptions.add(loadCategoryCount("pic"));
            subscriptions.add(loadCategoryCount("doc"));
            subscriptions.add(loadCategoryCount("video"));
            subscriptions.add(loadCategoryCount("audio"));
            subscriptions.add(loadCategoryCount("other"));
        }
    }

    @Override
    public void loadStorageInfo() {
        if (subscriptions != null && storageSubscription != null) {
            // CompositeSubscription.remove also unsubscribes, so only the newest storage load can
            // still reach the view.
            subscriptions.remove(storageSubscription);
        }
        storageSubscription = FileManager.getInstance().getStorageUsage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StorageUsage>() {
            @Override
            public void call(StorageUsage storageUsage) {
                if (view == null) return;
                view.showStorageInfo(storageUsage);
            }
        });
        // After destroy() the load still runs but is not tracked, so it cannot be cancelled later.
        if (subscriptions != null) {
            subscriptions.add(storageSubscription);
        }
    }

    @Override
    public <E> void registerRxBus(Class<E> eventType, Action1<E> next) {
        Subscription subscription = RxBus.getInstance()
                .subscribe(eventType, next, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });
        // Stored under this presenter so unregisterRxBus() can remove every subscription made here
        // at once.
        RxBus.getInstance().addSubscription(this, subscription);
    }

    @Override
    public void unregisterRxBus() {
        RxBus.getInstance().removeSubscription(this);
    }
}
