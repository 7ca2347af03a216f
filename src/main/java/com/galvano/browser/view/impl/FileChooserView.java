/*
 * Stores the page's callback, then starts the system chooser; onActivityResult or dismiss hands
 * the result to deliver, which answers whichever callbacks are stored and clears them, so each is
 * answered at most once. openFileChooser serves the single-file callback and showFileChooser the
 * array callback.
 */
package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;

/**
 * Picks a file for a page's file input: it starts the system's chooser with request code 12 and
 * hands the chosen file back to the page.
 */
public class FileChooserView {
    /**
     * onActivityResult ignores every other request code, so the activity must start and forward
     * with this one.
     */
    public static final int REQUEST_CODE = 12;

    private final Activity activity;
    private ValueCallback<Uri> singleCallback;
    private ValueCallback<Uri[]> multiCallback;

    public FileChooserView(Activity activity) {
        this.activity = activity;
    }

    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        singleCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // An empty or null accept type allows any file type.
        intent.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        start(intent);
    }

    public void showFileChooser(ValueCallback<Uri[]> callback, Intent intent) {
        multiCallback = callback;
        start(intent);
    }

    private void start(Intent intent) {
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // With no app able to pick a file, the page is answered with no file at once.
            dismiss();
        }
    }

    /**
     * Answers the page with no file, so it does not wait any longer.
     */
    public void dismiss() {
        deliver(null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        // A cancelled pick or a result without data gives a null uri.
        Uri uri = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        deliver(uri);
    }

    private void deliver(Uri uri) {
        if (singleCallback != null) {
            singleCallback.onReceiveValue(uri);
            // Cleared after answering so a later deliver does not call the same callback twice.
            singleCallback = null;
        }
        if (multiCallback != null) {
            // The array callback gets a one-element array, or null when no file was chosen.
            multiCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            multiCallback = null;
        }
    }
}
