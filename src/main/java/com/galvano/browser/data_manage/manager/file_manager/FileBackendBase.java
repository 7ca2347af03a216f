/*
 * Loads the text data file of one update type, which picks a path from UpdatePreferences; exists
 * and readContent both work on the path that resolvePath returns.
 */
package com.galvano.browser.data_manage.manager.file_manager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import com.galvano.browser.data_manage.manager.BaseDataLoader;
import com.galvano.browser.data_manage.manager.update.UpdatePreferences;

/**
 * Gets the file path from {@link UpdatePreferences}, falling back to the default path
 * when that file doesn't exist.
 */
class FileBackendBase<T> extends BaseDataLoader<T> implements IDataFileBackend {
    private int type;
    /**
     * Used only when no file exists at the stored path; set it through setDefaultPath before
     * resolving.
     */
    private String defaultPath;

    public FileBackendBase(int type) {
        this.type = type;
    }

    /**
     * True if a file exists at the stored path or, when it does not, at the default path.
     */
    public boolean exists() {
        String path = resolvePath();
        File file = new File(path);
        return file.exists();
    }

    public String resolvePath() {
        assertHandlerThread();
        String path = UpdatePreferences.getInstance().getPath(type);
        File file = new File(path);
        if (!file.exists()) {
            path = defaultPath;
        }

        return path;
    }

    public String readContent() {
        assertHandlerThread();
        String buffer = null;
        File file = new File(resolvePath());
        // A missing file yields an empty string, while a read that throws yields null, so callers
        // can get two different empty results.
        if (!file.exists()) {
            return "";
        }

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            // Sizes the buffer from available() and decodes the bytes with the platform default
            // charset.
            byte[] bytes = new byte[bis.available()];
            bis.read(bytes);
            buffer = new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer;
    }

    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }
}
