/*
 * Base for data loaders: it holds one value with a flag that setData sets and resetLoaded clears.
 * It also gives subclasses helpers for bitmap and byte conversion, for reading a file into a
 * string and for single-quoting a value.
 */
package com.galvano.browser.data_manage.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galvano.browser.task.TaskExecutor;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseDataLoader<T> {
    private T data;
    private boolean loaded = false;

    protected boolean isLoaded() {
        return loaded;
    }

    /**
     * Clears only the flag; the previous value stays readable through getData.
     */
    protected void resetLoaded() {
        loaded = false;
    }

    protected void setData(final T data) {
        this.data = data;
        loaded = true;
    }

    protected T getData() {
        return data;
    }

    /**
     * A Java assert, so the check that the caller is handler thread 2's looper thread happens only
     * when assertions are enabled.
     */
    protected void assertHandlerThread() {
        assert TaskExecutor.getHandler(2).getLooper().getThread().getId()
                == Thread.currentThread().getId();
    }

    protected byte[] bitmapToBytes(Bitmap bmp) {
        if (bmp == null) return null;

        ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output_stream);
        return output_stream.toByteArray();
    }

    /**
     * Returns null for null input, for data BitmapFactory cannot decode, and when decoding runs
     * out of memory.
     */
    protected Bitmap bytesToBitmap(byte[] bytes) {
        if (bytes == null) return null;

        try {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (OutOfMemoryError error) {
        }

        return null;
    }

    /**
     * Reads the byte count that available() reports in one read and decodes it with the platform
     * default charset; any exception yields null.
     */
    protected String readFileAsString(String path) {
        File file = new File(path);

        InputStream in = null;
        BufferedInputStream buffer = null;
        String data = null;
        try {
            in = new FileInputStream(file);
            buffer = new BufferedInputStream(in);

            byte[] data_buffer = new byte[buffer.available()];
            buffer.read(data_buffer);

            data = new String(data_buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    /**
     * Wraps the value in single quotes, so abc becomes 'abc' and null becomes 'null'.
     */
    protected String quote(String string) {
        String quote = new String();
        quote = "\'";
        quote += string + "\'";

        return quote;
    }
}
