/*
 * Scans the device's storage roots and answers file queries as RxJava Observables. Roots from
 * StorageHelper are deduplicated, empty entries are dropped, and each root is expanded recursively
 * into its leaf files. searchFiles keeps the valid files of one type and collects them into a
 * single list of FileItem, and getSummary folds that list into a count and a total size. Delete,
 * rename and storage-usage work runs on the io scheduler once subscribed. A lazily created
 * singleton holds the Context used to locate download roots and to format sizes.
 */
package com.galvano.toolkit.filesmanager.model;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.galvano.browser.KApplication;
import com.galvano.browser.privatealbum.utils.StorageHelper;
import com.galvano.browser.utils.FileTypeUtil;
import com.galvano.download_refactor.DownloadDirectory;

import java.io.File;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FileManager {

    /**
     * volatile, so the double-checked lock in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile FileManager instance;

    /**
     * Taken once when the singleton is built and kept for its whole life; computeUsage and
     * formatSize both depend on it.
     */
    private Context context = KApplication.getInstance().getTopContext();

    private FileManager() {
    }

    public static FileManager getInstance() {
        if (instance == null) {
            synchronized (FileManager.class) {
                if (instance == null) {
                    instance = new FileManager();
                }
            }
        }

        return instance;
    }

    /**
     * Produces every non-directory file under all storage roots, one root after another through
     * flatMap, with no ordering between roots.
     */
    private Observable<File> listStorageFiles() {
        // 展开各存储根目录，并递归遍历其中的文件
        return Observable.from(StorageHelper.getRootList())
                .distinct()
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // Skips null or empty root strings so that no File is built from a blank
                        // path.
                        return !TextUtils.isEmpty(s);
                    }
                })
                .map(new Func1<String, File>() {
                    @Override
                    public File call(String s) {
                        return new File(s);
                    }
                })
                .flatMap(new Func1<File, Observable<File>>() {
                    @Override
                    public Observable<File> call(File file) {
                        return listRecursive(file);
                    }
                });
    }

    /**
     * 将 filepath 及其下的所有文件递归展开为一系列的 {@link File} 实体（目录本身不发出）
     */
    private Observable<File> listRecursive(File filepath) {
        // Only directories are expanded; their children are fed back through listRecursive, so the
        // directory entries themselves are never emitted.
        if (filepath.isDirectory()) {
            return fromFiles(filepath.listFiles())
                    .flatMap(new Func1<File, Observable<File>>() {
                        @Override
                        public Observable<File> call(File file) {
                            return listRecursive(file);
                        }
                    });
        }

        // A regular file is emitted as is. A path that does not exist also ends up here and is
        // emitted unchanged.
        return Observable.just(filepath);
    }

    /**
     * 从 {@link File} 数组中创建一个 {@link Observable}，数组为 null 时返回空的 Observable
     */
    private Observable<File> fromFiles(File[] files) {
        if (files == null) {
            return Observable.empty();
        }

        return Observable.from(files);
    }

    /**
     * 统计指定类型文件的数量与总大小
     */
    public Observable<FileSummary> getSummary(final String extension) {
        // Builds on searchFiles, so the summary arrives only after the full storage scan has
        // finished.
        return searchFiles(extension)
                .map(new Func1<List<FileItem>, FileSummary>() {
                    @Override
                    public FileSummary call(List<FileItem> list) {
                        // An empty scan result gives a FileSummary with count 0 and totalSize 0.
                        if (list == null || list.size() == 0) {
                            return new FileSummary();
                        }

                        int count = 0;
                        long totalSize = 0L;

                        // Null entries are skipped in both totals; for example, sizes 100 and 250
                        // plus one null give count 2 and totalSize 350.
                        for (FileItem item : list) {
                            if (item == null) {
                                continue;
                            }

                            count++;
                            totalSize += item.size;
                        }

                        return new FileSummary(count, totalSize);
                    }
                });
    }

    /**
     * 获取文件（过滤指定类型）
     */
    public Observable<List<FileItem>> searchFiles(final String extension) {
        // The whole traversal is collected by toList, so subscribers get exactly one list,
        // possibly empty, after every root has been walked.
        return listStorageFiles()
                .filter(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        // Checks validity first, so the type match only sees existing, non-empty,
                        // readable files that are not on an excluded path.
                        return isValidFile(file) && FileTypeUtil.matchesType(file.getPath(), extension);
                    }
                })
                .map(new Func1<File, FileItem>() {
                    @Override
                    public FileItem call(File file) {
                        // The size and time are read at scan time; later changes on disk are not
                        // reflected in the item.
                        return new FileItem(file.getName(), file.getPath(), file.length(), file.lastModified());
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io());
    }

    /**
     * 异步删除一个或多个文件
     */
    public Observable<Boolean> deleteFiles(String... paths) {
        // Each non-empty path is expanded with listRecursive, and one delete result is emitted per
        // leaf file found. For example, a directory holding two files emits two Booleans.
        return Observable.from(paths)
                // 过滤无效的 path
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String path) {
                        return !TextUtils.isEmpty(path);
                    }
                })
                // 转成 File 实例
                .map(new Func1<String, File>() {
                    @Override
                    public File call(String path) {
                        return new File(path);
                    }
                })
                // 展开目录
                .flatMap(new Func1<File, Observable<File>>() {
                    @Override
                    public Observable<File> call(File file) {
                        return listRecursive(file);
                    }
                })
                .map(new Func1<File, Boolean>() {
                    @Override
                    public Boolean call(File file) {
                        // A false here means that one file could not be deleted; the stream still
                        // goes on with the next file.
                        return file.delete();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * 异步重命名文件
     *
     * @param oldPath 原路径
     * @param newPath 新路径
     * @return 发出是否重命名成功的 Observable
     */
    public Observable<Boolean> renameAsync(final String oldPath, final String newPath) {
        // The rename runs only when subscribed, and then on the io scheduler, emitting a single
        // Boolean before completing.
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                subscriber.onNext(rename(oldPath, newPath));
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io());
    }

    /**
     * 重命名文件
     *
     * @param oldPath 原路径
     * @param newPath 新路径
     * @return 是否重命名成功（原文件不存在或新路径已存在时返回 false）
     */
    public boolean rename(String oldPath, String newPath) {
        File file = new File(oldPath);
        File newPathFile = new File(newPath);

        // Refusing when the source is missing or the target already exists keeps an existing file
        // at newPath from being overwritten.
        if (!file.exists()) {
            return false;
        }

        if (newPathFile.exists()) {
            return false;
        }

        return file.renameTo(newPathFile);
    }

    /**
     * 异步计算存储占用
     */
    public Observable<StorageUsage> getStorageUsage() {
        // Emits a single StorageUsage computed on the io scheduler, then completes.
        return Observable.create(new Observable.OnSubscribe<StorageUsage>() {
            @Override
            public void call(Subscriber<? super StorageUsage> subscriber) {
                subscriber.onNext(computeUsage());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Adds the internal and external root capacities, derives the used space as total minus free,
     * and turns it into a whole percentage. A root whose path is empty contributes 0 to both sums.
     */
    private StorageUsage computeUsage() {
        StorageUsage usage = new StorageUsage();

        // ========== 内部存储 ==========
        long internalTotal = 0;
        long internalFree = 0;

        String internalPath = DownloadDirectory.getRootPath(context, true);

        if (!TextUtils.isEmpty(internalPath)) {
            internalTotal = DownloadDirectory.getTotalSpace(internalPath);
            internalFree = DownloadDirectory.getAvailableSpace(internalPath);
        }

        // ========== 外部存储 ==========
        long externalTotal = 0;
        long externalFree = 0;

        String externalPath = DownloadDirectory.getRootPath(context, false);

        if (!TextUtils.isEmpty(externalPath)) {
            externalTotal = DownloadDirectory.getTotalSpace(externalPath);
            externalFree = DownloadDirectory.getAvailableSpace(externalPath);
        }

        // ========== 汇总 ==========
        long totalSize = internalTotal + externalTotal;

        long freeSize = internalFree + externalFree;

        // Used space is not measured directly; it is simply what remains of the combined total
        // after the combined free space.
        long usedSize = totalSize - freeSize;

        // ========== 计算百分比 ==========
        int percent = 0;

        // The percent stays 0 when nothing is used or the total is unknown, which also avoids
        // dividing by zero.
        if (usedSize > 0 && totalSize > 0) {

            // Integer division truncates the result; for example, used 30 of a total of 120 gives
            // (30*100)/120 = 25.
            percent = (int) ((usedSize * 100L) / totalSize);

            // Clamped into the range 0 to 100.
            if (percent < 0) {
                percent = 0;
            }

            if (percent > 100) {
                percent = 100;
            }

        }

        usage.percent = percent;

        // ========== 格式化 ==========
        usage.usedText = formatSize(totalSize);

        usage.freeText = formatSize(freeSize);

        return usage;
    }

    private String formatSize(long size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Rejects files that are null, missing, zero-length, unreadable or on an excluded path. Only a
     * file that passes every check returns true.
     */
    private boolean isValidFile(File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        if (file.length() <= 0) {
            return false;
        }

        if (!file.canRead()) {
            return false;
        }

        if (FileTypeUtil.isExcludedPath(file.getPath())) {
            return false;
        }

        return true;
    }
}
